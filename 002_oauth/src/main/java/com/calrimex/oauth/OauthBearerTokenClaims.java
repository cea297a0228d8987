/*
 * A plain holder for the three claims read from a verified bearer token's JSON body.
 */
package com.calrimex.oauth;

public class OauthBearerTokenClaims {
	
	private String expiryDateTime;
	private String tenantId;
	private String userId;
	
	/**
	 * Jackson's readValue needs this no-argument constructor to build the object before filling in
	 * its fields.
	 */
	public OauthBearerTokenClaims() {}
	public OauthBearerTokenClaims(String expiryDateTimeStr, String tenantId, String userId) {
		this.expiryDateTime = expiryDateTimeStr;
		this.tenantId = tenantId;
		this.userId = userId;
	}
	
	public String getExpiryDateTime() {
		return expiryDateTime;
	}
	public String getUserId() {
		return this.userId;
	}
	public String getTenantId() {
		return this.tenantId;
	}

}
