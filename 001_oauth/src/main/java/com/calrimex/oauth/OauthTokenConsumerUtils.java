package com.calrimex.oauth;

import com.calrimex.oauth.exception.OauthBearerTokenExpiredException;
import com.calrimex.oauth.exception.OauthRefreshTokenInvalidException;
import com.calrimex.oauth.model.EssHttpStringResponse;
import com.calrimex.oauth.model.OauthBearerTokenClaims;
import com.calrimex.oauth.model.OauthRefreshTokenClaims;
import com.calrimex.oauth.model.OauthTokensDto;
import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.TimeZone;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import lombok.extern.slf4j.Slf4j;

import org.apache.http.client.methods.HttpEntityEnclosingRequestBase;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.ContentType;
import org.apache.http.entity.StringEntity;

@Slf4j
public class OauthTokenConsumerUtils {

  /** Static variables */
  private static final String AUTHZ_TYPE_SEPARATOR = " ";

  /**
   * 10,080 minutes.
   */
  private static final int BEARER_TOKEN_LONG_LIFETIME_IN_MINUTES = 7 * 24 * 60; // (7 days)

  /** Remove Bearer and refresh token cookies */
  public static void removeAllOauthTokenCookies(HttpServletResponse theResponse) {
    OauthTokenHelperUtils.removeBearerToken(theResponse);
    OauthTokenHelperUtils.removeRefreshToken(theResponse);
  }

  /**
   * Retrieves bearer token from the supplied HttpServletRequest and returns it if not expired.
   * Otherwise looks for refresh cookie in the request and calls the security microservice to
   * refresh the bearer token. The new bearer token is returned and added to the supplied
   * HttpServletResponse, as is the new refresh token. Access rights should have been verified
   * before calling this method.
   */
  public static String getFreshBearerToken(
      HttpServletRequest theHttpRequest,
      HttpServletResponse theHttpResponse,
      String theOauthTokenUrl,
      String theAuthnServerApiKey)
      throws OauthRefreshTokenInvalidException {
    // Defaults: the heuristic is on with alpha 1.
    boolean useLoadReductionHeuristic = true;
    int aLoadHeuristicAlphaParameter = 1;
    return getFreshBearerToken(
        theHttpRequest,
        theHttpResponse,
        theOauthTokenUrl,
        theAuthnServerApiKey,
        useLoadReductionHeuristic,
        aLoadHeuristicAlphaParameter);
  }

  /**
   * Retrieves bearer token from the supplied HttpServletRequest and returns it if not expired.
   * Otherwise looks for refresh cookie in the request and calls the security microservice to
   * refresh the bearer token. The new bearer token is returned and added to the supplied
   * HttpServletResponse, as is the new refresh token. Access rights should have been verified
   * before calling this method. Uses the supplied alpha parameter for the load reduction heuristic.
   */
  public static String getFreshBearerToken(
      HttpServletRequest theHttpRequest,
      HttpServletResponse theHttpResponse,
      String theOauthTokenUrl,
      String theAuthnServerApiKey,
      int theLoadHeuristicAlphaParameter)
      throws OauthRefreshTokenInvalidException {
    boolean useLoadReductionHeuristic = true;
    return getFreshBearerToken(
        theHttpRequest,
        theHttpResponse,
        theOauthTokenUrl,
        theAuthnServerApiKey,
        useLoadReductionHeuristic,
        theLoadHeuristicAlphaParameter);
  }

  /**
   * Accepts a refresh token and does 2 things:
   *
   * <p>1 - Verifies that the refresh token is valid
   *
   * <p>2 - If the refresh token is valid gets a new bearer token and refresh token by calling the
   * Ess Security Microservice and return both.
   */
  public static OauthTokensDto getFreshBearerToken(
      String theRefreshToken, String theOauthTokenUrl, String theAuthnServerApiKey)
      throws OauthRefreshTokenInvalidException {

    // Validity is decided by the server's answer; no local JWT check is done here. JSON and other
    // failures become IllegalArgumentException.
    try {

      OauthTokensDto anOauthTokens =
          refreshBearerTokenApiCall(theRefreshToken, theOauthTokenUrl, theAuthnServerApiKey);
      return anOauthTokens;

    } catch (OauthRefreshTokenInvalidException e) {
      throw new OauthRefreshTokenInvalidException(
          "Error refreshing Bearer token, reason: " + e.getMessage(), e);
    } catch (Exception e) {
      throw new IllegalArgumentException(
          "Error refreshing Bearer token, reason: " + e.getMessage(), e);
    }
  }

