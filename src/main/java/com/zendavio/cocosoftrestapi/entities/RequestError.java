/*
 * Pairs the two forms a failed request can report: a parsed CocosoftErrorResponse and the Volley
 * transport error. The two are set independently, so either may be null.
 */
package com.zendavio.cocosoftrestapi.entities;

import com.android.volley.VolleyError;

public class RequestError {
	
	private CocosoftErrorResponse cocosoftErrorResponse;
	private VolleyError volleyError;
	
	
	public void setCocosoftErrorResponse(CocosoftErrorResponse cocosoftErrorResponse) {
		this.cocosoftErrorResponse = cocosoftErrorResponse;
	}
	
	public void setVolleyError(VolleyError volleyError) {
		this.volleyError = volleyError;
	}
	
	public CocosoftErrorResponse getCocosoftErrorResponse() {
		return cocosoftErrorResponse;
	}
	
	public VolleyError getVolleyError() {
		return volleyError;
	}
	

}
