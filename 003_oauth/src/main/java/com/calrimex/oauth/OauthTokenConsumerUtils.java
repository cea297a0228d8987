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

/**
 * This class is intended to be used by the oauth token consumer.
 * 
 * You can drop this class into your code so you can use OAuth 2.0 authorization via HTTP Header.
 *
 */
public class OauthTokenConsumerUtils {

	private static final Logger LOGGER = LoggerFactory.getLogger(OauthTokenConsumerUtils.class);
	private static final String ENCRYPTION_ALGORITHM = "RSA";
	private static final String SIGNING_ALGORITHM = "SHA256WithRSA";
	private static final String AUTHZ_TYPE_SEPARATOR = " ";
	
	/**
	 * This method provides an easy way to get the claims from an authorization header.
	 * 
	 * @param theAuthzValue - the full authorization header value, e.g. Bearer abcd1234  
	 * @return the claims that have been extracted from the Authorization header.
	 */
	public static OauthBearerTokenClaims getVerifiedClaimsFromAuthorizationHeader(String theAuthzValue) {
		// The header is split on a single space. "Bearer  x", with two spaces, gives three parts
		// and is rejected. A null header throws NullPointerException.
		String[] aPartsOfAuthz = theAuthzValue.split(AUTHZ_TYPE_SEPARATOR);
		if (aPartsOfAuthz.length != 2) {
			LOGGER.error("Invalid token, authorisation header value: expecting 2 parts, found {} part(s)", aPartsOfAuthz.length);
			throw new IllegalArgumentException("Invalid token");
		}		
		
		String anAuthzType = aPartsOfAuthz[0].trim();
		String anAuthzToken = aPartsOfAuthz[1].trim();		
		
		// The scheme match is case-sensitive, so "bearer" is rejected.
		switch (anAuthzType) {
			case "Bearer":
				return getVerifiedClaimsFromBearerToken(anAuthzToken);
			default:
				LOGGER.error("Invalid token, unrecognised authorization type: " + anAuthzType);
				throw new IllegalArgumentException("Invalid token");
		}
	}
	
