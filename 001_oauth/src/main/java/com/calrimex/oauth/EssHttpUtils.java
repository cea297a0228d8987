/*
 * Sends a request that carries a body, such as a POST, and turns the reply into an
 * EssHttpStringResponse read as UTF-8. A 2xx reply becomes a success result and must have a body.
 * Any other status becomes an error result, not an exception. Every thrown failure is rethrown as
 * IllegalArgumentException. A fresh client is made per call and always closed.
 */
package com.calrimex.oauth;

import com.calrimex.oauth.model.EssHttpStringResponse;

import java.io.IOException;
import java.nio.charset.StandardCharsets;

import org.apache.http.HttpEntity;
import org.apache.http.StatusLine;
import org.apache.http.client.methods.CloseableHttpResponse;
import org.apache.http.client.methods.HttpEntityEnclosingRequestBase;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClients;
import org.apache.http.util.EntityUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class EssHttpUtils
{
	private static final Logger myLog = LoggerFactory.getLogger(EssHttpUtils.class);
	
	public static EssHttpStringResponse executeRequestThatReturnsStringEntity(HttpEntityEnclosingRequestBase theHttpRequest)
	{
		CloseableHttpResponse response = null;
		// A new client per call means no connections are pooled or reused between calls; the
		// finally block closes it.
		final CloseableHttpClient anHttpclient = HttpClients.createDefault();

		try
		{
			response = anHttpclient.execute(theHttpRequest);
			final HttpEntity entity = response.getEntity();
			final StatusLine status = response.getStatusLine();
			EssHttpStringResponse aResponse = null;

			// Only codes 200 through 299 count as success; for example, 204 with no entity fails
			// on the next check.
			if (status.getStatusCode() >= 200 && status.getStatusCode() < 300)
			{
				if (entity == null) 
				{
					// This exception is caught by the catch below and rethrown as
					// IllegalArgumentException naming the URI.
					throw new IllegalStateException("Success but no response body returned");
				}				
				final String aResponseStr = EntityUtils.toString(entity, StandardCharsets.UTF_8.name());
				EntityUtils.consume(entity);
				aResponse = EssHttpStringResponse.buildSuccessMessage(status.getStatusCode(), aResponseStr);
			}
			else
			{
				if (entity != null) 
				{
					final String responseStr = EntityUtils.toString(entity, StandardCharsets.UTF_8.name());
					aResponse = EssHttpStringResponse.buildErrorMessage(status.getStatusCode(), responseStr);
				}
				else
				{
					// An error reply without a body still yields an error result, with an empty
					// string, not null, as its message.
					aResponse = EssHttpStringResponse.buildErrorMessage(status.getStatusCode(), "");
				}
			}
			return aResponse;
		}
		catch (final Exception e)
		{
			// Wraps network, parsing and empty-body failures alike, keeping the cause and adding
			// the request URI.
			throw new IllegalArgumentException("Error making http request to URL " +
					theHttpRequest.getURI() + ", reason: " + e.getMessage(), e);
		}
		finally
		{
			// Each close has its own try, so a failure closing the response still lets the client
			// be closed, and neither failure hides the result or exception above.
			try
			{
				if (response != null)
				{
					response.close();
				}
			}
			catch (IOException e)
			{
				myLog.warn("Failed to close HTTP response, reason: " + e.getMessage(), e);
			}
			try
			{
				anHttpclient.close();
			}
			catch (IOException e)
			{
				myLog.warn("Failed to close HTTP client, reason: " + e.getMessage(), e);
			}
		}
	}
}
