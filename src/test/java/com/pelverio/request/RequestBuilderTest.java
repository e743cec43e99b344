/*
 * Tests RequestBuilder by sending its requests through a real Volley queue to a loopback
 * HttpServer that records the X-Auth-Token header and the body, and answers by path: /ok with 200
 * and a message, /invalid with 422 and field errors, and any other path with 502 and HTML. send()
 * clears mReply, queues the built request and waits until either listener stores its result in
 * mReply, so each test reads the outcome of its latest call.
 */
package com.pelverio.request;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.toolbox.Volley;
import com.melneto.edp.AppTestBase;
import com.melneto.edp.api.response.ErrorResponse;
import com.melneto.edp.api.response.MessageResponse;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.Scanner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

/** The requests every backend call is made of, against a server that records what arrives. */
public class RequestBuilderTest extends AppTestBase {

    /**
     * The test expects the error's name joined to its message, so "is invalid" under "email" must
     * come back as "email is invalid".
     */
    private static final String INVALID = "{\"message\":\"Check the fields\",\"error_status\":\"invalid_fields\","
            + "\"errors\":[{\"name\":\"email\",\"messages\":[\"is invalid\"]}]}";

    private HttpServer mServer;
    private RequestQueue mQueue;
    /**
     * Written on the server's handler thread and read on the test thread.
     */
    private volatile String mToken;
    private volatile String mBody;
    private Object mReply;
    private Map<String, String> mReplyHeaders;

    @Before
    public void start() throws Exception {
        // Port 0 lets the system pick a free port, which url() reads back.
        mServer = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        mServer.createContext("/", exchange -> {
            mToken = exchange.getRequestHeaders().getFirst("X-Auth-Token");
            // The "\A" delimiter makes the Scanner return the whole body as one token.
            mBody = new Scanner(exchange.getRequestBody(), "UTF-8").useDelimiter("\\A").next();
            String path = exchange.getRequestURI().getPath();
            byte[] reply = (path.equals("/ok") ? "{\"message\":\"Saved\"}" : path.equals("/invalid") ? INVALID
                    : "<html>Bad gateway</html>").getBytes(StandardCharsets.UTF_8);
            // The exact length is sent so the client knows where the reply ends.
            exchange.sendResponseHeaders(path.equals("/ok") ? 200 : path.equals("/invalid") ? 422 : 502, reply.length);
            exchange.getResponseBody().write(reply);
            exchange.close();
        });
        mServer.start();
        mQueue = Volley.newRequestQueue(RuntimeEnvironment.getApplication());
    }

    @After
    public void stop() {
        // The queue stops before the server so no request is still waiting on it.
        mQueue.stop();
        mServer.stop(0);
    }

    /** Headers go out as headers, params (null ones left out) as the POST's form body. */
    @Test
    public void sendsHeadersAndFormParams() throws Exception {
        send(new RequestBuilder<>(Request.Method.POST, url("/ok"), MessageResponse.class, listener(), errorListener())
                .putHeader("X-Auth-Token", "abc")
                .putParam("note", "a b&c")
                .putParam("device_token", null));
        assertEquals("abc", mToken);
        // Form encoding turns the space into "+" and "&" into "%26", so "a b&c" arrives as
        // "a+b%26c".
        assertTrue(mBody.startsWith("note=a+b%26c"));
        // The null param must be left out of the body entirely.
        assertFalse(mBody.contains("device_token"));
        assertEquals("Saved", ((MessageResponse) mReply).getMessage());
        assertNotNull(mReplyHeaders);
    }

    /**
     * Failures reach the error listener as an ErrorResponse: the JSON error body, or for a body
     * that is not JSON or no reply at all (a closed port), a message and an empty errors list.
     */
    @Test
    public void failuresBecomeErrorResponses() throws Exception {
        ErrorResponse invalid = failed(url("/invalid"));
        assertEquals("Check the fields", invalid.getMessage());
        assertEquals("email is invalid", invalid.getApiErrors().get(0).getMessages().get(0));

        // The 502 HTML body is not JSON, and the closed port gives no reply, yet both must still
        // yield a message and no field errors.
        for (String url : new String[] {url("/gateway"), "http://127.0.0.1:" + closedPort() + "/ok"}) {
            ErrorResponse error = failed(url);
            assertNotNull(error.getMessage());
            assertTrue(error.getApiErrors().isEmpty());
        }
    }

    private String url(String path) {
        return "http://127.0.0.1:" + mServer.getAddress().getPort() + path;
    }

    /**
     * The socket closes on leaving the try block, so the returned port has nothing listening on
     * it.
     */
    private static int closedPort() throws Exception {
        try (ServerSocket socket = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
            return socket.getLocalPort();
        }
    }

    private ErrorResponse failed(String url) throws Exception {
        send(new RequestBuilder<>(Request.Method.POST, url, MessageResponse.class, listener(), errorListener())
                .putParam("locale", "en"));
        // For these URLs the error listener is the one that sets mReply.
        return (ErrorResponse) mReply;
    }

    private void send(RequestBuilder<MessageResponse> builder) throws Exception {
        // Cleared first so the wait ends only on this request's reply, not the previous one's.
        mReply = null;
        mQueue.add(builder.build());
        waitFor(() -> mReply != null);
    }

    private Listener<MessageResponse> listener() {
        return new Listener<MessageResponse>() {
            @Override
            public void onResponse(MessageResponse response, Map<String, String> headers) {
                mReplyHeaders = headers;
                mReply = response;
            }
        };
    }

    private ErrorListener<ErrorResponse> errorListener() {
        return new ErrorListener<ErrorResponse>() {
            @Override
            public void onErrorResponse(ErrorResponse error) {
                mReply = error;
            }
        };
    }
}
