/*
 * Stand-in for the native WebRTC library's org.webrtc.PeerConnection (not served by any registry
 * here). It carries no media over the network; what it does, it does from what it is given:
 * - createOffer writes an SDP offer (plain text) for the local streams' tracks and the
 *   OfferToReceiveAudio/Video constraints, and hands it to the SdpObserver;
 * - setLocalDescription / setRemoteDescription keep the descriptions, move the signalling state and
 *   call back onSetSuccess; setting the local description gathers ICE candidates from the
 *   configured servers as the transport policy allows (a relay candidate per TURN server; with ALL
 *   also a host candidate), told to the Observer;
 * - a remote description whose media sections send (sendrecv/sendonly, port not 0) gives remote
 *   streams and tracks (labels and ids from its msid/ssrc lines), told by onAddStream;
 * - once both descriptions are set, ICE goes CHECKING, then CONNECTED and COMPLETED (FAILED when no
 *   local candidate could be gathered, e.g. RELAY with no TURN server), and the local audio
 *   sources start recording the microphone;
 * - getStats reports what the connection did: per local track the packets/bytes sent for the time
 *   it was connected and enabled (audio at 32 kbps in 20 ms packets, video at 0.1 bit per pixel of
 *   the capture format), the microphone's peak level, the round trip measured from setting the
 *   offer to setting the answer (the signalling round trip through the server), the available send
 *   bandwidth (the remote description's b=AS total, else the rate of the tracks sent); received
 *   tracks report nothing received.
 * Observer, SdpObserver and StatsObserver calls come on the factory's signalling thread.
 */
package org.webrtc;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Random;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.Executor;

public class PeerConnection {

    public enum IceTransportsType { NONE, RELAY, NOHOST, ALL }

    public enum BundlePolicy { BALANCED, MAXBUNDLE, MAXCOMPAT }

    public enum RtcpMuxPolicy { NEGOTIATE, REQUIRE }

    public enum IceConnectionState { NEW, CHECKING, CONNECTED, COMPLETED, FAILED, DISCONNECTED, CLOSED }

    public enum IceGatheringState { NEW, GATHERING, COMPLETE }

    public enum SignalingState {
        STABLE, HAVE_LOCAL_OFFER, HAVE_LOCAL_PRANSWER, HAVE_REMOTE_OFFER, HAVE_REMOTE_PRANSWER, CLOSED
    }

    public static class IceServer {
        public final String uri;
        public final String username;
        public final String password;

        public IceServer(String uri) {
            this(uri, "", "");
        }

        public IceServer(String uri, String username, String password) {
            this.uri = uri;
            this.username = username;
            this.password = password;
        }
    }

    public static class RTCConfiguration {
        public IceTransportsType iceTransportsType = IceTransportsType.ALL;
        public List<IceServer> iceServers;
        public BundlePolicy bundlePolicy = BundlePolicy.BALANCED;
        public RtcpMuxPolicy rtcpMuxPolicy = RtcpMuxPolicy.NEGOTIATE;

        public RTCConfiguration(List<IceServer> iceServers) {
            this.iceServers = iceServers;
        }
    }

    public interface Observer {
        void onSignalingChange(SignalingState newState);

        void onIceConnectionChange(IceConnectionState newState);

        void onIceConnectionReceivingChange(boolean receiving);

        void onIceGatheringChange(IceGatheringState newState);

        void onIceCandidate(IceCandidate candidate);

        void onIceCandidatesRemoved(IceCandidate[] candidates);

        void onAddStream(MediaStream stream);

        void onRemoveStream(MediaStream stream);

        void onDataChannel(DataChannel dataChannel);

        void onRenegotiationNeeded();
    }

    private static final int AUDIO_BITRATE = 32000;
    private static final int AUDIO_PACKETS_PER_SECOND = 50;
    private static final double VIDEO_BITS_PER_PIXEL = 0.1;
    private static final int VIDEO_PACKET_BYTES = 1200;

    /** Counts what one track sent. */
    private static final class TrackCounter {
        final long ssrc;
        double bytes;
        double packets;

