/*
 * Checks an RSA-signed bearer token from an HTTP Authorization header, turns its JSON body into
 * OauthBearerTokenClaims and tests the claimed expiry time. A header is split into its type and
 * token, and only "Bearer" is passed on. The token is URL-decoded, split into a Base64 body and a
 * Base64 signature, and the decoded body is verified against a public key read from
 * application.properties on the classpath. The JSON is mapped by Jackson only after the signature
 * matches. Failures are logged and rethrown as IllegalArgumentException, so callers handle one
 * exception type.
 */
package com.calrimex.oauth;

import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.IOException;
import java.io.InputStream;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.InvalidKeyException;
import java.security.KeyFactory;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.PublicKey;
import java.security.Security;
import java.security.Signature;
import java.security.SignatureException;
import java.security.spec.InvalidKeySpecException;
import java.security.spec.X509EncodedKeySpec;
import java.text.SimpleDateFormat;
import java.util.Base64;
import java.util.Date;
import java.util.Properties;
import java.util.TimeZone;

import org.bouncycastle.jce.provider.BouncyCastleProvider;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class OauthTokenConsumerUtils {
	
	private static final Logger LOGGER = LoggerFactory.getLogger(OauthTokenConsumerUtils.class);
	
	private static final String ENCRYPTION_ALGORITHM = "RSA";
	private static final String SIGNING_ALGORITHM = "SHA256WithRSA";
	private static final String AUTHZ_TYPE_SEPARATOR = " ";

	public static OauthBearerTokenClaims getVerifiedClaimsFromAuthorizationHeader(String theAuthzValue) {
		
		// For example, "Bearer abc" gives two parts, and "Bearer abc " also gives two because
		// split drops trailing empty strings. "Bearer  abc", with two spaces, gives three parts
		// and is rejected.
		String[] aPartsOfAuthz = theAuthzValue.split(AUTHZ_TYPE_SEPARATOR);
		if(aPartsOfAuthz.length != 2) {
			LOGGER.error("Invalid token, authorisation header value expecting 2 parts, found {} part(s)", aPartsOfAuthz.length);
			throw new IllegalArgumentException("Invalid token");
		}
		
		String anAuthzType = aPartsOfAuthz[0].trim();
		String anAuthzToken = aPartsOfAuthz[1].trim();
		// The match is case-sensitive, so "bearer" falls to the default branch.
		switch (anAuthzType) {
			case "Bearer":
				return getVerifiedClaimsFromBearerToken(anAuthzToken);
			default:
				LOGGER.error("Invalid token, unrecognised authorization type: " + anAuthzType);
				throw new IllegalArgumentException("Invalid token");
		}
		
	}
	
	public static OauthBearerTokenClaims getVerifiedClaimsFromBearerToken(String theBearerToken) {

		boolean isVerified = false;
		String aPlainTextJwt = null;
		try {

			String aPublicKeyString = getPublicKeyFromProperties();
			// Decoding happens before the split, so an encoded dot (%2E) also acts as the
			// separator.
			String aDecodedBearerToken = URLDecoder.decode(theBearerToken, "UTF-8");
			// Token format: <base64 JSON claims>.<base64 signature>
			String [] aPartsOfToken = aDecodedBearerToken.split("\\.");
			
			// A trailing dot with no signature, as in "abc.", leaves one part because the empty
			// string is dropped.
			if(aPartsOfToken.length != 2) {
				LOGGER.error("Invalid bearer token, expecting 2 parts, found {} part(s)", aPartsOfToken.length);
				throw new IllegalArgumentException("Invalid token");
			}
			String aBase64Jwt = aPartsOfToken[0];
			// The signature is checked over these decoded UTF-8 bytes, not over the Base64 text.
			aPlainTextJwt = new String(Base64.getDecoder().decode(aBase64Jwt),"UTF-8");
			String aSignature = aPartsOfToken[1];

			// The "BC" provider must be registered before getPublicKey and verifyMessage ask for
			// it by name. Adding it again when it is already installed has no effect.
			Security.addProvider(new BouncyCastleProvider());
			PublicKey aPublicKey = getPublicKey(aPublicKeyString);
			isVerified = verifyMessage(aPlainTextJwt, aSignature, aPublicKey);
		}  catch (Exception e) {
			LOGGER.error("Error verifying token, reason: " + e.getMessage(), e);
			throw new IllegalArgumentException("Invalid token", e);
		}

		// A signature that does not match gives false rather than an exception, so that case is
		// handled here.
		if (!isVerified) {
			LOGGER.error("Invalid token: bearer token signature does not match the body");
			throw new IllegalArgumentException("Invalid token");
		} else {

			LOGGER.debug("Bearer token: " + aPlainTextJwt);
			ObjectMapper aMapper = new ObjectMapper();
			try {
				// By default Jackson rejects JSON properties that this class does not know.
				OauthBearerTokenClaims aClaims = aMapper.readValue(aPlainTextJwt, OauthBearerTokenClaims.class);
				LOGGER.debug("Bearer token expiry date: " + aClaims.getExpiryDateTime());
				LOGGER.debug("Bearer token user id: " + aClaims.getUserId());
				LOGGER.debug("Bearer token tenant id: " + aClaims.getTenantId());
				return aClaims;
			} catch (Exception e) {
				LOGGER.error("Error unpacking token, reason: " + e.getMessage(), e);
				throw new IllegalArgumentException("Invalid Token", e);
			}
		}
	}
	
	/**
	 * Returns true only when now is strictly after expiry, so the exact expiry instant still
	 * counts as valid. Null claims or bad dates become IllegalArgumentException.
	 */
	public static boolean hasBearerTokenExpired(OauthBearerTokenClaims theClaims) {

		try {

			// The offset in the text sets the instant. For example, "2030-01-01T10:00:00+02:00"
			// parses to 08:00 UTC, and a "Z" suffix is also accepted.
			SimpleDateFormat itsSdf = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssXXX");
			itsSdf.setTimeZone(TimeZone.getTimeZone("UTC"));
			Date anExpiryDateTime = itsSdf.parse(theClaims.getExpiryDateTime());
			LOGGER.info("Token has expiry time: " + anExpiryDateTime + " current time is: " + new Date());
			return new Date().after(anExpiryDateTime);
		} catch (Exception e) {
			LOGGER.error("Error validating token, reason: " + e.getMessage(), e);
			throw new IllegalArgumentException("Invalid Token", e);
		}
		
	}
	
	/**
	 * Uses the same rule as hasBearerTokenExpired, with the current time replaced by the caller's
	 * time.
	 */
	public static boolean willBearerTokenHaveExpiredAtThisTimeInTheFuture(OauthBearerTokenClaims theClaims, Date theTimeInTheFuture) {

		try {

			SimpleDateFormat itsSdf = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssXXX");
			itsSdf.setTimeZone(TimeZone.getTimeZone("UTC"));
			Date anExpiryDateTime = itsSdf.parse(theClaims.getExpiryDateTime());
			return theTimeInTheFuture.after(anExpiryDateTime);
		} catch (Exception e) {
			LOGGER.error("Error validating token, reason: " + e.getMessage(), e);
			throw new IllegalArgumentException("Invalid Token", e);
		}
		
	}
	
	/**
	 * The file is read again on every verification. The path is relative to this class's package.
	 */
	private static String getPublicKeyFromProperties() throws IOException {
		
		Properties appProps = new Properties();
		try (InputStream is = OauthTokenConsumerUtils.class.getResourceAsStream("application.properties")) {
			appProps.load(is);
		}
		String aPublicKeyString = appProps.getProperty("oauth.signing.publicKey");
		if(aPublicKeyString == null) {
			throw new IllegalStateException("Public key not found in properties file.");
		}
		return aPublicKeyString;
	}

	private static PublicKey getPublicKey(String thePublicKeyString) throws NoSuchAlgorithmException, NoSuchProviderException, InvalidKeySpecException {

		KeyFactory aKeyFactory = KeyFactory.getInstance(ENCRYPTION_ALGORITHM, "BC");
		// Expects Base64 of a DER-encoded X.509 SubjectPublicKeyInfo.
		byte[] aPublicKeyBytes = Base64.getDecoder().decode(thePublicKeyString.getBytes());
		X509EncodedKeySpec aX509Spec = new X509EncodedKeySpec(aPublicKeyBytes);
		PublicKey aPublicKey = aKeyFactory.generatePublic(aX509Spec);
		return aPublicKey;
	}

	private static boolean verifyMessage(String theMsg, String theSignature, PublicKey thePublicKey) throws NoSuchAlgorithmException, NoSuchProviderException, InvalidKeyException, SignatureException {

		// Uses SHA-256 with RSA PKCS#1 v1.5. A signature that is not valid Base64 throws
		// IllegalArgumentException, which the caller wraps.
		Signature aSigningInstance = Signature.getInstance(SIGNING_ALGORITHM, "BC");
		aSigningInstance.initVerify(thePublicKey);
		aSigningInstance.update(theMsg.getBytes(StandardCharsets.UTF_8));
		boolean isVerified = aSigningInstance.verify(Base64.getDecoder().decode(theSignature));
		return isVerified;
	}
}
