/*
 * Checks that Log fills "{}" placeholders from its arguments, passes a trailing Throwable to the
 * installed Logger, and stops calling a logger once it is cleared; a recording Logger captures
 * each call for the assertions.
 */
package com.belrazo.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;

import com.belrazo.sdk.Logger;

import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class LogTest {

    /** Keeps each line as "level tag: text", and the last throwable. */
    private static class Lines implements Logger {
        final List<String> lines = new ArrayList<>();
        Throwable thrown;

        private void add(String level, String tag, String msg, Throwable tr) {
            lines.add(level + " " + tag + ": " + msg);
            // Every call overwrites thrown, so a later call without a throwable sets it back to
            // null; check it right after the call that passes one.
            thrown = tr;
        }

        public void v(String tag, String msg) { add("V", tag, msg, null); }
        public void v(String tag, String msg, Throwable tr) { add("V", tag, msg, tr); }
        public void d(String tag, String msg) { add("D", tag, msg, null); }
        public void d(String tag, String msg, Throwable tr) { add("D", tag, msg, tr); }
        public void i(String tag, String msg) { add("I", tag, msg, null); }
        public void i(String tag, String msg, Throwable tr) { add("I", tag, msg, tr); }
        public void w(String tag, String msg) { add("W", tag, msg, null); }
        public void w(String tag, String msg, Throwable tr) { add("W", tag, msg, tr); }
        public void e(String tag, String msg) { add("E", tag, msg, null); }
        public void e(String tag, String msg, Throwable tr) { add("E", tag, msg, tr); }
    }

    @After
    public void removeLogger() {
        // Log's logger is static state shared by all tests; clearing it after each test stops one
        // test's recorder from getting another test's output.
        Log.setLogger(null);
    }

    @Test
    public void placeholdersTakeTheArgumentsAndATrailingThrowableGoesToTheLogger() {
        Lines logger = new Lines();
        Log.setLogger(logger);
        IllegalStateException failure = new IllegalStateException("boom");

        // Two placeholders with three trailing values: 2 and 5 fill them in order, and the last
        // value, a Throwable, is expected to reach the logger as the exception rather than as
        // text.
        Log.w("Upload", "file {} of {} failed", 2, 5, failure);
        assertEquals("W Upload: file 2 of 5 failed", logger.lines.get(0));
        assertSame(failure, logger.thrown);

        // Three placeholders with one argument: only the first becomes "a", and the other two stay
        // as a literal "{}".
        Log.i("Upload", "{} and {} {}", "a");
        assertEquals("I Upload: a and {} {}", logger.lines.get(1));

        Log.setLogger(null);
        Log.e("Upload", "not for the removed logger");
        // The recorder still holds only the two earlier lines, so the call after removal did not
        // reach it.
        assertEquals(2, logger.lines.size());
    }
}
