package com.pelverio.request;

import java.util.Map;

/**
 * Receives a parsed reply. RequestBuilder calls the two-argument form, which by default passes the
 * reply on to the one-argument form, so a subclass overrides whichever it needs.
 */
public class Listener<T> {

    public void onResponse(T response) {
    }

    public void onResponse(T response, Map<String, String> headers) {
        onResponse(response);
    }

}
