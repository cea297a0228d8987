/*
 * Tests of 001_oauth's calls to the security service and its cookies, against an HTTP server on
 * 127.0.0.1 inside the test that answers with the status and body each test sets and keeps what
 * it was sent.
 */
package com.calrimex.oauth;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.calrimex.oauth.exception.OauthRefreshTokenInvalidException;
import com.calrimex.oauth.model.OauthTokensDto;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.sun.net.httpserver.HttpServer;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import javax.servlet.http.Cookie;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.springframework.mock.web.MockHttpServletRequest;
import org.springframework.mock.web.MockHttpServletResponse;

/**
 * An HttpServer on a free loopback port acts as the security service. Its one handler counts
 * calls, records the JSON body and x-api-key header it received, and answers with whatever status
 * and body the static fields hold. The reset before each test restores status 200 and a full token
 * response, so a test sets myStatus or myBody only when it wants a refusal or a plain-text reply.
 * Tokens reach the code under test only as cookies built by the request helper.
 */
class OauthTokenConsumerUtilsHttpTest
{
	/**
	 * Lifetimes arrive as the JSON strings "15" and "1440". The DTO test expects the ints 15 and
	 * 1440, and the cookie test expects max ages of 15 * 60 = 900 and 1440 * 60 = 86400 seconds.
	 */
	private static final String TOKENS_JSON = "{\"bearerToken\":\"new-bearer\",\"refreshToken\":\"new-refresh\","
			+ "\"expiresInMinutes\":\"15\",\"refreshTokenExpiresInMinutes\":\"1440\"}";
	/**
	 * These are static because the server is created once per class. Its handler runs on the
	 * server's thread and writes these fields, and the test methods read them.
	 */
	private static HttpServer myServer;
	private static String myUrl;
	private static int myStatus;
	private static String myBody;
	private static int myCalls;
	private static Map<?, ?> mySentJson;
	private static String mySentApiKey;

	@BeforeAll
	static void startServer() throws Exception
	{
		// Port 0 lets the system pick a free port, so myUrl can only be built after start, from
		// the bound address.
		myServer = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		myServer.createContext("/", theExchange -> {
			myCalls++;
			// Every request body is parsed as a JSON object, so the sent-body checks compare whole
			// maps: an extra or missing field fails them.
			mySentJson = new ObjectMapper().readValue(theExchange.getRequestBody(), Map.class);
			mySentApiKey = theExchange.getRequestHeaders().getFirst("x-api-key");
			byte[] aBytes = myBody.getBytes(StandardCharsets.UTF_8);
			theExchange.sendResponseHeaders(myStatus, aBytes.length);
			theExchange.getResponseBody().write(aBytes);
			theExchange.close();
		});
		myServer.start();
		myUrl = "http://127.0.0.1:" + myServer.getAddress().getPort() + "/token";
	}

	@AfterAll
	static void stopServer()
	{
		myServer.stop(0);
	}

	@BeforeEach
	void reset()
	{
		// This reset is needed because the fields outlive each test; a test that set 403, 500 or a
		// plain-text body would otherwise leak it into the next.
		myCalls = 0;
		myStatus = 200;
		myBody = TOKENS_JSON;
	}

	private static MockHttpServletRequest request(String theBearerToken, String theRefreshToken)
	{
		// A null token leaves its cookie out, and with both null the request carries an empty
		// cookie array.
		List<Cookie> aCookies = new ArrayList<>();
		if (theBearerToken != null)
		{
			aCookies.add(new Cookie(OauthTokenHelperUtils.COOKIE_NAME_BEARER_TOKEN, theBearerToken));
		}
		if (theRefreshToken != null)
		{
			aCookies.add(new Cookie(OauthTokenHelperUtils.COOKIE_NAME_REFRESH_TOKEN, theRefreshToken));
		}
		MockHttpServletRequest aRequest = new MockHttpServletRequest();
		aRequest.setCookies(aCookies.toArray(new Cookie[0]));
		return aRequest;
	}

	@Test
	void validBearerCookieIsReturnedWithoutCallingServer() throws Exception
	{
		// A bearer token still valid for ten minutes comes back unchanged and the call counter
		// stays at 0, so a valid cookie is answered without reaching the server.
		String aToken = OauthTokenConsumerUtilsTest.bearerToken(10, "alice");
		assertEquals(aToken, OauthTokenConsumerUtils.getFreshBearerToken(
				request(aToken, null), new MockHttpServletResponse(), myUrl, "key", 0));
		assertEquals(0, myCalls);
	}

	@Test
	void expiredBearerCookieIsRefreshedAndNewCookiesAreSet() throws Exception
	{
		MockHttpServletResponse aResponse = new MockHttpServletResponse();
		String aToken = OauthTokenConsumerUtils.getFreshBearerToken(
				request(OauthTokenConsumerUtilsTest.bearerToken(-1, "alice"), "old-refresh"), aResponse, myUrl, "key");
		assertEquals("new-bearer", aToken);
		// The refresh sends grantType refresh_token with the refresh cookie's value.
		assertEquals(Map.of("grantType", "refresh_token", "refreshToken", "old-refresh"), mySentJson);
		assertEquals("key", mySentApiKey);
		assertCookie(aResponse.getCookie(OauthTokenHelperUtils.COOKIE_NAME_BEARER_TOKEN), "new-bearer", 15 * 60);
		assertCookie(aResponse.getCookie(OauthTokenHelperUtils.COOKIE_NAME_REFRESH_TOKEN), "new-refresh", 1440 * 60);
		// There must be exactly one Set-Cookie header per token.
		assertEquals(2, aResponse.getHeaders("Set-Cookie").size());
	}