        TrackCounter(long ssrc) {
            this.ssrc = ssrc;
        }
    }

    private final RTCConfiguration config;
    private final Observer observer;
    private final Executor signalingThread;
    private final Random random = new Random();
    private final String iceUfrag = randomToken(4);
    private final String icePwd = randomToken(24);
    private final String fingerprint = randomFingerprint();
    private final List<MediaStream> localStreams = new CopyOnWriteArrayList<>();
    private volatile boolean closed;
    private volatile long localDescriptionSetNanos;
    private volatile long rttMs;

    // Used on the signalling thread only.
    private final List<MediaStream> remoteStreams = new ArrayList<>();
    private final List<String> localCandidateTypes = new ArrayList<>();
    private final Map<MediaStreamTrack, TrackCounter> counters = new HashMap<>();
    private SessionDescription localDescription;
    private SessionDescription remoteDescription;
    private IceConnectionState iceConnectionState = IceConnectionState.NEW;
    private long lastStatsNanos;

    PeerConnection(RTCConfiguration config, Observer observer, Executor signalingThread) {
        this.config = config;
        this.observer = observer;
        this.signalingThread = signalingThread;
    }

    public boolean addStream(MediaStream stream) {
        localStreams.add(stream);
        signalingThread.execute(() -> observer.onRenegotiationNeeded());
        return true;
    }

    public void createOffer(final SdpObserver sdpObserver, final MediaConstraints constraints) {
        signalingThread.execute(() -> {
            if (closed) {
                sdpObserver.onCreateFailure("PeerConnection is closed");
                return;
            }
            // Constraints other than OfferToReceiveAudio/Video are ignored, and the offer always
            // carries a single opus and a single VP8 payload type, where the library offers its
            // full codec lists.
            sdpObserver.onCreateSuccess(new SessionDescription(SessionDescription.Type.OFFER, buildOffer(constraints)));
        });
    }

    public void setLocalDescription(final SdpObserver sdpObserver, final SessionDescription sdp) {
        localDescriptionSetNanos = System.nanoTime();
        signalingThread.execute(() -> {
            if (closed) {
                sdpObserver.onSetFailure("PeerConnection is closed");
                return;
            }
            boolean first = localDescription == null;
            localDescription = sdp;
            // Every local set reports a signalling change, and a PRANSWER counts as STABLE here;
            // the library reports HAVE_LOCAL_PRANSWER for one and rejects descriptions set out of
            // offer/answer order, which this stub accepts.
            observer.onSignalingChange(sdp.type == SessionDescription.Type.OFFER
                ? SignalingState.HAVE_LOCAL_OFFER : SignalingState.STABLE);
            sdpObserver.onSetSuccess();
            if (first) {
                gatherCandidates(sdp.description);
            }
            if (remoteDescription != null) {
                connect();
            }
        });
    }

    public void setRemoteDescription(final SdpObserver sdpObserver, final SessionDescription sdp) {
        long offerSetNanos = localDescriptionSetNanos;
        if (offerSetNanos != 0) {
            rttMs = Math.max(1, (System.nanoTime() - offerSetNanos) / 1000000);
        }
        signalingThread.execute(() -> {
            if (closed) {
                sdpObserver.onSetFailure("PeerConnection is closed");
                return;
            }
            remoteDescription = sdp;
            // As on the local side, PRANSWER gives STABLE here rather than HAVE_REMOTE_PRANSWER,
            // and an answer with no local offer still succeeds, unlike the library.
            observer.onSignalingChange(sdp.type == SessionDescription.Type.OFFER
                ? SignalingState.HAVE_REMOTE_OFFER : SignalingState.STABLE);
            // Streams are only ever added: one absent from a later remote description stays in
            // remoteStreams and onRemoveStream is never called, where the library removes it.
            addRemoteStreams(sdp.description);
            sdpObserver.onSetSuccess();
            if (localDescription != null) {
                connect();
            }
        });
    }

