/*
 * Thrown when the security service refuses a refresh token as not white-listed or expired.
 */
package com.calrimex.oauth.exception;

public class OauthRefreshTokenInvalidException extends Exception
{
	public OauthRefreshTokenInvalidException(String theMessage)
	{
		super(theMessage);
	}

	public OauthRefreshTokenInvalidException(String theMessage, Throwable theCause)
	{
		super(theMessage, theCause);
	}
}
