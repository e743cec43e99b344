package com.pelverio.request;

/**
 * Receives a failed request's error, already parsed (RequestBuilder passes an ErrorResponse).
 */
public class ErrorListener<T> {

    public void onErrorResponse(T error) {
    }

}