  public static OauthBearerTokenClaims getVerifiedClaimsFromAuthorizationHeader(
      String theAuthzValue) throws OauthBearerTokenExpiredException {
    // The split is on a single space and trailing empty strings are dropped. "Bearer abc" gives 2
    // parts; "Bearer  abc" gives 3 and "Bearer " gives 1, and both are rejected.
    String[] aPartsOfAuthz = theAuthzValue.split(AUTHZ_TYPE_SEPARATOR);
    if (aPartsOfAuthz.length != 2) {
      log.debug(
          "Invalid token, authorisation header value: expecting 2 parts, found {} part(s)",
          aPartsOfAuthz.length);
      throw new IllegalArgumentException("Invalid token");
    }
    String anAuthzType = aPartsOfAuthz[0].trim();
    String anAuthzToken = aPartsOfAuthz[1].trim();
    OauthBearerTokenClaims aClaims;

    switch (anAuthzType) {
      // The match is case-sensitive, so "bearer" is rejected.
      case "Bearer":
        aClaims = getVerifiedClaimsFromBearerToken(anAuthzToken);
        break;
      default:
        log.debug("Invalid token, unrecognised authorization type: " + anAuthzType);
        throw new IllegalArgumentException("Invalid token");
    }

    return aClaims;
  }

  /**
   * Retrieves the JWT encoded claims from an authorization bearer token. It then checks if the
   * bearer token has expired and throws an exception if it has.
   */
  public static OauthBearerTokenClaims getVerifiedClaimsFromBearerToken(String theBearerToken)
      throws OauthBearerTokenExpiredException {
    // Unpack JWT token to get claims
    OauthBearerTokenClaims aClaims = getVerifiedClaimsFromBearerTokenWithoutExpiryCheck(theBearerToken);

    // Malformed tokens fail earlier with IllegalArgumentException, so this exception always means
    // a well-formed token that has expired.
    if (hasBearerTokenExpired(aClaims)) {
      throw new OauthBearerTokenExpiredException("Bearer token has expired.");
    }

    return aClaims;
  }

  /**
   * Retrieves the JWT encoded claims from a refresh token. In the event no exception occurs during
   * the claim retrieval then the method return the claims.
   */
  public static OauthRefreshTokenClaims getVerifiedClaimsFromRefreshToken(String theRefreshToken) {

    // Unpack JWT token to get claims
    String aPlainTextJwt = OauthTokenHelperUtils.getPlainTextJwtFromToken(theRefreshToken);
    log.debug("Refresh token: " + aPlainTextJwt);
    ObjectMapper aMapper = new ObjectMapper();

    try {
      OauthRefreshTokenClaims aClaims =
          aMapper.readValue(aPlainTextJwt, OauthRefreshTokenClaims.class);
      log.debug("Refresh token id: " + aClaims.getTokenId());
      log.debug("Refresh token user id: " + aClaims.getUserId());
      log.debug("Refresh token tenant id: " + aClaims.getTenantId());
      log.debug("Refresh token type: " + aClaims.getRefreshTokenType());
      return aClaims;
    } catch (IllegalArgumentException e) {
      // An IllegalArgumentException raised inside the try propagates as is, instead of being
      // wrapped in a second "Invalid Token".
      throw e; // re-throw the exception without nesting !
    } catch (Exception e) {
      log.debug("Error unpacking token, reason: " + e.getMessage(), e);
      throw new IllegalArgumentException("Invalid Token", e);
    }
  }

