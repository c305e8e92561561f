/*
 * Checks that InterviewCode takes a code out of a link's path and reports the link's host over
 * https, that changing only the code's leading letter makes the code, its validity and its host
 * lookup all fail, and that the static getHostByInterviewCode picks a host from the code alone.
 */
package com.telvorio.api.model;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.net.Uri;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class InterviewCodeTest {

    @Test
    public void takesTheCodeOutOfALinkAndChoosesItsHost() {
        // The link is plain http; getHost below still answers with https and the same host name.
        InterviewCode link = new InterviewCode(Uri.parse("http://app.vendor.example/interview/P1234567890123/start"));

        assertEquals("P1234567890123", link.getCode());
        assertTrue(link.hasValidInterviewCode());
        assertEquals("https://app.vendor.example", link.getHost());
        assertEquals("https://prod.interviews.example", InterviewCode.getHostByInterviewCode(link.getCode()));
    }

    @Test
    public void refusesALinkWithoutAValidCode() {
        InterviewCode link = new InterviewCode(Uri.parse("https://app.vendor.example/interview/X1234567890123"));

        // An unaccepted code is not returned at all, rather than being returned and flagged
        // invalid.
        assertNull(link.getCode());
        assertFalse(link.hasValidInterviewCode());
        assertNull(InterviewCode.getHostByInterviewCode("G1234567890123"));
    }
}
