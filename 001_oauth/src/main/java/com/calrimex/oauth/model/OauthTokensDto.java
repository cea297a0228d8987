/*
 * Carries a bearer token and a refresh token together with how many minutes each stays valid. The
 * constructor takes the values as given.
 */
package com.calrimex.oauth.model;

public class OauthTokensDto
{
	private String bearerToken;
	private String refreshToken;
	/**
	 * Lifetimes are whole minutes and are not checked, so zero or negative values pass through
	 * unchanged.
	 */
	private int bearerTokenExpiresInMinutes;
	private int refreshTokenExpiresInMinutes;
	
	public OauthTokensDto(String theBearerToken, String theRefreshToken, int theBearerTokenExpiresInMinutes, int theRefreshTokenExpiresInMinutes)
	{
		super();
		this.bearerToken = theBearerToken;
		this.refreshToken = theRefreshToken;
		this.bearerTokenExpiresInMinutes = theBearerTokenExpiresInMinutes;
		this.refreshTokenExpiresInMinutes = theRefreshTokenExpiresInMinutes;
	}
	
	public String getBearerToken()
	{
		return bearerToken;
	}
	
	public String getRefreshToken()
	{
		return refreshToken;
	}
	
	public int getBearerTokenExpiresInMinutes()
	{
		return bearerTokenExpiresInMinutes;
	}
	
	public int getRefreshTokenExpiresInMinutes()
	{
		return refreshTokenExpiresInMinutes;
	}
}