  /**
   * This only tests that one of the two tokens is present; neither is verified or checked for
   * expiry. Any exception from the getter counts as absent.
   */
  public static boolean hasBearerTokenOrRefreshToken(HttpServletRequest theHttpRequest) {
    try {
      OauthTokenHelperUtils.getBearerToken(theHttpRequest);
      return true;
    } catch (Exception e1) {
      try {
        OauthTokenHelperUtils.getRefreshToken(theHttpRequest);
        return true;
      } catch (Exception e2) {
        return false;
      }
    }
  }

  /** Produces a long-life bearer token from a valid, non-expired short-life bearer token. */
  @Deprecated
  public static String produceLongLifeBearerToken(String theShortLifeBearerToken)
      throws OauthBearerTokenExpiredException {

    OauthBearerTokenClaims aShortLivedClaims =
        getVerifiedClaimsFromBearerToken(theShortLifeBearerToken);
    // Only a SHORT_LIFE token can be promoted; a long-life token cannot be used to mint another.
    if (!aShortLivedClaims
        .getTokenType()
        .equals(OauthBearerTokenClaims.BearerTokenType.SHORT_LIFE)) {
      throw new IllegalArgumentException(
          "Requires a short-life bearer token from which to produce a long-life token");
    }
    // 7 * 24 * 60 = 10,080 minutes from now.
    String anExpiryDateTimeStr =
        OauthTokenHelperUtils.buildExpiryDateIsoString(BEARER_TOKEN_LONG_LIFETIME_IN_MINUTES);
    // The new token copies tenant and user id from the short-life token; only the expiry and type
    // change.
    OauthBearerTokenClaims aLongLivedClaims =
        new OauthBearerTokenClaims(
            anExpiryDateTimeStr,
            aShortLivedClaims.getTenantId(),
            aShortLivedClaims.getUserId(),
            OauthBearerTokenClaims.BearerTokenType.LONG_LIFE);
    return OauthTokenHelperUtils.buildJws(aLongLivedClaims);
  }

  /**
   * Method that makes a request out to the security server to get a non-expiring refresh token for
   * the given token. If successful then it returns a refresh token string
   */
  public static String produceNonExpiringRefreshToken(
      String theGrantType,
      String theToken,
      String theRequestorDescription,
      String theNonExpiringRefreshTokenUrl,
      String theAuthnServerApiKey) {

    Map<String, String> aRequestMap = new HashMap<>();
    aRequestMap.put("requestor", theRequestorDescription);

    // The grant type decides which field carries the token. This check sits outside the try, so
    // UnsupportedOperationException reaches the caller unwrapped.
    switch (theGrantType) {
      case "refresh_token":
        aRequestMap.put("grantType", "refresh_token");
        aRequestMap.put("refreshToken", theToken);
        break;
      case "bearer_token":
        aRequestMap.put("grantType", "bearer_token");
        aRequestMap.put("bearerToken", theToken);
        break;
      default:
        throw new UnsupportedOperationException("Grant type " + theGrantType + " not supported");
    }

    try {
      ObjectMapper mapper = new ObjectMapper();
      String aJsonString = mapper.writeValueAsString(aRequestMap);
      HttpEntityEnclosingRequestBase anHttpRequest =
          new HttpPost(theNonExpiringRefreshTokenUrl);
      StringEntity aRequestEntity = new StringEntity(aJsonString, ContentType.APPLICATION_JSON);
      anHttpRequest.setEntity(aRequestEntity);
      anHttpRequest.addHeader("Content-type", "application/json");
      anHttpRequest.addHeader("x-api-key", theAuthnServerApiKey);

      EssHttpStringResponse aResponse =
          EssHttpUtils.executeRequestThatReturnsStringEntity(anHttpRequest);

      if (aResponse.isSuccess()) {
        return aResponse.getSuccessMessage();
      } else {

        // 403 gets its own message; every other failure status falls through to the server's error
        // text.
        if (aResponse.getStatusCode() == 403) {
          log.debug(
              "Error generating a non-expiring refresh token, http status code:{} error message: {}",
              aResponse.getStatusCode(),
              aResponse.getErrorMessage());
          throw new IllegalArgumentException(
              "Invalid or expired token for grant type " + theGrantType + ".");
        } else {
          log.debug(
              "Error generating a non-expiring refresh token, http status code:{} error message: {}",
              aResponse.getStatusCode(),
              aResponse.getErrorMessage());
          throw new IllegalArgumentException(
              "Error generating token, reason: " + aResponse.getErrorMessage());
        }
      }
    } catch (Exception e) {
      throw new IllegalArgumentException("Error generating token, reason: " + e.getMessage());
    }
  }

