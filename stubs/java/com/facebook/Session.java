// Stand-in for the Facebook SDK 3 Session (Facebook login is not served here): the device's
// Facebook user is logged in, so a session opens at once with an access token for that user.
package com.facebook;

import android.app.Activity;
import android.content.Intent;

import java.util.UUID;

/**
 * A Facebook login session. The access token names the device's Facebook user: it is the same on
 * every login during a run.
 */
public class Session {

    /** Told when a session changes state. */
    public interface StatusCallback {
        void call(Session session, SessionState state, Exception exception);
    }

    private static final String DEVICE_USER_TOKEN = "fb-" + UUID.randomUUID();

    private static Session sActiveSession;

    private SessionState mState;
    private String mAccessToken;

    private Session() {
        mState = SessionState.OPENED;
        mAccessToken = DEVICE_USER_TOKEN;
    }

    /**
     * The last opened session (closed or not), or null until one was opened.
     */
    public static synchronized Session getActiveSession() {
        return sActiveSession;
    }

    /**
     * Opens a new session at once and makes it the active one; the callback, when given, is told
     * {@link SessionState#OPENED} before this returns.
     */
    public static Session openActiveSession(Activity activity, boolean allowLoginUI,
            StatusCallback callback) {
        Session session = new Session();
        synchronized (Session.class) {
            sActiveSession = session;
        }
        if (callback != null) {
            callback.call(session, SessionState.OPENED, null);
        }
        return session;
    }

    public boolean isOpened() {
        return mState == SessionState.OPENED;
    }

    public boolean isClosed() {
        return mState == SessionState.CLOSED;
    }

    public SessionState getState() {
        return mState;
    }

    /**
     * The access token, or null once closed.
     */
    public String getAccessToken() {
        return mAccessToken;
    }

    /**
     * Closes the session and forgets its token.
     */
    public void closeAndClearTokenInformation() {
        mState = SessionState.CLOSED;
        mAccessToken = null;
    }

    /**
     * Logins finish at once, so no activity result is ever this session's: returns false.
     */
    public boolean onActivityResult(Activity activity, int requestCode, int resultCode, Intent data) {
        return false;
    }
}
