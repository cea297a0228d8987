/*
 * Immutable result of an HTTP call, built only through the two factories.
 */
package com.calrimex.oauth.model;

public class EssHttpStringResponse
{
	private boolean isSuccess;
	private int statusCode;
	private String successMessage;
	private String errorMessage;
	
	/**
	 * Leaves errorMessage null, so callers should check isSuccess before reading a message.
	 */
	public static EssHttpStringResponse buildSuccessMessage(int theStatusCode, String theMessage)
	{
		EssHttpStringResponse aResponse = new EssHttpStringResponse();
		aResponse.isSuccess = true;
		aResponse.statusCode = theStatusCode;
		aResponse.successMessage = theMessage;
		return aResponse;
	}
	
	/**
	 * Leaves successMessage null; the status code is kept so callers can tell, say, 401 from 500.
	 */
	public static EssHttpStringResponse buildErrorMessage(int theStatusCode, String theMessage)
	{
		EssHttpStringResponse aResponse = new EssHttpStringResponse();
		aResponse.isSuccess = false;
		aResponse.statusCode = theStatusCode;
		aResponse.errorMessage = theMessage;
		return aResponse;
	}
	
	private EssHttpStringResponse()
	{		
	}
	
	public boolean isSuccess()
	{
		return isSuccess;
	}

	public int getStatusCode()
	{
		return statusCode;
	}

	public String getSuccessMessage()
	{
		return successMessage;
	}

	public String getErrorMessage()
	{
		return errorMessage;
	}

}