    public boolean getStats(final StatsObserver statsObserver, final MediaStreamTrack track) {
        if (closed) {
            return false;
        }
        signalingThread.execute(() -> statsObserver.onComplete(buildStats(track)));
        return true;
    }

    public void close() {
        if (closed) {
            return;
        }
        closed = true;
        signalingThread.execute(() -> {
            for (MediaStream stream : localStreams) {
                for (AudioTrack track : stream.audioTracks) {
                    if (track.source != null) {
                        track.source.stop();
                    }
                }
            }
            observer.onSignalingChange(SignalingState.CLOSED);
            iceConnectionState = IceConnectionState.CLOSED;
            observer.onIceConnectionChange(IceConnectionState.CLOSED);
        });
    }

    private String buildOffer(MediaConstraints constraints) {
        List<String[]> audioSenders = new ArrayList<>();
        List<String[]> videoSenders = new ArrayList<>();
        StringBuilder streamLabels = new StringBuilder();
        for (MediaStream stream : localStreams) {
            streamLabels.append(' ').append(stream.label());
            for (AudioTrack track : stream.audioTracks) {
                audioSenders.add(new String[] {String.valueOf(counter(track).ssrc), stream.label(), track.id()});
            }
            for (VideoTrack track : stream.videoTracks) {
                videoSenders.add(new String[] {String.valueOf(counter(track).ssrc), stream.label(), track.id()});
            }
        }
        boolean receiveAudio = "true".equals(constraints.find("OfferToReceiveAudio"));
        boolean receiveVideo = "true".equals(constraints.find("OfferToReceiveVideo"));
        boolean audio = !audioSenders.isEmpty() || receiveAudio;
        boolean video = !videoSenders.isEmpty() || receiveVideo;

        StringBuilder sdp = new StringBuilder()
            .append("v=0\r\n")
            .append("o=- ").append(Math.abs(random.nextLong())).append(" 2 IN IP4 127.0.0.1\r\n")
            .append("s=-\r\n")
            .append("t=0 0\r\n");
        if (audio || video) {
            sdp.append("a=group:BUNDLE").append(audio ? " audio" : "").append(video ? " video" : "").append("\r\n");
        }
        sdp.append("a=msid-semantic: WMS").append(streamLabels).append("\r\n");
        if (audio) {
            appendMediaSection(sdp, "audio", "111 opus/48000/2", audioSenders, receiveAudio);
        }
        if (video) {
            appendMediaSection(sdp, "video", "100 VP8/90000", videoSenders, receiveVideo);
        }
        return sdp.toString();
    }

    private void appendMediaSection(StringBuilder sdp, String kind, String rtpMap, List<String[]> senders,
                                    boolean receive) {
        String direction = !senders.isEmpty() ? (receive ? "sendrecv" : "sendonly") : (receive ? "recvonly" : "inactive");
        sdp.append("m=").append(kind).append(" 9 UDP/TLS/RTP/SAVPF ").append(rtpMap, 0, rtpMap.indexOf(' ')).append("\r\n")
            .append("c=IN IP4 0.0.0.0\r\n")
            .append("a=rtcp:9 IN IP4 0.0.0.0\r\n")
            .append("a=ice-ufrag:").append(iceUfrag).append("\r\n")
            .append("a=ice-pwd:").append(icePwd).append("\r\n")
            .append("a=fingerprint:sha-256 ").append(fingerprint).append("\r\n")
            .append("a=setup:actpass\r\n")
            .append("a=mid:").append(kind).append("\r\n")
            .append("a=").append(direction).append("\r\n")
            .append("a=rtcp-mux\r\n")
            .append("a=rtpmap:").append(rtpMap).append("\r\n");
        for (String[] sender : senders) {
            sdp.append("a=ssrc:").append(sender[0]).append(" msid:").append(sender[1]).append(' ').append(sender[2]).append("\r\n");
        }
    }

