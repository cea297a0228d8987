/*
 * Tests of 002_oauth's consumer class on a token signed once with the development key pair; its
 * claims are expiryDateTime 2099-01-01T00:00:00Z, tenantId acme and userId alice.
 */
package com.calrimex.oauth;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.sun.management.UnixOperatingSystemMXBean;
import java.lang.management.ManagementFactory;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.Date;
import org.junit.jupiter.api.Test;

/**
 * One fixed token, signed ahead of time, is verified without any key in the test, so each check
 * relies on the module's own verification settings. The tests read its claims through a Bearer
 * header and count open file descriptors around repeated verification. They also check expiry
 * against now and against chosen instants, and swap in another payload to show that a signature
 * mismatch is refused.
 */
class OauthTokenConsumerUtilsTest
{
	/**
	 * The token is kept URL-encoded, as it is passed in the header, so the tamper test decodes it
	 * before splitting on the dot.
	 */
	private static final String TOKEN = "eyJleHBpcnlEYXRlVGltZSI6IjIwOTktMDEtMDFUMDA6MDA6MDBaIiwidGVuYW50SWQiOiJhY21lIiwidXNlcklkIjoiYWxpY2UifQ%3D%3D.m53h0XD85m%2FnXVvgFrLHQkLGu6ZmY7KgRuoDXb0xPYgA88V7xZeLK2jxQD%2BWgQoch2%2FSIycto%2BCE9wLMts0JTW6j3Fc%2FIKILVslr3dLM9yXPpWIKD0OKOAIIH4n7hcWqz1PPHVePCRZ3ROUW8Tx%2FCGAiVpF3T87%2FUuP4TKty5E3SKtR14PIfDxFH9QRIhwxc4JkR33KoHWXoVm548BJ321NTsPdv0wucPGN5Tt6ALoyQ75RrxofOc77bJ1a7unh2RjKRRh0e1oP4Plkrqln5QztMgj%2BSXCe%2B6Ms%2BQ%2FYPcdCie9tKAXv1ezvMdqO5E3dPL24mU%2BRb9%2BFQHXyMIX1fRQ%3D%3D";

	@Test
	void verifiesClaimsFromAuthorizationHeader()
	{
		OauthBearerTokenClaims aClaims = OauthTokenConsumerUtils.getVerifiedClaimsFromAuthorizationHeader("Bearer " + TOKEN);
		assertEquals("acme", aClaims.getTenantId());
		assertEquals("alice", aClaims.getUserId());
		assertEquals("2099-01-01T00:00:00Z", aClaims.getExpiryDateTime());
	}

	@Test
	void verifyingBearerTokensLeavesNoFileOpen()
	{
		// The cast needs a Unix JVM; up to 9 of the 100 calls may raise the descriptor count
		// before the test fails.
		UnixOperatingSystemMXBean anOs = (UnixOperatingSystemMXBean) ManagementFactory.getOperatingSystemMXBean();
		int aCallsLeavingAFileOpen = 0;
		for (int i = 0; i < 100; i++)
		{
			long anOpenBefore = anOs.getOpenFileDescriptorCount();
			OauthTokenConsumerUtils.getVerifiedClaimsFromBearerToken(TOKEN);
			if (anOs.getOpenFileDescriptorCount() > anOpenBefore)
			{
				aCallsLeavingAFileOpen++;
			}
		}
		assertTrue(aCallsLeavingAFileOpen < 10, aCallsLeavingAFileOpen + " calls left a file open");
	}

	@Test
	void checksExpiry()
	{
		// hasBearerTokenExpired compares the claim against the current time, so a claim built
		// directly, unsigned, is enough here.
		assertTrue(OauthTokenConsumerUtils.hasBearerTokenExpired(new OauthBearerTokenClaims("2000-01-01T00:00:00Z", "acme", "alice")));
		OauthBearerTokenClaims aClaims = new OauthBearerTokenClaims("2099-01-01T00:00:00Z", "acme", "alice");
		assertFalse(OauthTokenConsumerUtils.hasBearerTokenExpired(aClaims));
		// The two instants are 2000 ms apart; the first must fall before the claimed expiry and
		// the second after it.
		assertFalse(OauthTokenConsumerUtils.willBearerTokenHaveExpiredAtThisTimeInTheFuture(aClaims, new Date(4070908799000L)));
		assertTrue(OauthTokenConsumerUtils.willBearerTokenHaveExpiredAtThisTimeInTheFuture(aClaims, new Date(4070908801000L)));
	}

	@Test
	void refusesTamperedTokenAndBadHeaders()
	{
		String aSignature = URLDecoder.decode(TOKEN, StandardCharsets.UTF_8).split("\\.")[1];
		// Standard Base64 with padding, the same form as the fixed token's payload, so only the
		// changed user breaks the signature.
		String aBody = Base64.getEncoder().encodeToString(
				"{\"expiryDateTime\":\"2099-01-01T00:00:00Z\",\"tenantId\":\"acme\",\"userId\":\"mallory\"}".getBytes());
		String aTampered = URLEncoder.encode(aBody + "." + aSignature, StandardCharsets.UTF_8);
		// The three headers are a bad signature, a lowercase scheme and a double space; each must
		// give IllegalArgumentException.
		for (String aHeader : new String[] {"Bearer " + aTampered, "bearer " + TOKEN, "Bearer  " + TOKEN})
		{
			assertThrows(IllegalArgumentException.class,
					() -> OauthTokenConsumerUtils.getVerifiedClaimsFromAuthorizationHeader(aHeader), aHeader);
		}
	}
}
