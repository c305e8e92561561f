/*
 * Stand-in: part of stubs/server, the stand-in of the app's REST host (not the real service).
 * Reads a multipart/form-data body (RFC 7578) into its parts, in order.
 */
package com.telvorio.stubserver;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * Splits a multipart/form-data body into its parts, in order. boundary() takes the boundary
 * parameter from a Content-Type header. parse() finds the first "--" boundary, skipping anything
 * before it. For each part, it reads the header lines up to the blank line, keyed in lowercase. It
 * then copies the bytes up to the next CRLF and boundary as the part's body. Every part needs a
 * form-data Content-Disposition with a name, and "--" right after a boundary ends the body. Any
 * other shape throws MalformedException.
 */
final class Multipart {

    static final class Part {
        final Map<String, String> headers = new LinkedHashMap<>();
        String name;
        String filename;
        byte[] body;

        String contentType() {
            return headers.get("content-type");
        }

        String text() {
            return new String(body, StandardCharsets.UTF_8);
        }
    }

    static final class MalformedException extends Exception {
        private static final long serialVersionUID = 1L;

        MalformedException(String message) {
            super(message);
        }
    }

    private Multipart() { }

    /** The boundary parameter of a multipart Content-Type, or null. */
    static String boundary(String contentType) {
        if (contentType == null || !contentType.toLowerCase(Locale.ROOT).startsWith("multipart/")) {
            return null;
        }
        for (String param : contentType.split(";")) {
            String p = param.trim();
            if (p.toLowerCase(Locale.ROOT).startsWith("boundary=")) {
                String b = p.substring("boundary=".length());
                if (b.length() >= 2 && b.startsWith("\"") && b.endsWith("\"")) {
                    b = b.substring(1, b.length() - 1);
                }
                return b.isEmpty() ? null : b;
            }
        }
        return null;
    }

    static List<Part> parse(byte[] body, String boundary) throws MalformedException {
        byte[] delimiter = ("--" + boundary).getBytes(StandardCharsets.ISO_8859_1);
        List<Part> parts = new ArrayList<>();

        int pos = indexOf(body, delimiter, 0);
        if (pos < 0) {
            throw new MalformedException("No boundary in body");
        }
        pos += delimiter.length;
        while (true) {
            // After a delimiter: "--" ends the body, CRLF starts a part.
            if (pos + 2 <= body.length && body[pos] == '-' && body[pos + 1] == '-') {
                return parts;
            }
            if (pos + 2 > body.length || body[pos] != '\r' || body[pos + 1] != '\n') {
                throw new MalformedException("Bad delimiter line");
            }
            pos += 2;
            int headerEnd = indexOf(body, "\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1), pos);
            if (headerEnd < 0) {
                throw new MalformedException("Part without header end");
            }
            Part part = new Part();
            String headerText = new String(body, pos, headerEnd - pos, StandardCharsets.UTF_8);
            for (String line : headerText.split("\r\n")) {
                int colon = line.indexOf(':');
                if (colon > 0) {
                    part.headers.put(line.substring(0, colon).trim().toLowerCase(Locale.ROOT),
                            line.substring(colon + 1).trim());
                }
            }
            int dataStart = headerEnd + 4;
            byte[] next = ("\r\n--" + boundary).getBytes(StandardCharsets.ISO_8859_1);
            int dataEnd = indexOf(body, next, dataStart);
            if (dataEnd < 0) {
                throw new MalformedException("Part without closing boundary");
            }
            part.body = new byte[dataEnd - dataStart];
            System.arraycopy(body, dataStart, part.body, 0, part.body.length);

            String disposition = part.headers.get("content-disposition");
            if (disposition == null || !disposition.toLowerCase(Locale.ROOT).startsWith("form-data")) {
                throw new MalformedException("Part without form-data disposition");
            }
            part.name = param(disposition, "name");
            part.filename = param(disposition, "filename");
            if (part.name == null) {
                throw new MalformedException("Part without a name");
            }
            parts.add(part);
            pos = dataEnd + next.length;
        }
    }

    private static String param(String header, String key) {
        for (String piece : header.split(";")) {
            String p = piece.trim();
            int eq = p.indexOf('=');
            if (eq > 0 && p.substring(0, eq).trim().equalsIgnoreCase(key)) {
                String v = p.substring(eq + 1).trim();
                if (v.length() >= 2 && v.startsWith("\"") && v.endsWith("\"")) {
                    v = v.substring(1, v.length() - 1);
                }
                return v;
            }
        }
        return null;
    }

    private static int indexOf(byte[] haystack, byte[] needle, int from) {
        outer:
        for (int i = from; i <= haystack.length - needle.length; i++) {
            for (int j = 0; j < needle.length; j++) {
                if (haystack[i + j] != needle[j]) {
                    continue outer;
                }
            }
            return i;
        }
        return -1;
    }
}