    private void gatherCandidates(String description) {
        String mid = null;
        int lineIndex = -1;
        for (String line : description.split("\r?\n")) {
            if (line.startsWith("m=")) {
                lineIndex++;
            } else if (line.startsWith("a=mid:")) {
                // With bundling the candidates of the first media section serve them all.
                mid = line.substring("a=mid:".length());
                break;
            }
        }
        observer.onIceGatheringChange(IceGatheringState.GATHERING);
        if (mid != null && config.iceTransportsType != IceTransportsType.NONE) {
            int port = 50000 + random.nextInt(10000);
            if (config.iceServers != null) {
                for (IceServer server : config.iceServers) {
                    String uri = server.uri == null ? "" : server.uri.toLowerCase(Locale.US);
                    // stun: servers yield no server-reflexive candidate here, unlike the library,
                    // so NOHOST ends with relay candidates only, and with none at all when no TURN
                    // server is configured.
                    if (uri.startsWith("turn:") || uri.startsWith("turns:")) {
                        // The relay candidate is made from the URI alone: the server is never
                        // contacted and the username and password go unused, so wrong credentials
                        // or an unreachable server still give one, where the library would get no
                        // allocation.
                        addCandidate(mid, lineIndex, "relay", 16777215L, host(server.uri), port++);
                    }
                }
            }
            if (config.iceTransportsType == IceTransportsType.ALL) {
                // The only host candidate is the loopback address, whatever interfaces the device
                // has; the library gathers one per network interface.
                addCandidate(mid, lineIndex, "host", 2130706431L, "127.0.0.1", port);
            }
        }
        observer.onIceGatheringChange(IceGatheringState.COMPLETE);
    }

    private void addCandidate(String mid, int lineIndex, String type, long priority, String address, int port) {
        String sdp = "candidate:" + Math.abs((type + address).hashCode()) + " 1 udp " + priority + " " + address
            + " " + port + " typ " + type + ("relay".equals(type) ? " raddr 0.0.0.0 rport 0" : "") + " generation 0";
        localCandidateTypes.add("relay".equals(type) ? "relay" : "local");
        observer.onIceCandidate(new IceCandidate(mid, lineIndex, sdp));
    }

    /** The host of a "turn:host:port?transport=udp" style URI. */
    private static String host(String uri) {
        String rest = uri.substring(uri.indexOf(':') + 1);
        int query = rest.indexOf('?');
        if (query >= 0) {
            rest = rest.substring(0, query);
        }
        if (rest.startsWith("[")) {
            return rest.substring(0, rest.indexOf(']') + 1);
        }
        int colon = rest.lastIndexOf(':');
        return colon >= 0 ? rest.substring(0, colon) : rest;
    }

    private void addRemoteStreams(String description) {
        Map<String, MediaStream> streams = new LinkedHashMap<>();
        boolean sessionSends = true;
        String kind = null;
        boolean sends = false;
        boolean rejected = false;
        String label = null;
        String trackId = null;
        String[] lines = description.split("\r?\n");
        for (int i = 0; i <= lines.length; i++) {
            String line = i < lines.length ? lines[i] : "m=";
            if (line.startsWith("m=")) {
                if (kind != null && sends && !rejected) {
                    String streamLabel = label != null ? label : "default";
                    MediaStream stream = streams.get(streamLabel);
                    if (stream == null) {
                        stream = new MediaStream(streamLabel);
                        streams.put(streamLabel, stream);
                    }
                    String id = trackId != null ? trackId : streamLabel + "_" + kind;
                    if (kind.equals("audio")) {
                        stream.addTrack(new AudioTrack(id, null));
                    } else if (kind.equals("video")) {
                        stream.addTrack(new VideoTrack(id, null));
                    }
                }
                String[] fields = line.substring(2).split(" ");
                kind = fields[0];
                rejected = fields.length > 1 && fields[1].equals("0");
                sends = sessionSends;
                label = null;
                trackId = null;
            } else if (line.equals("a=sendrecv") || line.equals("a=sendonly")
                    || line.equals("a=recvonly") || line.equals("a=inactive")) {
                boolean remoteSends = line.equals("a=sendrecv") || line.equals("a=sendonly");
                if (kind == null) {
                    sessionSends = remoteSends;
                } else {
                    sends = remoteSends;
                }
            } else if (kind != null && label == null && (line.startsWith("a=msid:") || line.contains(" msid:"))) {
                String[] msid = line.substring(line.indexOf("msid:") + "msid:".length()).trim().split(" ");
                label = msid[0];
                trackId = msid.length > 1 ? msid[1] : null;
            }
        }
        for (MediaStream stream : streams.values()) {
            boolean known = false;
            for (MediaStream remote : remoteStreams) {
                known |= remote.label().equals(stream.label());
            }
            if (!known) {
                remoteStreams.add(stream);
                observer.onAddStream(stream);
            }
        }
    }

