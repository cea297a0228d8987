/*
 * Claims carried by a refresh token, naming the token, its tenant and user, and whether it
 * expires.
 */
package com.calrimex.oauth.model;

import com.fasterxml.jackson.annotation.JsonValue;

public class OauthRefreshTokenClaims
{
	private String tokenId;
	private String tenantId;
	private String userId;
	private RefreshTokenType refreshTokenType;

	/**
	 * Serialised by Jackson through toString, so NON_EXPIRING is written as "non-expiring".
	 */
	public enum RefreshTokenType
	{
		EXPIRING("expiring"),
		NON_EXPIRING("non-expiring");

		private String prettyName;

		private RefreshTokenType(String name)
		{
			prettyName = name;
		}

		@Override
		@JsonValue
		public String toString()
		{
			return prettyName;
		}
	}

	/**
	 * Leaves every field null, including the refresh token type.
	 */
	public OauthRefreshTokenClaims()
	{
	}

	public OauthRefreshTokenClaims(String theTokenId, String theTenantId, String theUserId,
			RefreshTokenType theRefreshTokenType)
	{
		this.tokenId = theTokenId;
		this.tenantId = theTenantId;
		this.userId = theUserId;
		this.refreshTokenType = theRefreshTokenType;
	}

	public String getTokenId()
	{
		return tokenId;
	}

	public String getUserId()
	{
		return userId;
	}

	public String getTenantId()
	{
		return tenantId;
	}

	public RefreshTokenType getRefreshTokenType()
	{
		return refreshTokenType;
	}
}
