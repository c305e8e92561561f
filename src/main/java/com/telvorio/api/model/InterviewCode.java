/*
 * Wraps a link URI and extracts an interview code from it: the last path segment that is 14
 * characters long and begins with one of seven accepted letters, in either case. getHost and
 * forceHttps both depend on getCode finding such a segment, and they choose between HTTPS and the
 * URI's own scheme from the code's first letter. A separate static lookup maps a code's first
 * letter to a fixed base address for five of those letters. isOpenVueLink checks the host with
 * KnownServers and then looks for marker path segments.
 */
package com.telvorio.api.model;

import android.net.Uri;

import com.telvorio.api.utils.KnownServers;

import java.util.List;

public class InterviewCode {
    private final Uri mUri;

    public InterviewCode(Uri uri) {
        // A null URI is rejected at construction, so every method may use mUri without a null
        // check.
        if (uri == null) throw new IllegalArgumentException();

        mUri = uri;
    }

    public String getCode()
    {
        List<String> pathSegments = mUri.getPathSegments();
        // The last matching segment wins, e.g. /a/P0000000000001/b/S0000000000002 yields the S
        // code, and null is returned when no segment passes isValidInterviewCode.
        for(int i = pathSegments.size() - 1; i >= 0; --i)   // search from end to start
        {
            String s = pathSegments.get(i);
            if(isValidInterviewCode(s))
            {
                return s;
            }
        }

        return null;        // not found
    }

    public boolean forceHttps()
    {
        if(getCode() == null)
            throw new RuntimeException("Could not determine if we need to force HTTPS since the code is null");

        // startsWith is case-sensitive, so only a code beginning with an uppercase T keeps the
        // URI's scheme; a code beginning with a lowercase t is still valid but forces HTTPS.
        return !getCode().startsWith("T");
    }

    public String getHost() {

        // A relative URI, or one without a host, returns null before forceHttps is reached; past
        // this point forceHttps throws when no code is found.
        if (mUri.getScheme() == null || mUri.getHost() == null) {
            return null;
        }
        String scheme = forceHttps() ? "https" : mUri.getScheme();

        return scheme + "://" + mUri.getHost();
    }

    public boolean isOpenVueLink() {
        // KnownServers must accept the host first; only then is any path segment compared with the
        // two marker names.
        if(!KnownServers.isKnownHost(mUri)) {
            return false;
        }

        for (String pathSegment : mUri.getPathSegments()) {
            if (pathSegment.equals("openlink") || pathSegment.equals("openvue")) {
                return true;
            }
        }

        return false;
    }

    public boolean hasValidInterviewCode()
    {
        return isValidInterviewCode(getCode());
    }

    public static boolean isValidInterviewCode(String code)
    {
        // A valid code is 14 characters long and starts with a known prefix
        if(code != null && !code.isEmpty())
        {
            // case-insenstive
            char prefix = Character.toUpperCase(code.charAt(0));

            // Requires exactly 14 characters and one of seven letters, compared in upper case,
            // e.g. "g" followed by 13 more characters passes, while any 13- or 15-character string
            // fails.
            return code.length() == 14
                    && (   'P' == prefix
                    || 'S' == prefix
                    || 'D' == prefix
                    || 'T' == prefix
                    || 'G' == prefix
                    || 'E' == prefix
                    || 'U' == prefix);
        }

        return false;
    }


    /**
     * @param code
     * @return null if not resolve-able
     */
    public static String getHostByInterviewCode(String code)
    {
        if(code == null || code.length() == 0)
            return null;

        final char first = Character.toUpperCase(code.charAt(0));
        // Only five of the seven valid prefixes map to a base address; T and G, like unknown
        // letters, give null, and the rest of the code is not checked.
        switch (first)
        {
            case 'P':
                return "https://prod.interviews.example";
            case 'S':
                return "https://staging.interviews.example";
            case 'D':
                return "https://dev.interviews.example";
            case 'U':
                return "https://us.interviews.example";
            case 'E':
                return "https://eu.interviews.example";
            default:
                return null;
        }
    }
} // end class