    private void connect() {
        if (iceConnectionState != IceConnectionState.NEW) {
            return;
        }
        setIceConnectionState(IceConnectionState.CHECKING);
        // The only test is whether a local candidate exists: remote candidates and connectivity
        // checks play no part, so, unlike the library, CONNECTED and COMPLETED follow CHECKING at
        // once with nothing reaching the remote peer.
        if (localCandidateTypes.isEmpty()) {
            setIceConnectionState(IceConnectionState.FAILED);
            return;
        }
        for (MediaStream stream : localStreams) {
            for (AudioTrack track : stream.audioTracks) {
                if (track.source != null) {
                    track.source.start();
                }
            }
        }
        lastStatsNanos = System.nanoTime();
        setIceConnectionState(IceConnectionState.CONNECTED);
        setIceConnectionState(IceConnectionState.COMPLETED);
    }

    private void setIceConnectionState(IceConnectionState state) {
        iceConnectionState = state;
        observer.onIceConnectionChange(state);
    }

    private StatsReport[] buildStats(MediaStreamTrack selector) {
        boolean connected = iceConnectionState == IceConnectionState.CONNECTED
            || iceConnectionState == IceConnectionState.COMPLETED;
        long now = System.nanoTime();
        double seconds = connected ? (now - lastStatsNanos) / 1e9 : 0;
        lastStatsNanos = now;
        double timestamp = System.currentTimeMillis();
        String rtt = String.valueOf(rttMs);
        List<StatsReport> reports = new ArrayList<>();
        long sendBitrate = 0;

        for (MediaStream stream : localStreams) {
            for (AudioTrack track : stream.audioTracks) {
                // The microphone is read even while muted, so a later level is not an old one.
                int level = track.source != null ? track.source.readLevel() : 0;
                boolean sending = connected && track.enabled();
                TrackCounter counter = counter(track);
                if (sending) {
                    count(counter, seconds, AUDIO_BITRATE, AUDIO_PACKETS_PER_SECOND);
                    sendBitrate += AUDIO_BITRATE;
                }
                if (selector == null || selector == track) {
                    reports.add(report("ssrc_" + counter.ssrc + "_send", "ssrc", timestamp,
                        "ssrc", String.valueOf(counter.ssrc), "googTrackId", track.id(), "googCodecName", "opus",
                        "bytesSent", String.valueOf((long) counter.bytes),
                        "packetsSent", String.valueOf((long) counter.packets), "packetsLost", "0",
                        "googRtt", rtt, "audioInputLevel", String.valueOf(sending ? level : 0)));
                }
            }
            for (VideoTrack track : stream.videoTracks) {
                long pixelRate = track.source != null && track.source.capturer instanceof CameraCapturer
                    ? ((CameraCapturer) track.source.capturer).pixelRate() : 0;
                long bitrate = connected && track.enabled() ? (long) (pixelRate * VIDEO_BITS_PER_PIXEL) : 0;
                TrackCounter counter = counter(track);
                if (bitrate > 0) {
                    count(counter, seconds, bitrate, bitrate / (VIDEO_PACKET_BYTES * 8.0));
                    sendBitrate += bitrate;
                }
                if (selector == null || selector == track) {
                    reports.add(report("ssrc_" + counter.ssrc + "_send", "ssrc", timestamp,
                        "ssrc", String.valueOf(counter.ssrc), "googTrackId", track.id(), "googCodecName", "VP8",
                        "bytesSent", String.valueOf((long) counter.bytes),
                        "packetsSent", String.valueOf((long) counter.packets), "packetsLost", "0",
                        "googRtt", rtt));
                }
            }
        }
        for (MediaStream stream : remoteStreams) {
            for (AudioTrack track : stream.audioTracks) {
                if (selector == null || selector == track) {
                    // No media reaches this stand-in, so nothing is received or played out.
                    reports.add(report("ssrc_" + counter(track).ssrc + "_recv", "ssrc", timestamp,
                        "googTrackId", track.id(), "googCodecName", "opus", "bytesReceived", "0",
                        "packetsReceived", "0", "audioOutputLevel", "0"));
                }
            }
            for (VideoTrack track : stream.videoTracks) {
                if (selector == null || selector == track) {
                    reports.add(report("ssrc_" + counter(track).ssrc + "_recv", "ssrc", timestamp,
                        "googTrackId", track.id(), "googCodecName", "VP8", "bytesReceived", "0",
                        "packetsReceived", "0"));
                }
            }
        }
        if (connected) {
            reports.add(report("Conn-audio-1-0", "googCandidatePair", timestamp,
                "googActiveConnection", "true", "googTransportType", "udp",
                "googLocalCandidateType", localCandidateTypes.get(0), "googRtt", rtt));
        }
        Long cap = remoteBandwidthCap();
        reports.add(report("bweforvideo", "VideoBwe", timestamp,
            "googAvailableSendBandwidth", String.valueOf(cap != null ? cap : sendBitrate),
            "googAvailableReceiveBandwidth", "0"));
        return reports.toArray(new StatsReport[0]);
    }

