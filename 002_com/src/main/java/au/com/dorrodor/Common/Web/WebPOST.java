package au.com.dorrodor.Common.Web;

import au.com.dorrodor.Common.Authentication.AuthorisationActionEnum;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Marks a handler method as a web API POST endpoint, read at runtime by WebHandlerAPIWrapper.
 */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.METHOD)
public @interface WebPOST
{
  /**
   * Path below the handler's WebPath, may hold ${name} path parameters; blank uses the WebPath
   */
  String Path() default "";

  /**
   * Action checked against the caller's roles
   */
  AuthorisationActionEnum Action() default AuthorisationActionEnum.READ;

  /**
   * PUBLIC endpoints need no authentication
   */
  WebSecurityAuthenticationEnum Authentication() default WebSecurityAuthenticationEnum.AUTHENTICATED;

  /**
   * Name of the path or request parameter that holds the authorisation context
   */
  String AuthContext() default "";

  /**
   * True if only the admin role may call the endpoint
   */
  boolean AdminAccessOnly() default false;
}