	/**
	 * This method provides an easy way to get the claims from a JSON Web Token using a public key for verification.
	 * 
	 * @param theBearerToken - The JWT token string e.g. passed in a HTTP Authorization Bearer header   
	 * @return the claims that have been extracted from the bearer token.
	 */
	public static OauthBearerTokenClaims getVerifiedClaimsFromBearerToken(String theBearerToken) {
		// Get signature and content
		boolean isVerified = false;
		String aPlainTextJwt = null;
		try {
			String aPublicKeyString = getPublicKeyFromProperties();
			
			String aDecodedBearerToken = URLDecoder.decode(theBearerToken, "UTF-8");
			// Exactly two dot-separated parts are required: Base64 claims JSON, then Base64
			// signature. split drops trailing empty strings, so "abc." yields one part.
			String[] aPartsOfToken = aDecodedBearerToken.split("\\.");
			
			// It's expected to have 2 parts, 0=JWT and 1=signature
			if (aPartsOfToken.length != 2) {
				LOGGER.error("Invalid bearer token: expecting 2 parts, found {} part(s)", aPartsOfToken.length);
				throw new IllegalArgumentException("Invalid token");
			}
			
			String aBase64Jwt = aPartsOfToken[0];
			// The signature is checked against the decoded UTF-8 claims text, not the Base64
			// string, so the issuer must sign exactly that JSON text.
			aPlainTextJwt = new String(Base64.getDecoder().decode(aBase64Jwt), "UTF-8");
			String aSignature = aPartsOfToken[1];
		
			// The BC provider must be registered before the "BC" lookups in getPublicKey and
			// verifyMessage, or they throw NoSuchProviderException. Repeat calls are harmless
			// because addProvider does nothing when a provider of that name is already installed.
			Security.addProvider(new BouncyCastleProvider());
			PublicKey aPublicKey = getPublicKey(aPublicKeyString);
			isVerified = verifyMessage(aPlainTextJwt, aSignature, aPublicKey);
		} catch (Exception e) {
			LOGGER.error("Error verifying token, reason: " + e.getMessage(), e);
			throw new IllegalArgumentException("Invalid token", e);
		}
		
		// The signature is confirmed before any JSON parsing, so unverified text is never
		// deserialised.
		if(!isVerified) {
			LOGGER.error("Invalid token: bearer token signature does not match the body");
			throw new IllegalArgumentException("Invalid token");			
		}
		
		LOGGER.debug("Bearer token: " + aPlainTextJwt);
		
		ObjectMapper aMapper = new ObjectMapper();
		try {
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
	
	/**
	 * Check to see if the bearer token has expired at the current time.
	 * 
	 * @param theClaims - the claims from the bearer token
	 * @return true if it has expired, false if not.
	 */
	public static boolean hasBearerTokenExpired(OauthBearerTokenClaims theClaims) {	
		try {
			// A new formatter is created per call because SimpleDateFormat is not thread-safe. XXX
			// requires an offset such as "Z" or "+01:00".
			SimpleDateFormat itsSdf = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssXXX");
			itsSdf.setTimeZone(TimeZone.getTimeZone("UTC"));  			
			Date anExpiryDateTime = itsSdf.parse(theClaims.getExpiryDateTime());
			LOGGER.info("Token has expiry time: " + anExpiryDateTime + " current time is: " + new Date());
			
			// The comparison is strict, so at exactly the expiry instant the token still counts as
			// unexpired.
			return new Date().after(anExpiryDateTime);			
		} catch (Exception e) {
			LOGGER.error("Error validating token, reason: " + e.getMessage(), e);
			throw new IllegalArgumentException("Invalid Token", e);
		}		
	}
	
	/**
	 * Check to see if the bearer token will have expired at some time in the future.
	 * 
	 * @param theClaims - the claims from the bearer token
	 * @param theTimeInTheFuture - a time in the future that you want to check against the claim expiry
	 * @return true if it will have expired, false if not.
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
	
	private static String getPublicKeyFromProperties() throws IOException {
		Properties appProps = new Properties();
		// The resource path is relative to this class's package. A missing file gives a null
		// stream, and load then fails.
		try (InputStream is = OauthTokenConsumerUtils.class.getResourceAsStream("application.properties")) {
			appProps.load(is);
		}
		String aPublicKeyString = appProps.getProperty("oauth.signing.publicKey");
		
		if (aPublicKeyString == null) {
			throw new IllegalStateException("Public key not found in properties file.");
		}
		
		return aPublicKeyString;
	}
	
	private static PublicKey getPublicKey(String thePublicKeyString) throws NoSuchAlgorithmException, NoSuchProviderException, InvalidKeySpecException {
		KeyFactory aKeyFactory = KeyFactory.getInstance(ENCRYPTION_ALGORITHM, "BC");
		// The key must be Base64 of an X.509 SubjectPublicKeyInfo, without PEM header lines.
		byte[] aPublicKeyBytes = Base64.getDecoder().decode(thePublicKeyString.getBytes());
		X509EncodedKeySpec aX509Spec = new X509EncodedKeySpec(aPublicKeyBytes);
		PublicKey aPublicKey = aKeyFactory.generatePublic(aX509Spec);
		return aPublicKey;
	}
	
	private static boolean verifyMessage(String theMsg, String theSignature, PublicKey thePublicKey) throws NoSuchAlgorithmException, NoSuchProviderException, InvalidKeyException, SignatureException {
		Signature aSigningInstance = Signature.getInstance(SIGNING_ALGORITHM, "BC");
		aSigningInstance.initVerify(thePublicKey);
		// The claims text is signed as UTF-8 bytes, whatever the platform default charset.
		aSigningInstance.update(theMsg.getBytes(StandardCharsets.UTF_8));		
		// The signature must be standard Base64. Decoding errors surface as
		// IllegalArgumentException and are wrapped by the caller's catch.
		boolean isVerified = aSigningInstance.verify(Base64.getDecoder().decode(theSignature));
		return isVerified;
	}
}
