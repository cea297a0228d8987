/*
 * Thrown when a well-formed, correctly signed bearer token has passed its expiry time.
 */
package com.calrimex.oauth.exception;

public class OauthBearerTokenExpiredException extends Exception
{
	public OauthBearerTokenExpiredException(String theMessage)
	{
		super(theMessage);
	}
}
