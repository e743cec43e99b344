/*
 * Runs Facebook login in two steps. Session.openActiveSession opens a session, and once it is
 * open, its access token is posted to the backend's facebook-session call through EDPApp's
 * ApiManager, which passes the reply's user to the listener. A closed session and a backend
 * failure both reach the listener's onError as an ErrorResponse, so callers handle one error type
 * for either path.
 */
package com.pelverio.utils;

import android.app.Activity;

import com.facebook.Session;
import com.facebook.SessionState;
import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.melneto.edp.EDPApp;
import com.melneto.edp.api.response.ErrorResponse;
import com.melneto.edp.api.response.UserResponse;
import com.melneto.edp.models.User;
import com.pelverio.request.ErrorListener;
import com.pelverio.request.Listener;

import java.util.HashMap;
import java.util.Map;

/**
 * Facebook login: opens the Facebook session, trades its access token for the app's user at the
 * backend (facebook-session) and reports that user. Storing the token is left to the listener.
 */
public class FacebookUtils {

    public interface FacebookLoginListener {
        void onSuccess(User user);

        void onError(ErrorResponse error);
    }

    public void login(Activity activity, final FacebookLoginListener listener) {
        // The true argument allows the Facebook login screen to be shown when no cached session
        // can be opened without it.
        Session.openActiveSession(activity, true, new Session.StatusCallback() {
            @Override
            public void call(Session session, SessionState state, Exception exception) {
                // The callback can fire on each state change; states that are neither opened nor
                // closed, such as opening, report nothing.
                if (session.isOpened()) {
                    sendAccessToken(session.getAccessToken(), listener);
                } else if (session.isClosed()) {
                    listener.onError(loginFailed(exception));
                }
            }
        });
    }

    private void sendAccessToken(String accessToken, final FacebookLoginListener listener) {
        Map<String, String> params = new HashMap<>();
        params.put("access_token", accessToken);

        // The reply is handled through the one-argument onResponse, which Listener's two-argument
        // form calls, so the headers are ignored.
        EDPApp.getApi().facebookSession(params, new Listener<UserResponse>() {
            @Override
            public void onResponse(UserResponse response) {
                listener.onSuccess(response.getUser());
            }
        }, new ErrorListener<ErrorResponse>() {
            @Override
            public void onErrorResponse(ErrorResponse error) {
                listener.onError(error);
            }
        });
    }

    /**
     * ErrorResponse is a Gson model without setters, so it is made from JSON.
     */
    private static ErrorResponse loginFailed(Exception exception) {
        JsonObject json = new JsonObject();
        // The exception's message when it has one, else a fixed text; the empty errors list
        // matches what RequestBuilder gives failures that have no body.
        json.addProperty("message", exception != null && exception.getMessage() != null
                ? exception.getMessage() : "Facebook login failed");
        json.add("errors", new JsonArray());
        return new Gson().fromJson(json, ErrorResponse.class);
    }
}