  // *************************************************************************************
  // Private Functions
  // *************************************************************************************

  /**
   * Main logic method. Retrieves bearer token from the supplied HttpServletRequest and returns it
   * if not expired. Otherwise looks for refresh cookie in the request and calls the security
   * microservice to refresh the bearer token. The new bearer token is returned and added to the
   * supplied HttpServletResponse, as is the new refresh token. When the load reduction heuristic
   * is enabled, a non-expired bearer token is also refreshed at random.
   */
  private static String getFreshBearerToken(
      HttpServletRequest theHttpRequest,
      HttpServletResponse theHttpResponse,
      String theOauthTokenUrl,
      String theAuthnServerApiKey,
      boolean theUseLoadReductionHeuristic,
      int theLoadHeuristicAlphaParameter)
      throws OauthRefreshTokenInvalidException {

    try {
      String aValidBearerToken = null;

      try {
        String aBearerToken = OauthTokenHelperUtils.getBearerToken(theHttpRequest);
        OauthBearerTokenClaims aClaims = getVerifiedClaimsFromBearerToken(aBearerToken);
        // Set before the heuristic runs, so a failed early refresh still returns this verified
        // token.
        aValidBearerToken = aBearerToken;

        if (theUseLoadReductionHeuristic) {
          try {
            // ************************************************************
            // Randomly refresh a non-expired bearer token, with probability
            // alpha * 3 divided by the seconds left until it expires.
            // *************************************************************
            SimpleDateFormat itsSdf =
                new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssXXX");
            itsSdf.setTimeZone(TimeZone.getTimeZone("UTC"));
            Date anExpiryDateTime = itsSdf.parse(aClaims.getExpiryDateTime());
            Date aNowDateTime = new Date();
            // Integer division truncates, e.g. 2,900 ms left gives 2 seconds.
            long aSecondsUntilExpires =
                (anExpiryDateTime.getTime() - aNowDateTime.getTime()) / 1000;
            // Probability is alpha * 3 / seconds left. With alpha 1 and 300 s left: 3 / 300 =
            // 0.01, so about 1 request in 100 refreshes early. At 3 * alpha seconds or less the
            // value is at least 1, so a refresh always happens; at 0 s it is Infinity and also
            // always refreshes; with alpha 0 it never does.
            double aProbRefreshed =
                (theLoadHeuristicAlphaParameter * 3.0) / aSecondsUntilExpires;
            double aRan = Math.random();

            if (aRan < aProbRefreshed) {

              log.info(
                  "bearer token not due to expire for "
                      + aSecondsUntilExpires
                      + " sec, but trying to refresh as part of Load Reduction Heuristic...");
              aValidBearerToken =
                  refreshBearerToken(
                      theHttpRequest, theHttpResponse, theOauthTokenUrl, theAuthnServerApiKey);
            }
          } catch (Exception e) {
            if (log.isDebugEnabled()) {
              log.debug(
                  "Load Reduction Heuristic - failed to refresh bearer token, reason: "
                      + e.getMessage(),
                  e);
            }
          }
        }
      } catch (OauthBearerTokenExpiredException e) {
        log.debug("Bearer token expired, refreshing token");
        aValidBearerToken =
            refreshBearerToken(
                theHttpRequest, theHttpResponse, theOauthTokenUrl, theAuthnServerApiKey);
      } catch (Exception e) {
        if (log.isDebugEnabled()) {
          log.debug(
              "Error retrieving bearer token from request, refreshing token. Reason: "
                  + e.getMessage(),
              e);
        }
        aValidBearerToken =
            refreshBearerToken(
                theHttpRequest, theHttpResponse, theOauthTokenUrl, theAuthnServerApiKey);
      }

      return aValidBearerToken;

    } catch (OauthRefreshTokenInvalidException e) {
      throw new OauthRefreshTokenInvalidException(
          "Error refreshing Bearer token, reason: " + e.getMessage(), e);
    } catch (Exception e) {
      throw new IllegalArgumentException(
          "Error refreshing Bearer token, reason: " + e.getMessage(), e);
    }
  }

