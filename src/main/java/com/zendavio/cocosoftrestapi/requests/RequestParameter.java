package com.zendavio.cocosoftrestapi.requests;

import com.zendavio.cocosoftrestapi.session.Login;

/**
 * What every request needs: the login, the base URL (ending with "/"), the timeout in ms, the
 * number of retries and whether to log the answers.
 */
public class RequestParameter {

	private Login login;
	private String baseURL;
	private int timeout;
	private int retries;
	private boolean debug;

	public RequestParameter(Login login, String baseURL, int timeout, int retries, boolean debug) {
		this.login = login;
		this.baseURL = baseURL;
		this.timeout = timeout;
		this.retries = retries;
		this.debug = debug;
	}

	public Login getLogin() {
		return login;
	}

	public String getBaseURL() {
		return baseURL;
	}

	public int getTimeout() {
		return timeout;
	}

	public int getRetries() {
		return retries;
	}

	public boolean isDebug() {
		return debug;
	}
}
