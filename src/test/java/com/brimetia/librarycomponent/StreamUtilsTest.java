/*
 * Checks that readToString returns a stream's bytes as text, keeping line breaks, and returns an
 * empty string for an empty stream.
 */
package com.brimetia.librarycomponent;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

import java.io.ByteArrayInputStream;

public class StreamUtilsTest {

    @Test
    public void readsAWholeStreamAndAnEmptyOne() {
        assertEquals("a\nb", StreamUtils.readToString(new ByteArrayInputStream("a\nb".getBytes())));
        assertEquals("", StreamUtils.readToString(new ByteArrayInputStream(new byte[0])));
    }
}
