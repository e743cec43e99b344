package com.pelverio.utils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Locale;

import static org.junit.Assert.assertEquals;

@RunWith(RobolectricTestRunner.class)
public class DateTest {

    /** Dates travel as yyyy-MM-dd: parse, format back, reformat to a pattern or a locale style. */
    @Test
    public void formatsAndReformats() {
        long millis = Date.stringToMilliseconds("2014-03-05");
        assertEquals("2014-03-05", Date.millisecondsToDateString(millis));
        assertEquals("05/03/2014", Date.millisecondsToDateString(millis, "dd/MM/yyyy"));
        assertEquals("03/05/2014", Date.reformatDateString("2014-03-05", "MM/dd/yyyy"));
        assertEquals("Mar 5, 2014", Date.reformatDateString("2014-03-05", DateFormat.MEDIUM, Locale.US));
    }

    /** Null, empty or unparseable input gives 0, which reformats as the epoch's date. */
    @Test
    public void unparseableGivesEpoch() {
        assertEquals(0, Date.stringToMilliseconds(null));
        assertEquals(0, Date.stringToMilliseconds(""));
        assertEquals(0, Date.stringToMilliseconds("05/03/2014"));
        String epoch = new SimpleDateFormat("yyyy-MM-dd", Locale.US).format(new java.util.Date(0));
        assertEquals(epoch, Date.reformatDateString("soon", "yyyy-MM-dd"));
    }
}
