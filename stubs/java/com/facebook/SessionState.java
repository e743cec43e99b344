// Stand-in for the Facebook SDK 3 SessionState (Facebook login is not served here): the states a
// stand-in Session goes through.
package com.facebook;

/**
 * State of a {@link Session}.
 */
public enum SessionState {
    OPENED,
    CLOSED
}
