package com.pelverio.request;

import com.android.volley.NetworkResponse;
import com.android.volley.ParseError;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.HttpHeaderParser;
import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.melneto.edp.api.response.ErrorResponse;

import java.util.HashMap;
import java.util.Map;

/**
 * Builds a Volley request whose reply body is parsed with Gson into the given class. Headers go out
 * as request headers, params as the form body of a POST. A failed request reaches the error listener
 * as an ErrorResponse: the error body when there is one, else one made from the failure with an
 * empty errors list.
 */
public class RequestBuilder<T> {

    private static final Gson GSON = new Gson();

    private final int mMethod;
    private final String mUrl;
    private final Class<T> mClazz;
    private final Listener<T> mListener;
    private final ErrorListener<ErrorResponse> mErrorListener;
    private final Map<String, String> mHeaders = new HashMap<>();
    private final Map<String, String> mParams = new HashMap<>();
    private boolean mCached = true;

    public RequestBuilder(int method, String url, Class<T> clazz, Listener<T> listener,
            ErrorListener<ErrorResponse> errorListener) {
        mMethod = method;
        mUrl = url;
        mClazz = clazz;
        mListener = listener;
        mErrorListener = errorListener;
    }

    public RequestBuilder<T> putHeaders(Map<String, String> headers) {
        mHeaders.putAll(headers);
        return this;
    }

    public RequestBuilder<T> putHeader(String name, String value) {
        mHeaders.put(name, value);
        return this;
    }

    public RequestBuilder<T> putParams(Map<String, String> params) {
        for (Map.Entry<String, String> param : params.entrySet()) {
            putParam(param.getKey(), param.getValue());
        }
        return this;
    }

    /**
     * A null value leaves the param out: a form body cannot carry it (Volley refuses null values).
     */
    public RequestBuilder<T> putParam(String name, String value) {
        if (value != null) {
            mParams.put(name, value);
        }
        return this;
    }

    public RequestBuilder<T> isCached(boolean cached) {
        mCached = cached;
        return this;
    }

    public Request<T> build() {
        GsonRequest<T> request = new GsonRequest<>(this);
        request.setShouldCache(mCached);
        return request;
    }

    private static class GsonRequest<T> extends Request<T> {

        private final RequestBuilder<T> mBuilder;
        /**
         * Set on the network thread when the reply is parsed, read when it is delivered.
         */
        private volatile Map<String, String> mResponseHeaders;

        GsonRequest(final RequestBuilder<T> builder) {
            super(builder.mMethod, builder.mUrl, new Response.ErrorListener() {
                @Override
                public void onErrorResponse(VolleyError error) {
                    builder.mErrorListener.onErrorResponse(toErrorResponse(error));
                }
            });
            mBuilder = builder;
        }

        @Override
        public Map<String, String> getHeaders() {
            return mBuilder.mHeaders;
        }

        @Override
        protected Map<String, String> getParams() {
            return mBuilder.mParams;
        }

        @Override
        protected Response<T> parseNetworkResponse(NetworkResponse response) {
            try {
                // JSON is UTF-8 unless the reply names another charset.
                String json = new String(response.data,
                        HttpHeaderParser.parseCharset(response.headers, "UTF-8"));
                T parsed = GSON.fromJson(json, mBuilder.mClazz);
                mResponseHeaders = response.headers;
                return Response.success(parsed, HttpHeaderParser.parseCacheHeaders(response));
            } catch (Exception e) {
                return Response.error(new ParseError(e));
            }
        }

        @Override
        protected void deliverResponse(T response) {
            mBuilder.mListener.onResponse(response, mResponseHeaders);
        }

        /**
         * The error body when it is a JSON object (with an empty errors list added when it has
         * none), else the failure's message with an empty errors list.
         */
        private static ErrorResponse toErrorResponse(VolleyError error) {
            JsonObject json = null;
            NetworkResponse response = error.networkResponse;
            if (response != null && response.data != null && response.data.length > 0) {
                try {
                    JsonElement body = JsonParser.parseString(new String(response.data,
                            HttpHeaderParser.parseCharset(response.headers, "UTF-8")));
                    if (body.isJsonObject()) {
                        json = body.getAsJsonObject();
                    }
                } catch (Exception e) {
                    // not JSON: reported like a failure without a body
                }
            }
            if (json == null) {
                json = new JsonObject();
                String message = error.getMessage();
                if (message == null) {
                    message = response != null
                            ? "Server error " + response.statusCode : "Unable to reach the server";
                }
                json.addProperty("message", message);
            }
            if (!json.has("errors") || !json.get("errors").isJsonArray()) {
                json.add("errors", new JsonArray());
            }
            return GSON.fromJson(json, ErrorResponse.class);
        }
    }

}
