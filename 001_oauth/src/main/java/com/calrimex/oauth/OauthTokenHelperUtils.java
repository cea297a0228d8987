package com.calrimex.oauth;

import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.IOException;
import java.io.InputStream;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.security.InvalidKeyException;
import java.security.KeyFactory;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.SecureRandom;
import java.security.Security;
import java.security.Signature;
import java.security.SignatureException;
import java.security.spec.InvalidKeySpecException;
import java.security.spec.PKCS8EncodedKeySpec;
import java.security.spec.X509EncodedKeySpec;
import java.text.SimpleDateFormat;
import java.util.Base64;
import java.util.Calendar;
import java.util.Date;
import java.util.Properties;
import java.util.TimeZone;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.bouncycastle.jce.provider.BouncyCastleProvider;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Static helpers for tokens of the form Base64(JSON claims) "." Base64(RSA signature), URL-encoded
 * as a whole, and for the cookies that carry them.
 */
public class OauthTokenHelperUtils {
    private static final Logger LOGGER = LoggerFactory.getLogger(OauthTokenHelperUtils.class);

    public static final String COOKIE_NAME_BEARER_TOKEN = "eip.bearer.token";
    public static final String COOKIE_NAME_REFRESH_TOKEN = "eip.refresh.token";
    public static final String COOKIE_PATH = "/";

    private static final String ENCRYPTION_ALGORITHM = "RSA";
    private static final String SIGNING_ALGORITHM = "SHA256WithRSA";
    private static final int ENCRYPTION_KEY_LENGTH = 2048;

    /**
     * Given a token in format Base64PayLoad.Signature, verify the signature and return the decoded payload or a
     * IllegalArgumentException if the signature is invalid.
     *
     * @param theToken The token to validate
     * @return The decoded payload
     * @throws IllegalArgumentException Will throw if the token is invalid
     */
    public static String getPlainTextJwtFromToken(String theToken) {
        boolean isVerified = false;
        String aPlainTextJwt = null;
        try {
            String aPublicKeyString = getPublicKeyFromProperties();

            // The token is URL-decoded first because buildJws URL-encodes the joined string, so
            // '+', '/' and '=' from Base64 arrive escaped; splitting on '.' is safe because the
            // standard Base64 alphabet has no '.'.
            String aDecodedBearerToken = URLDecoder.decode(theToken, "UTF-8");
            // String.split drops trailing empty strings, so "abc." gives one part and is rejected,
            // while ".abc" gives two parts and goes on to fail decoding or verification.
            String[] aPartsOfToken = aDecodedBearerToken.split("\\.");
            if (aPartsOfToken.length != 2) {
                LOGGER.debug("Invalid bearer token, expecting 2 parts, found {} part(s)",
                        aPartsOfToken.length);
                throw new IllegalArgumentException("Invalid token");
            }

            String aBase64Jwt = aPartsOfToken[0];
            // The payload is decoded before verification because the signature covers the plain
            // JSON text, not its Base64 form, matching what generateSignature signs in buildJws.
            aPlainTextJwt = new String(Base64.getDecoder().decode(aBase64Jwt), "UTF-8");

            String aSignature = aPartsOfToken[1];

            // The provider must be registered before the "BC" lookups in getPublicKey and
            // verifyMessage; addProvider does nothing and returns -1 when a provider of that name
            // is already installed.
            Security.addProvider(new BouncyCastleProvider());
            PublicKey aPublicKey = getPublicKey(aPublicKeyString);
            isVerified = verifyMessage(aPlainTextJwt, aSignature, aPublicKey);
        } catch (Exception e) {
            LOGGER.debug("Error verifying token, reason: " + e.getMessage(), e);
            throw new IllegalArgumentException("Invalid token", e);
        }

        // A well-formed token whose signature does not match returns false rather than throwing,
        // so it needs this separate rejection.
        if (!isVerified) {
            LOGGER.debug("Invalid token: bearer token signature does not match the body");
            throw new IllegalArgumentException("Invalid token");
        }

        return aPlainTextJwt;
    }

    /**
     * Given the claims object, construct a signed JWS in the format Base64PayLoad.Signature
     * @param theClaims The claims to include in the token
     * @return The signed JWS, URL encoded
     * @throws IllegalArgumentException Will throw if the claims cannot be converted into the JWT body
     */
    public static String buildJws(Object theClaims) {
        ObjectMapper aMapper = new ObjectMapper();
        try {
            String aPrivateKeyString = getPrivateKeyFromProperties();
            String aClaimsStr = aMapper.writeValueAsString(theClaims);
            String anEncodedBody = Base64.getEncoder().encodeToString(aClaimsStr.getBytes(StandardCharsets.UTF_8));
            // The signature is taken over the JSON string, not anEncodedBody; the verifier must
            // decode the body before checking it.
            String aSignature = generateSignature(aPrivateKeyString, aClaimsStr);
            String aSignedJwt =  anEncodedBody + "." + aSignature;
            // URL encoding keeps Base64 '+', '/' and '=' intact in a cookie value;
            // getPlainTextJwtFromToken reverses it.
            String anEncodedSignedJwt = URLEncoder.encode(aSignedJwt, "UTF-8");
            return anEncodedSignedJwt;
        } catch (Exception e) {
            throw new IllegalArgumentException("Error creating token, unable to set claims, reason: " + e.getMessage(), e);
        }
    }

