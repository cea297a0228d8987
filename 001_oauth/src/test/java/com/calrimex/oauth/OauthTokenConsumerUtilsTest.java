/*
 * Tests of 001_oauth's token checks: bearer and refresh tokens signed with buildJws and verified
 * with the shipped signing settings.
 */
package com.calrimex.oauth;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.calrimex.oauth.exception.OauthBearerTokenExpiredException;
import com.calrimex.oauth.model.OauthBearerTokenClaims;
import com.calrimex.oauth.model.OauthBearerTokenClaims.BearerTokenType;
import com.calrimex.oauth.model.OauthRefreshTokenClaims;
import com.calrimex.oauth.model.OauthRefreshTokenClaims.RefreshTokenType;
import com.sun.management.UnixOperatingSystemMXBean;
import java.lang.management.ManagementFactory;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.Date;
import org.junit.jupiter.api.Test;

/**
 * Every token is made in the test: the bearerToken helper signs claims with buildJws, an expiry
 * theMinutes from now and a fixed tenant. Tokens then go through the consumer's verification,
 * either directly or behind a Bearer header. The tests check the returned claims or the exception
 * type: an expired token gives OauthBearerTokenExpiredException, while a bad signature or header
 * gives IllegalArgumentException.
 */
class OauthTokenConsumerUtilsTest
{
	/**
	 * A negative theMinutes gives an expiry in the past, which the expired-token test uses.
	 */
	static String bearerToken(int theMinutes, String theUserId)
	{
		return OauthTokenHelperUtils.buildJws(new OauthBearerTokenClaims(
				OauthTokenHelperUtils.buildExpiryDateIsoString(theMinutes), "acme", theUserId));
	}

	@Test
	void verifiesBearerTokenFromAuthorizationHeader() throws Exception
	{
		String anExpiry = OauthTokenHelperUtils.buildExpiryDateIsoString(10);
		String aToken = OauthTokenHelperUtils.buildJws(new OauthBearerTokenClaims(anExpiry, "acme", "alice"));
		OauthBearerTokenClaims aClaims = OauthTokenConsumerUtils.getVerifiedClaimsFromAuthorizationHeader("Bearer " + aToken);
		assertEquals("acme", aClaims.getTenantId());
		assertEquals("alice", aClaims.getUserId());
		assertEquals(anExpiry, aClaims.getExpiryDateTime());
	}

	@Test
	void verifyingBearerTokensLeavesNoFileOpen() throws Exception
	{
		String aToken = bearerToken(10, "alice");
		// The cast needs a JVM whose platform bean is the Unix one; elsewhere this test fails with
		// ClassCastException.
		UnixOperatingSystemMXBean anOs = (UnixOperatingSystemMXBean) ManagementFactory.getOperatingSystemMXBean();
		int aCallsLeavingAFileOpen = 0;
		for (int i = 0; i < 100; i++)
		{
			long anOpenBefore = anOs.getOpenFileDescriptorCount();
			OauthTokenConsumerUtils.getVerifiedClaimsFromBearerToken(aToken);
			// Only increases are counted, and up to 9 of the 100 calls may show one before the
			// assertion fails.
			if (anOs.getOpenFileDescriptorCount() > anOpenBefore)
			{
				aCallsLeavingAFileOpen++;
			}
		}
		assertTrue(aCallsLeavingAFileOpen < 10, aCallsLeavingAFileOpen + " calls left a file open");
	}

	@Test
	void refusesExpiredBearerToken()
	{
		assertThrows(OauthBearerTokenExpiredException.class,
				() -> OauthTokenConsumerUtils.getVerifiedClaimsFromAuthorizationHeader("Bearer " + bearerToken(-1, "alice")));
	}

	@Test
	void refusesTamperedTokenWrongSchemeAndMalformedHeader()
	{
		// A token is URL-encoded payload.signature, so it is decoded before splitting on the dot.
		// The tampered token joins another user's payload to this token's signature and is encoded
		// again, and verification must reject that mismatch.
		String[] aParts = URLDecoder.decode(bearerToken(10, "alice"), StandardCharsets.UTF_8).split("\\.");
		String[] anOtherParts = URLDecoder.decode(bearerToken(10, "mallory"), StandardCharsets.UTF_8).split("\\.");
		String aTampered = URLEncoder.encode(anOtherParts[0] + "." + aParts[1], StandardCharsets.UTF_8);
		String aValid = bearerToken(10, "alice");
		// The scheme must be exactly Bearer, then one space, then a token. A lowercase scheme, a
		// second space and a bare Bearer all fail.
		for (String aHeader : new String[] {"Bearer " + aTampered, "bearer " + aValid, "Bearer  " + aValid, "Bearer"})
		{
			assertThrows(IllegalArgumentException.class,
					() -> OauthTokenConsumerUtils.getVerifiedClaimsFromAuthorizationHeader(aHeader), aHeader);
		}
	}

	@Test
	void verifiesNonExpiringRefreshToken()
	{
		// A non-expiring refresh token is built with no expiry claim, and its type survives the
		// round trip.
		String aToken = OauthTokenHelperUtils.buildJws(
				new OauthRefreshTokenClaims("id-1", "acme", "alice", RefreshTokenType.NON_EXPIRING));
		OauthRefreshTokenClaims aClaims = OauthTokenConsumerUtils.getVerifiedClaimsFromRefreshToken(aToken);
		assertEquals("id-1", aClaims.getTokenId());
		assertEquals("acme", aClaims.getTenantId());
		assertEquals("alice", aClaims.getUserId());
		assertEquals(RefreshTokenType.NON_EXPIRING, aClaims.getRefreshTokenType());
	}

	@Test
	void producesLongLifeBearerTokenOnlyFromShortLifeOne() throws Exception
	{
		String aLongLife = OauthTokenConsumerUtils.produceLongLifeBearerToken(bearerToken(10, "alice"));
		OauthBearerTokenClaims aClaims = OauthTokenConsumerUtils.getVerifiedClaimsFromBearerToken(aLongLife);
		assertEquals(BearerTokenType.LONG_LIFE, aClaims.getTokenType());
		assertEquals("alice", aClaims.getUserId());
		long aMinutesLeft = (OauthTokenHelperUtils.getTokenExpiryDateFormat().parse(aClaims.getExpiryDateTime()).getTime()
				- new Date().getTime()) / 60000;
		// The target is 7 * 24 * 60 = 10080 minutes. The integer division truncates, and time
		// passes between signing and this check, so 10079 is also accepted.
		assertTrue(aMinutesLeft >= 7 * 24 * 60 - 1 && aMinutesLeft <= 7 * 24 * 60, "minutes left " + aMinutesLeft);
		// Passing the long-life result back in throws IllegalArgumentException.
		assertThrows(IllegalArgumentException.class, () -> OauthTokenConsumerUtils.produceLongLifeBearerToken(aLongLife));
	}
}
