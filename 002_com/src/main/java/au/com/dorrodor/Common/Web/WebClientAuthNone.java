/*
 * Authentication that changes nothing, relying on every base default.
 */
package au.com.dorrodor.Common.Web;

public class WebClientAuthNone extends WebClientAuthBase {

}