    /**
     * Builds an ISO-8601 UTC string for a token that expires in {theExpiryTimeInMinutes} minutes time from now.
     *
     * @return The expiry date string with the time set to {theExpiryTimeInMinutes} minutes time from now.
     */
    public static String buildExpiryDateIsoString(int theExpiryTimeInMinutes) {
        Date aDateInNMinutesTime = buildExpiryDate(theExpiryTimeInMinutes);
        String expiryDateTimeStr = getTokenExpiryDateFormat().format(aDateInNMinutesTime);
        return expiryDateTimeStr;
    }

    /**
     * Builds a Date representation for a token that expires in {theExpiryTimeInMinutes} minutes time from now.
     *
     * @return The expiry Date with the time set to {theExpiryTimeInMinutes} minutes time from now.
     */
    public static Date buildExpiryDate(int theExpiryTimeInMinutes) {
        Calendar aCal = Calendar.getInstance();
        // Calendar rolls over hours and days, so 90 minutes from 23:00 gives 00:30 the next day; a
        // negative count gives a time in the past.
        aCal.add(Calendar.MINUTE, theExpiryTimeInMinutes);
        Date aDateInNMinutesTime = aCal.getTime();
        return aDateInNMinutesTime;
    }

    /**
     * Extracts a bearer token from a cookie. Will thow an IllegalArgumentException if not token found.
     *
     * @param theRequest The request to extract the bearer token from.
     * @return The found bearer token
     * @throws IllegalArgumentException If the token is not found
     */
    public static String getBearerToken(HttpServletRequest theRequest) {
        String aBearerToken = EssCookieUtils.getCookieValue(theRequest, COOKIE_NAME_BEARER_TOKEN);
        // A value of only whitespace is treated the same as a missing cookie.
        if (aBearerToken == null || aBearerToken.trim().isEmpty()) {
            LOGGER.debug("Bearer token not found in cookies or cookie is empty, expected cookie with name {}",
                    COOKIE_NAME_BEARER_TOKEN);
            throw new IllegalArgumentException("Bearer token not found");
        }
        return aBearerToken;
    }

    /**
     * Extracts a refresh token from a cookie. Will thow an IllegalArgumentException if not token found.
     *
     * @param theRequest The request to extract the refresh token from.
     * @return The found refresh token
     * @throws IllegalArgumentException If the token is not found
     */
    public static String getRefreshToken(HttpServletRequest theRequest) {
        String aRefreshToken = EssCookieUtils.getCookieValue(theRequest, COOKIE_NAME_REFRESH_TOKEN);
        if (aRefreshToken == null || aRefreshToken.trim().isEmpty()) {
            LOGGER.debug("Refresh token not found in cookies or cookie is empty, expected cookie with name {}",
                    COOKIE_NAME_REFRESH_TOKEN);
            throw new IllegalArgumentException("Refresh token not found");
        }
        return aRefreshToken;
    }

    /**
     * Adds the bearer token to an cookie in the servlet response.
     *
     * @param theResponse The response to add the cookie to
     * @param theExpiresInSeconds The max age of cookie
     * @param theToken The bearer token to add
     */
    public static void addBearerToken(HttpServletResponse theResponse, int theExpiresInSeconds, String theToken) {
        EssCookieUtils.addCookieToResponse(theResponse, COOKIE_NAME_BEARER_TOKEN, COOKIE_PATH, theExpiresInSeconds, theToken);
    }

    /**
     * Adds the refresh token to an cookie in the servlet response.
     *
     * @param theResponse The response to add the cookie to
     * @param theExpiresInSeconds The max age of cookie
     * @param theToken The refresh token to add
     */
    public static void addRefreshToken(HttpServletResponse theResponse, int theExpiresInSeconds, String theToken) {
        EssCookieUtils.addCookieToResponse(theResponse, COOKIE_NAME_REFRESH_TOKEN, COOKIE_PATH, theExpiresInSeconds, theToken);
    }

    /**
     * Deletes the cookie in the servlet response.
     *
     * @param theResponse The response to remove the cookie from
     */
    public static void removeBearerToken(HttpServletResponse theResponse) {
        // Removal passes the same name and COOKIE_PATH used when adding, since a browser only
        // replaces a cookie that matches both.
        EssCookieUtils.removeCookieInResponse(theResponse, COOKIE_NAME_BEARER_TOKEN, COOKIE_PATH);
    }

