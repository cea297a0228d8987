/*
 * Claims carried by a bearer token: expiry, tenant, user and a token lifetime kind. The expiry is
 * held as an unparsed string.
 */
package com.calrimex.oauth.model;

import com.fasterxml.jackson.annotation.JsonValue;

public class OauthBearerTokenClaims
{
	private String expiryDateTime;
	private String tenantId;
	private String userId;
	private BearerTokenType tokenType;
	
	public enum BearerTokenType
	{
		SHORT_LIFE("short-life"),
		LONG_LIFE("long-life");
		
		private String prettyName;

		private BearerTokenType(String name)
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
	 * Leaves every field null, including the token type.
	 */
	public OauthBearerTokenClaims()
	{		
	}
	
	/**
	 * Always sets the type to SHORT_LIFE; only the deprecated constructor can set LONG_LIFE.
	 */
	public OauthBearerTokenClaims(String theExpiryDateTimeStr, String theTenantId, String theUserId)
	{
		this.expiryDateTime = theExpiryDateTimeStr;
		this.tenantId = theTenantId;
		this.userId = theUserId;
		this.tokenType = BearerTokenType.SHORT_LIFE;
	}

	@Deprecated
	public OauthBearerTokenClaims(String theExpiryDateTimeStr, String theTenantId, String theUserId,
			BearerTokenType theTokenType)
	{
		this.expiryDateTime = theExpiryDateTimeStr;
		this.tenantId = theTenantId;
		this.userId = theUserId;
		this.tokenType = theTokenType;
	}
	
	public String getExpiryDateTime()
	{
		return expiryDateTime;
	}
	
	public String getUserId()
	{
		return userId;
	}
	
	public String getTenantId()
	{
		return tenantId;
	}

	@Deprecated
	public BearerTokenType getTokenType()
	{
		return tokenType;
	}
}