    /** Total of the remote description's b=AS lines in bits per second, or null if it has none. */
    private Long remoteBandwidthCap() {
        if (remoteDescription == null) {
            return null;
        }
        Long total = null;
        for (String line : remoteDescription.description.split("\r?\n")) {
            if (line.startsWith("b=AS:")) {
                try {
                    total = (total == null ? 0 : total) + Long.parseLong(line.substring(5).trim()) * 1000;
                } catch (NumberFormatException e) {
                    Logging.e("PeerConnection", "Bad bandwidth line: " + line);
                }
            }
        }
        return total;
    }

    private static void count(TrackCounter counter, double seconds, long bitrate, double packetsPerSecond) {
        counter.bytes += seconds * bitrate / 8;
        counter.packets += seconds * packetsPerSecond;
    }

    private TrackCounter counter(MediaStreamTrack track) {
        synchronized (counters) {
            TrackCounter counter = counters.get(track);
            if (counter == null) {
                counter = new TrackCounter(random.nextInt(Integer.MAX_VALUE));
                counters.put(track, counter);
            }
            return counter;
        }
    }

    private static StatsReport report(String id, String type, double timestamp, String... namesAndValues) {
        StatsReport.Value[] values = new StatsReport.Value[namesAndValues.length / 2];
        for (int i = 0; i < values.length; i++) {
            values[i] = new StatsReport.Value(namesAndValues[2 * i], namesAndValues[2 * i + 1]);
        }
        return new StatsReport(id, type, timestamp, values);
    }

    private String randomToken(int length) {
        String chars = "abcdefghijklmnopqrstuvwxyzABCDEFGHIJKLMNOPQRSTUVWXYZ0123456789+/";
        StringBuilder token = new StringBuilder();
        for (int i = 0; i < length; i++) {
            token.append(chars.charAt(random.nextInt(chars.length())));
        }
        return token.toString();
    }

    private String randomFingerprint() {
        StringBuilder fingerprint = new StringBuilder();
        for (int i = 0; i < 32; i++) {
            fingerprint.append(i == 0 ? "" : ":").append(String.format(Locale.US, "%02X", random.nextInt(256)));
        }
        return fingerprint.toString();
    }
}