    /**
     * Deletes the cookie in the servlet response.
     *
     * @param theResponse The response to remove the cookie from
     */
    public static void removeRefreshToken(HttpServletResponse theResponse) {
        EssCookieUtils.removeCookieInResponse(theResponse, COOKIE_NAME_REFRESH_TOKEN, COOKIE_PATH);
    }

    /**
     * Date format to add as tokenExpiry in JWT payload.
     *
     * @return A SimpleDateFormat formatter
     */
    protected static SimpleDateFormat getTokenExpiryDateFormat() {
        // A new formatter is built on each call because SimpleDateFormat is not thread-safe. With
        // the zone set to UTC, XXX prints the offset as "Z", so 10:15:30 UTC is formatted as
        // "...T10:15:30Z".
        SimpleDateFormat itsSdf = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssXXX");
        itsSdf.setTimeZone(TimeZone.getTimeZone("UTC"));
        return itsSdf;
    }

    private static String getPrivateKeyFromProperties() throws IOException {
        // Without a leading slash the resource is resolved relative to this class's package, so
        // the file must sit beside the class on the classpath. The file is reread on every sign or
        // verify call.
        Properties appProps = new Properties();
        try (InputStream is = OauthTokenHelperUtils.class.getResourceAsStream("application.properties")) {
            appProps.load(is);
        }
        String aPrivateKeyString = appProps.getProperty("oauth.signing.privateKey");
        // Only an absent property is rejected; an empty value passes here and fails later when the
        // key is decoded.
        if (aPrivateKeyString == null) {
            throw new IllegalStateException("Private key not found in properties file.");
        }
        return aPrivateKeyString;
    }

    private static String getPublicKeyFromProperties() throws IOException {
        Properties appProps = new Properties();
        try (InputStream is = OauthTokenHelperUtils.class.getResourceAsStream("application.properties")) {
            appProps.load(is);
        }
        String aPublicKeyString = appProps.getProperty("oauth.signing.publicKey");
        if (aPublicKeyString == null) {
            throw new IllegalStateException("Public key not found in properties file.");
        }
        return aPublicKeyString;
    }

    /**
     * The string must be Base64 of a DER X.509 SubjectPublicKeyInfo, without PEM header lines, and
     * must pair with oauth.signing.privateKey.
     */
    private static PublicKey getPublicKey(String thePublicKeyString) throws NoSuchAlgorithmException, NoSuchProviderException, InvalidKeySpecException {
        // Generate Public Key.
        KeyFactory aKeyFactory = KeyFactory.getInstance(ENCRYPTION_ALGORITHM, "BC");
        byte[] aPublicKeyBytes = Base64.getDecoder().decode(thePublicKeyString.getBytes());
        X509EncodedKeySpec aX509Spec = new X509EncodedKeySpec(aPublicKeyBytes);
        PublicKey aPublicKey = aKeyFactory.generatePublic(aX509Spec);
        return aPublicKey;
    }

    private static boolean verifyMessage(String theMsg, String theSignature, PublicKey thePublicKey) throws NoSuchAlgorithmException, NoSuchProviderException, InvalidKeyException, SignatureException {
        Signature aSigningInstance = Signature.getInstance(SIGNING_ALGORITHM, "BC");
        aSigningInstance.initVerify(thePublicKey);
        aSigningInstance.update(theMsg.getBytes(StandardCharsets.UTF_8));
        // A signature that is not valid Base64 throws IllegalArgumentException here, which the
        // caller turns into "Invalid token".
        boolean isVerified = aSigningInstance.verify(Base64.getDecoder().decode(theSignature));
        return isVerified;
    }

    private static String generateSignature(String thePrivateKeyString, String theMessageToSign) {
        try {

            Security.addProvider(new BouncyCastleProvider());

            // The private key must be Base64 of a DER PKCS#8 encoding, without PEM header lines.
            byte[] aPrivateKeyBytes = Base64.getDecoder().decode(thePrivateKeyString.getBytes());
            PKCS8EncodedKeySpec aPkcs8Spec = new PKCS8EncodedKeySpec(aPrivateKeyBytes);
            KeyFactory aKeyFactory = KeyFactory.getInstance(ENCRYPTION_ALGORITHM, "BC");
            PrivateKey aPrivateKey = aKeyFactory.generatePrivate(aPkcs8Spec);

            Signature aSignature = Signature.getInstance(SIGNING_ALGORITHM, "BC");
            aSignature.initSign(aPrivateKey, new SecureRandom());

            aSignature.update(theMessageToSign.getBytes(StandardCharsets.UTF_8));
            String aGenSignedMsg = Base64.getEncoder().encodeToString(aSignature.sign());

            return aGenSignedMsg;

        } catch (Exception e) {
            // buildJws catches this and rethrows it as IllegalArgumentException.
            throw new IllegalStateException("Failed to generate message signature: " + e.getMessage(), e);
        }
    }
}