	private static void assertCookie(Cookie theCookie, String theValue, int theMaxAge)
	{
		assertEquals(theValue, theCookie.getValue());
		assertEquals(theMaxAge, theCookie.getMaxAge());
		assertEquals("/", theCookie.getPath());
		assertTrue(theCookie.isHttpOnly() && theCookie.getSecure());
	}

	@Test
	void refusedOrFailedRefreshThrows()
	{
		// Both 401 and 403 mean a refused refresh token and give the checked
		// OauthRefreshTokenInvalidException. A 500, or a request with no cookies at all, gives
		// IllegalArgumentException instead.
		for (int aStatus : new int[] {401, 403})
		{
			myStatus = aStatus;
			assertThrows(OauthRefreshTokenInvalidException.class, () -> OauthTokenConsumerUtils.getFreshBearerToken(
					request(null, "old-refresh"), new MockHttpServletResponse(), myUrl, "key"));
		}
		myStatus = 500;
		assertThrows(IllegalArgumentException.class, () -> OauthTokenConsumerUtils.getFreshBearerToken(
				request(null, "old-refresh"), new MockHttpServletResponse(), myUrl, "key"));
		assertThrows(IllegalArgumentException.class, () -> OauthTokenConsumerUtils.getFreshBearerToken(
				request(null, null), new MockHttpServletResponse(), myUrl, "key"));
	}

	@Test
	void refreshTokenIsExchangedForTokens() throws Exception
	{
		OauthTokensDto aTokens = OauthTokenConsumerUtils.getFreshBearerToken("old-refresh", myUrl, "key");
		assertEquals("new-bearer", aTokens.getBearerToken());
		assertEquals("new-refresh", aTokens.getRefreshToken());
		assertEquals(15, aTokens.getBearerTokenExpiresInMinutes());
		assertEquals(1440, aTokens.getRefreshTokenExpiresInMinutes());
	}

	@Test
	void producesNonExpiringRefreshToken()
	{
		myBody = "non-expiring";
		// The response body is returned verbatim as the token. The sent JSON names the caller as
		// requestor and carries the token under refreshToken or bearerToken, chosen by the grant
		// type.
		assertEquals("non-expiring", OauthTokenConsumerUtils.produceNonExpiringRefreshToken("refresh_token", "r1", "app", myUrl, "key"));
		assertEquals(Map.of("requestor", "app", "grantType", "refresh_token", "refreshToken", "r1"), mySentJson);
		OauthTokenConsumerUtils.produceNonExpiringRefreshToken("bearer_token", "b1", "app", myUrl, "key");
		assertEquals(Map.of("requestor", "app", "grantType", "bearer_token", "bearerToken", "b1"), mySentJson);
		// The server body is still non-expiring here, so the message text checked below comes from
		// the client method's handling of 403, not from the response.
		myStatus = 403;
		IllegalArgumentException anError = assertThrows(IllegalArgumentException.class,
				() -> OauthTokenConsumerUtils.produceNonExpiringRefreshToken("bearer_token", "b1", "app", myUrl, "key"));
		assertTrue(anError.getMessage().contains("Invalid or expired token"), anError.getMessage());
		assertThrows(UnsupportedOperationException.class,
				() -> OauthTokenConsumerUtils.produceNonExpiringRefreshToken("password", "b1", "app", myUrl, "key"));
	}

	@Test
	void detectsBearerOrRefreshCookie()
	{
		assertTrue(OauthTokenConsumerUtils.hasBearerTokenOrRefreshToken(request("b", null)));
		assertTrue(OauthTokenConsumerUtils.hasBearerTokenOrRefreshToken(request(null, "r")));
		assertFalse(OauthTokenConsumerUtils.hasBearerTokenOrRefreshToken(request(null, null)));
		// Cookies holding only a space count as absent.
		assertFalse(OauthTokenConsumerUtils.hasBearerTokenOrRefreshToken(request(" ", " ")));
	}

	@Test
	void removesBothCookies()
	{
		MockHttpServletResponse aResponse = new MockHttpServletResponse();
		OauthTokenConsumerUtils.removeAllOauthTokenCookies(aResponse);
		for (String aName : new String[] {OauthTokenHelperUtils.COOKIE_NAME_BEARER_TOKEN, OauthTokenHelperUtils.COOKIE_NAME_REFRESH_TOKEN})
		{
			// Removal writes each cookie with max age 0 and no value.
			assertEquals(0, aResponse.getCookie(aName).getMaxAge());
			assertNull(aResponse.getCookie(aName).getValue());
		}
	}
}
