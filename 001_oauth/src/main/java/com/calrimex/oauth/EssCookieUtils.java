/*
 * Reads and writes HTTP cookies on servlet requests and responses through static methods that
 * share no state. One looks up a named request cookie's value. One adds an HttpOnly, Secure cookie
 * unless the response already carries one of that name. One tells the client to drop a cookie.
 */
package com.calrimex.oauth;

import java.util.Arrays;
import java.util.Collection;
import java.util.Optional;

import javax.servlet.http.Cookie;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class EssCookieUtils
{
	/**
	 * Return a cookie value from the request, or null if it was not set
	 */
	public static String getCookieValue(HttpServletRequest theHttpRequest, String theCookieName)
	{
		String aCookieValue = null;
		
		// The servlet API returns null rather than an empty array when the request carries no
		// cookies, so this guard keeps the stream from failing.
		if (theHttpRequest.getCookies() != null)
		{
			// If several cookies share the name, findAny may return any one of them, not
			// necessarily the first.
			final Optional<Cookie> anOptionalCookie = Arrays.stream(theHttpRequest.getCookies())
										  .filter(x -> theCookieName.equals(x.getName()))
										  .findAny();
			if (anOptionalCookie.isPresent()) 
			{
				Cookie aCookie = anOptionalCookie.get();
				aCookieValue = aCookie.getValue();
			}
		}
		return aCookieValue;
	}
	
	/**
	 * Add a cookie to the response - if it has not been set
	 */
	public static void addCookieToResponse(HttpServletResponse theResponse, String theCookieName, String theCookiePath, int theCookieMaxAge, String theCookieValue) 
	{
		Collection<String> aListOfResponseCookies = theResponse.getHeaders("Set-Cookie");
		// Matches existing Set-Cookie headers by the prefix "name=", so the first value written
		// for a name wins and later calls are ignored.
		if (!aListOfResponseCookies.stream().anyMatch(item -> item.startsWith(theCookieName+"=")))
		{
			Cookie aCookie = new Cookie(theCookieName, theCookieValue);
		    aCookie.setMaxAge(theCookieMaxAge);
		    aCookie.setPath(theCookiePath);
		    aCookie.setHttpOnly(true);
		    aCookie.setSecure(true);
		    theResponse.addCookie(aCookie);			
		}
	}
	
	public static void removeCookieInResponse(HttpServletResponse theResponse, String theCookieName, String theCookiePath) 
	{
		Cookie aCookie = new Cookie(theCookieName, null);
	    // A max age of zero asks the browser to delete the cookie; the path must match the one it
	    // was set with.
	    aCookie.setMaxAge(0);
	    aCookie.setPath(theCookiePath);
	    aCookie.setHttpOnly(true);
	    aCookie.setSecure(true);		
		theResponse.addCookie(aCookie);
	}

}