  /**
   * Retrieves the JWT encoded claims from an authorisation bearer token, without checking whether
   * the token has expired.
   */
  private static OauthBearerTokenClaims getVerifiedClaimsFromBearerTokenWithoutExpiryCheck(
      String theBearerToken){

    // Unpack JWT token to get claims
    String aPlainTextJwt = OauthTokenHelperUtils.getPlainTextJwtFromToken(theBearerToken);
    log.debug("Bearer token: " + aPlainTextJwt);
    ObjectMapper aMapper = new ObjectMapper();

    try {
      OauthBearerTokenClaims aClaims =
          aMapper.readValue(aPlainTextJwt, OauthBearerTokenClaims.class);
      log.debug("Bearer token expiry date: " + aClaims.getExpiryDateTime());
      log.debug("Bearer token user id: " + aClaims.getUserId());
      log.debug("Bearer token tenant id: " + aClaims.getTenantId());
      return aClaims;
    } catch (Exception e) {
      log.debug("Error unpacking token, reason: " + e.getMessage(), e);
      throw new IllegalArgumentException("Invalid Token", e);
    }
  }

  /**
   * Checks whether the token has expired and returns true if the token has expired.
   *
   * @param theClaims contain the bearer details from the Bearer token
   * @return whether the bearer token has expired
   */
  private static boolean hasBearerTokenExpired(OauthBearerTokenClaims theClaims) {

    try {

      Date anExpiryDateTime =
          OauthTokenHelperUtils.getTokenExpiryDateFormat().parse(theClaims.getExpiryDateTime());
      log.debug("Token has expiry time: " + anExpiryDateTime + " current time is: " + new Date());

      // Strictly after: a token whose expiry equals the current millisecond still counts as valid.
      return (new Date().after(anExpiryDateTime)); // expired if now time is after expiry time
    } catch (Exception e) {
      log.debug("Error validating token, reason: " + e.getMessage(), e);
      throw new IllegalArgumentException("Invalid Token", e);
    }
  }

  /**
   * Takes the refresh cookie on the http request and calls the security microservice to refresh the
   * bearer token and refresh tokens. If successful it returns the new bearer token, and configures
   * the response return stream with the new tokens.
   */
  private static String refreshBearerToken(
      HttpServletRequest theHttpRequest,
      HttpServletResponse theHttpResponse,
      String theOauthTokenUrl,
      String theApiKey)
      throws JsonProcessingException, OauthRefreshTokenInvalidException {

    // Whatever getRefreshToken throws when no refresh cookie is present propagates, and the caller
    // wraps it.
    String aRefreshToken = OauthTokenHelperUtils.getRefreshToken(theHttpRequest);
    // The refresh token sent is the one from the request, and the new refresh token returned
    // replaces it in the response cookie.
    OauthTokensDto anOauthTokens =
        refreshBearerTokenApiCall(aRefreshToken, theOauthTokenUrl, theApiKey);

    String aNewBearerToken = anOauthTokens.getBearerToken();
    String aNewRefreshToken = anOauthTokens.getRefreshToken();

    // Put the new bearer token on the response to send to browser client
    int aBearerTokenExpiresInSeconds = anOauthTokens.getBearerTokenExpiresInMinutes() * 60;
    int aRefreshTokenExpiresInSeconds = anOauthTokens.getRefreshTokenExpiresInMinutes() * 60;
    // The cookies are written only after the API call has succeeded, so a failed refresh leaves
    // the response's cookies untouched.
    OauthTokenHelperUtils.addBearerToken(
        theHttpResponse, aBearerTokenExpiresInSeconds, aNewBearerToken);
    OauthTokenHelperUtils.addRefreshToken(
        theHttpResponse, aRefreshTokenExpiresInSeconds, aNewRefreshToken);

    return aNewBearerToken;
  }

