/*
 * Stand-in for the security service that issues tokens; for development and tests only, not the
 * real service. It answers the two calls that 001_oauth makes, on 127.0.0.1: token refresh at
 * /oauth/token and a non-expiring refresh token at /oauth/non-expiring-refresh-token. Tokens are
 * checked and signed with 001_oauth's own code and signing settings. The port and API key come
 * from the first two arguments, else the system properties stub.port and stub.apiKey.
 */
package com.calrimex.oauth.stubs;

import com.calrimex.oauth.OauthTokenConsumerUtils;
import com.calrimex.oauth.OauthTokenHelperUtils;
import com.calrimex.oauth.model.OauthBearerTokenClaims;
import com.calrimex.oauth.model.OauthRefreshTokenClaims;
import com.calrimex.oauth.model.OauthRefreshTokenClaims.RefreshTokenType;
import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

public class SecurityServiceStandIn
{
	private static final int BEARER_TOKEN_LIFETIME_IN_MINUTES = 15;
	private static final int REFRESH_TOKEN_LIFETIME_IN_MINUTES = 24 * 60;
	private static final ObjectMapper MAPPER = new ObjectMapper();

	public static void main(String[] theArgs) throws IOException
	{
		int aPort = Integer.parseInt(theArgs.length > 0 ? theArgs[0] : System.getProperty("stub.port", "8089"));
		String anApiKey = theArgs.length > 1 ? theArgs[1] : System.getProperty("stub.apiKey", "dev-api-key");
		HttpServer aServer = HttpServer.create(new InetSocketAddress("127.0.0.1", aPort), 0);
		aServer.createContext("/oauth/token", theExchange -> handle(theExchange, anApiKey, false));
		aServer.createContext("/oauth/non-expiring-refresh-token", theExchange -> handle(theExchange, anApiKey, true));
		aServer.start();
		System.out.println("Security service stand-in listening on http://127.0.0.1:" + aPort);
	}

	private static void handle(HttpExchange theExchange, String theApiKey, boolean theIsNonExpiringRequest) throws IOException
	{
		try
		{
			if (!theApiKey.equals(theExchange.getRequestHeaders().getFirst("x-api-key")))
			{
				send(theExchange, 403, "Invalid API key");
				return;
			}
			Map<String, String> aRequest = MAPPER.readValue(theExchange.getRequestBody(),
					new TypeReference<HashMap<String, String>>() {});
			if (theIsNonExpiringRequest)
			{
				produceNonExpiringRefreshToken(theExchange, aRequest);
			}
			else
			{
				refreshTokens(theExchange, aRequest);
			}
		}
		catch (Exception e)
		{
			send(theExchange, 400, "Bad request: " + e.getMessage());
		}
	}

	private static void refreshTokens(HttpExchange theExchange, Map<String, String> theRequest) throws IOException
	{
		OauthRefreshTokenClaims aClaims;
		try
		{
			aClaims = OauthTokenConsumerUtils.getVerifiedClaimsFromRefreshToken(theRequest.get("refreshToken"));
		}
		catch (Exception e)
		{
			send(theExchange, 401, "Invalid refresh token");
			return;
		}
		OauthBearerTokenClaims aBearerClaims = new OauthBearerTokenClaims(
				OauthTokenHelperUtils.buildExpiryDateIsoString(BEARER_TOKEN_LIFETIME_IN_MINUTES),
				aClaims.getTenantId(), aClaims.getUserId());
		Map<String, String> aResponse = new HashMap<>();
		aResponse.put("bearerToken", OauthTokenHelperUtils.buildJws(aBearerClaims));
		aResponse.put("refreshToken", buildRefreshToken(aClaims.getTenantId(), aClaims.getUserId(), RefreshTokenType.EXPIRING));
		aResponse.put("expiresInMinutes", String.valueOf(BEARER_TOKEN_LIFETIME_IN_MINUTES));
		aResponse.put("refreshTokenExpiresInMinutes", String.valueOf(REFRESH_TOKEN_LIFETIME_IN_MINUTES));
		send(theExchange, 200, MAPPER.writeValueAsString(aResponse));
	}

	private static void produceNonExpiringRefreshToken(HttpExchange theExchange, Map<String, String> theRequest) throws IOException
	{
		String aGrantType = theRequest.get("grantType");
		String aTenantId;
		String aUserId;
		try
		{
			if ("refresh_token".equals(aGrantType))
			{
				OauthRefreshTokenClaims aClaims = OauthTokenConsumerUtils.getVerifiedClaimsFromRefreshToken(theRequest.get("refreshToken"));
				aTenantId = aClaims.getTenantId();
				aUserId = aClaims.getUserId();
			}
			else if ("bearer_token".equals(aGrantType))
			{
				OauthBearerTokenClaims aClaims = OauthTokenConsumerUtils.getVerifiedClaimsFromBearerToken(theRequest.get("bearerToken"));
				aTenantId = aClaims.getTenantId();
				aUserId = aClaims.getUserId();
			}
			else
			{
				send(theExchange, 400, "Grant type " + aGrantType + " not supported");
				return;
			}
		}
		catch (Exception e)
		{
			send(theExchange, 403, "Invalid or expired token");
			return;
		}
		send(theExchange, 200, buildRefreshToken(aTenantId, aUserId, RefreshTokenType.NON_EXPIRING));
	}

	private static String buildRefreshToken(String theTenantId, String theUserId, RefreshTokenType theType)
	{
		return OauthTokenHelperUtils.buildJws(
				new OauthRefreshTokenClaims(UUID.randomUUID().toString(), theTenantId, theUserId, theType));
	}

	private static void send(HttpExchange theExchange, int theStatusCode, String theBody) throws IOException
	{
		byte[] aBytes = theBody.getBytes(StandardCharsets.UTF_8);
		theExchange.sendResponseHeaders(theStatusCode, aBytes.length);
		try (OutputStream anOut = theExchange.getResponseBody())
		{
			anOut.write(aBytes);
		}
	}
}
