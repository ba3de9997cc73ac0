/*
 * Two access levels for web security: public or authenticated.
 */
package au.com.dorrodor.Common.Web;

public enum WebSecurityAuthenticationEnum {
	PUBLIC, AUTHENTICATED;
}
