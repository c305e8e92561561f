/*
 * Stand-in: part of stubs/server's room server, the stand-in of the live interview's media server
 * (an Erizo/Licode-like room server; not the real service). Writes the SDP answer a media server
 * gives to a publish or subscribe offer. It carries no media: the answer only says, per media
 * section of the offer, that the server receives (publish) or sends (subscribe, with the stream's
 * msid so the client sees a remote stream), and caps the bandwidth with one b=AS line.
 */
package com.telvorio.stubserver.live;

import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

final class Sdp {

    private static final SecureRandom RANDOM = new SecureRandom();

    private Sdp() {
    }

    /** One media section of an offer: kind, its mid, payload type and rtpmap, and its direction. */
    static final class Section {
        String kind;
        String mid;
        String payload;
        String rtpmap;
        String direction = "sendrecv";
        boolean rejected;
    }

    static List<Section> sections(String offer) {
        List<Section> out = new ArrayList<>();
        Section s = null;
        for (String line : offer.split("\r?\n")) {
            if (line.startsWith("m=")) {
                String[] f = line.substring(2).split(" ");
                s = new Section();
                s.kind = f[0];
                s.mid = f[0];
                s.rejected = f.length > 1 && f[1].equals("0");
                s.payload = f.length > 3 ? f[3] : null;
                out.add(s);
            } else if (s == null) {
                continue;
            } else if (line.startsWith("a=mid:")) {
                s.mid = line.substring(6).trim();
            } else if (line.equals("a=sendrecv") || line.equals("a=sendonly") || line.equals("a=recvonly")
                    || line.equals("a=inactive")) {
                s.direction = line.substring(2);
            } else if (s.payload != null && line.startsWith("a=rtpmap:" + s.payload + " ")) {
                s.rtpmap = line.substring(2);
            }
        }
        return out;
    }

    /**
     * The answer to a publish offer: each section the client sends is received (recvonly), the
     * rest is inactive.
     */
    static String publishAnswer(String offer, int bandwidthKbps) {
        return answer(offer, null, true, true, bandwidthKbps);
    }

    /**
     * The answer to a subscribe offer for a stream: each section the client receives, and the
     * stream has, is sent (sendonly) with the stream's msid; the rest is inactive.
     */
    static String subscribeAnswer(String offer, String streamLabel, boolean audio, boolean video, int bandwidthKbps) {
        return answer(offer, streamLabel, audio, video, bandwidthKbps);
    }

    private static String answer(String offer, String streamLabel, boolean audio, boolean video, int bandwidthKbps) {
        List<Section> sections = sections(offer == null ? "" : offer);
        String ufrag = token(4);
        String pwd = token(24);
        String fingerprint = fingerprint();
        StringBuilder mids = new StringBuilder();
        for (Section s : sections) {
            if (!s.rejected) {
                mids.append(' ').append(s.mid);
            }
        }
        StringBuilder sdp = new StringBuilder()
                .append("v=0\r\n")
                .append("o=- ").append(Math.abs(RANDOM.nextLong())).append(" 2 IN IP4 127.0.0.1\r\n")
                .append("s=-\r\n")
                .append("t=0 0\r\n");
        if (mids.length() > 0) {
            sdp.append("a=group:BUNDLE").append(mids).append("\r\n");
        }
        sdp.append("a=msid-semantic: WMS").append(streamLabel == null ? "" : " " + streamLabel).append("\r\n");

        // The one bandwidth line goes to the video section, or the first one without video.
        int capped = -1;
        for (int i = 0; i < sections.size() && capped < 0; i++) {
            if (!sections.get(i).rejected && "video".equals(sections.get(i).kind)) {
                capped = i;
            }
        }
        for (int i = 0; i < sections.size() && capped < 0; i++) {
            if (!sections.get(i).rejected) {
                capped = i;
            }
        }

        long ssrc = 1 + RANDOM.nextInt(Integer.MAX_VALUE - 1);
        for (int i = 0; i < sections.size(); i++) {
            Section s = sections.get(i);
            String payload = s.payload == null ? "0" : s.payload;
            if (s.rejected) {
                sdp.append("m=").append(s.kind).append(" 0 UDP/TLS/RTP/SAVPF ").append(payload).append("\r\n")
                        .append("c=IN IP4 0.0.0.0\r\n")
                        .append("a=mid:").append(s.mid).append("\r\n")
                        .append("a=inactive\r\n");
                continue;
            }
            boolean clientSends = s.direction.equals("sendrecv") || s.direction.equals("sendonly");
            boolean clientReceives = s.direction.equals("sendrecv") || s.direction.equals("recvonly");
            boolean has = "audio".equals(s.kind) ? audio : "video".equals(s.kind) && video;
            String direction;
            if (streamLabel == null) {
                direction = clientSends ? "recvonly" : "inactive";
            } else {
                direction = clientReceives && has ? "sendonly" : "inactive";
            }
            sdp.append("m=").append(s.kind).append(" 9 UDP/TLS/RTP/SAVPF ").append(payload).append("\r\n")
                    .append("c=IN IP4 0.0.0.0\r\n");
            if (i == capped) {
                sdp.append("b=AS:").append(bandwidthKbps).append("\r\n");
            }
            sdp.append("a=rtcp:9 IN IP4 0.0.0.0\r\n")
                    .append("a=ice-ufrag:").append(ufrag).append("\r\n")
                    .append("a=ice-pwd:").append(pwd).append("\r\n")
                    .append("a=fingerprint:sha-256 ").append(fingerprint).append("\r\n")
                    .append("a=setup:active\r\n")
                    .append("a=mid:").append(s.mid).append("\r\n")
                    .append("a=").append(direction).append("\r\n")
                    .append("a=rtcp-mux\r\n");
            if (s.rtpmap != null) {
                sdp.append("a=").append(s.rtpmap).append("\r\n");
            }
            if ("sendonly".equals(direction)) {
                String track = streamLabel + ("audio".equals(s.kind) ? "a0" : "v0");
                sdp.append("a=msid:").append(streamLabel).append(' ').append(track).append("\r\n")
                        .append("a=ssrc:").append(ssrc + i).append(" cname:").append(streamLabel).append("\r\n")
                        .append("a=ssrc:").append(ssrc + i).append(" msid:").append(streamLabel).append(' ')
                        .append(track).append("\r\n");
            }
        }
        return sdp.toString();
    }

    private static String token(int length) {
        String chars = "abcdefghijklmnopqrstuvwxyzABCDEFGHIJKLMNOPQRSTUVWXYZ0123456789+/";
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < length; i++) {
            sb.append(chars.charAt(RANDOM.nextInt(chars.length())));
        }
        return sb.toString();
    }

    private static String fingerprint() {
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < 32; i++) {
            sb.append(i == 0 ? "" : ":").append(String.format(Locale.ROOT, "%02X", RANDOM.nextInt(256)));
        }
        return sb.toString();
    }
}
