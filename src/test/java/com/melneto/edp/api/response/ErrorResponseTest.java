/*
 * Checks that ErrorResponse, deserialized from JSON by Gson, reports the dashboard's two error
 * statuses through its helpers and prefixes each field error's messages with the field name. Every
 * case parses its own instance through parse, so the tests share no state.
 */
package com.melneto.edp.api.response;

import com.google.gson.Gson;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class ErrorResponseTest {

    private static ErrorResponse parse(String json) {
        return new Gson().fromJson(json, ErrorResponse.class);
    }

    /** The dashboard's error statuses pick the profile or BRCA page; no status picks neither. */
    @Test
    public void statusHelpers() {
        assertTrue(parse("{\"error_status\":\"missing_brca\"}").isMissingBrca());
        assertFalse(parse("{\"error_status\":\"missing_brca\"}").isMissingBirthdate());
        assertTrue(parse("{\"error_status\":\"missing_birthdate\"}").isMissingBirthdate());
        // A body without error_status must leave both helpers false.
        ErrorResponse noStatus = parse("{\"message\":\"Server error\",\"errors\":[]}");
        assertFalse(noStatus.isMissingBrca());
        assertFalse(noStatus.isMissingBirthdate());
    }

    /** Each field error's messages are prefixed with the field name for the modal. */
    @Test
    public void apiErrorMessagesArePrefixed() {
        ErrorResponse error = parse("{\"errors\":[{\"name\":\"email\",\"messages\":[\"is invalid\",\"is taken\"]}]}");
        // The prefix is the name, a space, then the message, and message order is kept: "is
        // invalid" under "email" becomes "email is invalid".
        assertEquals(Arrays.asList("email is invalid", "email is taken"), error.getApiErrors().get(0).getMessages());
    }
}
