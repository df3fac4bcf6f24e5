package com.zendavio.basebookingapp.tools;

/**
 * Reports a server-side error (HTTP 500 and above) by the request id the server answered with.
 */
public class CocosoftInternalErrorException extends Exception {

    public CocosoftInternalErrorException(String requestId) {
        super("Internal server error, request id: " + requestId);
    }
}