  /**
   * Calls the api that refreshes a bearer token from the Ess security microservice. If the refresh
   * token is whitelisted then a new bearer token and refresh token will be returned.
   */
  private static OauthTokensDto refreshBearerTokenApiCall(
      String theRefreshToken, String theOauthTokenUrl, String theApiKey)
      throws JsonProcessingException, OauthRefreshTokenInvalidException {

    Map<String, String> aRequestMap = new HashMap<>();
    aRequestMap.put("grantType", "refresh_token");
    aRequestMap.put("refreshToken", theRefreshToken);

    ObjectMapper mapper = new ObjectMapper();
    String aJsonString = mapper.writeValueAsString(aRequestMap);
    HttpEntityEnclosingRequestBase anHttpRequest = new HttpPost(theOauthTokenUrl);
    StringEntity aRequestEntity = new StringEntity(aJsonString, ContentType.APPLICATION_JSON);
    anHttpRequest.setEntity(aRequestEntity);
    anHttpRequest.addHeader("Content-type", "application/json");
    anHttpRequest.addHeader("x-api-key", theApiKey);

    EssHttpStringResponse aResponse =
        EssHttpUtils.executeRequestThatReturnsStringEntity(anHttpRequest);

    if (aResponse.isSuccess()) {
      TypeReference<HashMap<String, String>> aTypeRef =
          new TypeReference<HashMap<String, String>>() {};

      try {
        Map<String, String> aResponseMap =
            mapper.readValue(aResponse.getSuccessMessage(), aTypeRef);
        String aNewBearerToken = aResponseMap.get("bearerToken");
        String aNewRefreshToken = aResponseMap.get("refreshToken");
        // A missing or non-numeric expiry field makes parseInt throw, which is turned into
        // IllegalArgumentException below. A missing token field gives null and is not rejected
        // here.
        int aBearerTokenExpiresInMinutes = Integer.parseInt(aResponseMap.get("expiresInMinutes"));
        int aRefreshTokenExpiresInMinutes =
            Integer.parseInt(aResponseMap.get("refreshTokenExpiresInMinutes"));
        log.debug("refreshed tokens");

        OauthTokensDto anOauthTokens =
            new OauthTokensDto(
                aNewBearerToken,
                aNewRefreshToken,
                aBearerTokenExpiresInMinutes,
                aRefreshTokenExpiresInMinutes);

        return anOauthTokens;

      } catch (Exception e) {
        throw new IllegalArgumentException(
            "Error unpacking refresh token response, reason: " + e.getMessage(), e);
      }
    } else {

      // Both 401 and 403 mean the server refused the refresh token. Only these become
      // OauthRefreshTokenInvalidException; any other status becomes IllegalArgumentException.
      if (aResponse.getStatusCode() == 403 || aResponse.getStatusCode() == 401) {
        log.debug(
            "Error refreshing token, http status code:{} error message: {}",
            aResponse.getStatusCode(),
            aResponse.getErrorMessage());

        throw new OauthRefreshTokenInvalidException(
            "Invalid refresh token, reason: not white-listed or expired.");
      } else {
        log.debug(
            "Error refreshing token, http status code:{} error message: {}",
            aResponse.getStatusCode(),
            aResponse.getErrorMessage());
        throw new IllegalArgumentException(
            "Error refreshing token, reason: " + aResponse.getErrorMessage());
      }
    }
  }
}
