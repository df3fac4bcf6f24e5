package com.zendavio.cocosoftrestapi.entities;

/**
 * Error body of a failed request. successCode is negative for the server's known errors.
 */
public class CocosoftErrorResponse {

	private int successCode;
	private String message;

	public int getSuccessCode() {
		return successCode;
	}

	public String getMessage() {
		return message;
	}
}
