/*
 * Example of 001_oauth: makes a refresh token as the security service would at sign-in, exchanges
 * it for a new bearer token and verifies that token. Arguments: tenant id and user id. The service
 * URL and API key come from the system properties example.tokenUrl and example.apiKey; their
 * defaults match the security service stand-in in stubs/.
 */
package com.calrimex.oauth.example;

import com.calrimex.oauth.OauthTokenConsumerUtils;
import com.calrimex.oauth.OauthTokenHelperUtils;
import com.calrimex.oauth.model.OauthBearerTokenClaims;
import com.calrimex.oauth.model.OauthRefreshTokenClaims;
import com.calrimex.oauth.model.OauthTokensDto;

import java.util.UUID;

public class RefreshExample
{
	public static void main(String[] theArgs) throws Exception
	{
		if (theArgs.length != 2)
		{
			throw new IllegalArgumentException("Usage: RefreshExample <tenantId> <userId>");
		}
		String aTokenUrl = System.getProperty("example.tokenUrl", "http://127.0.0.1:8089/oauth/token");
		String anApiKey = System.getProperty("example.apiKey", "dev-api-key");

		String aRefreshToken = OauthTokenHelperUtils.buildJws(new OauthRefreshTokenClaims(UUID.randomUUID().toString(),
				theArgs[0], theArgs[1], OauthRefreshTokenClaims.RefreshTokenType.EXPIRING));
		OauthTokensDto aTokens = OauthTokenConsumerUtils.getFreshBearerToken(aRefreshToken, aTokenUrl, anApiKey);
		OauthBearerTokenClaims aClaims =
				OauthTokenConsumerUtils.getVerifiedClaimsFromAuthorizationHeader("Bearer " + aTokens.getBearerToken());

		System.out.println("tenant: " + aClaims.getTenantId());
		System.out.println("user: " + aClaims.getUserId());
		System.out.println("expires: " + aClaims.getExpiryDateTime());
		System.out.println("bearer token lifetime (minutes): " + aTokens.getBearerTokenExpiresInMinutes());
		System.out.println("refresh token lifetime (minutes): " + aTokens.getRefreshTokenExpiresInMinutes());
	}
}
