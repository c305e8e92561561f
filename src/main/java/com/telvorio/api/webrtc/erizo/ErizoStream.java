package com.telvorio.api.webrtc.erizo;

import com.telvorio.api.logging.Log;
import com.telvorio.api.webrtc.socketio.Socket;

import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedList;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.webrtc.AudioSource;
import org.webrtc.AudioTrack;
import org.webrtc.Camera1Enumerator;
import org.webrtc.Camera2Enumerator;
import org.webrtc.CameraEnumerator;
import org.webrtc.CameraVideoCapturer;
import org.webrtc.DataChannel;
import org.webrtc.IceCandidate;
import org.webrtc.Logging;
import org.webrtc.MediaConstraints;
import org.webrtc.MediaStream;
import org.webrtc.PeerConnection;
import org.webrtc.PeerConnectionFactory;
import org.webrtc.SdpObserver;
import org.webrtc.SessionDescription;
import org.webrtc.StatsObserver;
import org.webrtc.StatsReport;
import org.webrtc.VideoCapturer;
import org.webrtc.VideoSource;
import org.webrtc.VideoTrack;

/**
 * Handles creating, publishing and subscribing local and remote streams, and collects
 * connection stats between the local and remote peers.
 */
@SuppressWarnings( { "WeakerAccess", "unused" } )
public class ErizoStream implements PeerConnection.Observer, SdpObserver, CameraVideoCapturer.CameraEventsHandler, StatsObserver {
	
	public static final String TAG = ErizoStream.class.getSimpleName();
	
	/**
	 * Audio level to use for normalizing the input audio level for local streams
	 */
	private static final float HIGH_INPUT_AUDIO_LEVEL = 8000.f;
	
	/**
	 * Audio level to use for normalizing the output audio level for remote streams
	 */
	private static final float HIGH_OUTPUT_AUDIO_LEVEL = 20000.f;
	
	private static final String SUBSCRIBE = "subscribe";
	private static final String PUBLISH = "publish";
	private static final String UNSUBSCRIBE = "unsubscribe";
	private static final String UNPUBLISH = "unpublish";
	
	private VideoCapturer videoCapturer;
	
	private boolean local;
	private MediaStream mediaStream;
	private int signalStrength;
	private boolean audioMuted = false;
	private ErizoClient erizoClient;
	private PeerConnection peerConnection;
	private List<PeerConnection.IceServer> iceServers;
	private MediaConstraints constraints;
	private JSONObject args;
	/**
	 * Ice candidates gathered while waiting for the remote SDP response.  Once the remote SDP is set,
	 * they are sent together and removed from the list, and later candidates are sent right away.
	 */
	private List<JSONObject> iceCandidates;
	private boolean remoteSdpSet;
	private boolean iceConnectionComplete;
	private ErizoStreamListener listener;
	private Stats stats;
	private String currentEventName;
	private String streamId;
	private boolean isCandidate;
	private String userFullName;
	private boolean useVideo;
	private boolean useAudio;
	private Timer statsTimer;
	private AudioListener audioListener;

	/**
	 * Instantiates the {@link PeerConnection.Observer} and {@link SdpObserver} for the stream.
	 *
	 * The iceServers and constraints should be pulled from the {@link ErizoClient}.
	 *
	 * @param erizoClient client wrapper
	 * @param iceServers Ice servers used for peer connection
	 * @param constraints Media constraints for the peer connection
	 * @param args arguments from the stream event
	 * @param local if the stream is a local stream
	 */
	public ErizoStream( final ErizoClient erizoClient, final List<PeerConnection.IceServer> iceServers, final MediaConstraints constraints, JSONObject args, final boolean local ) {
		this.erizoClient = erizoClient;
		this.iceServers = iceServers;
		this.constraints = constraints;
		this.args = args;
		this.local = local;
		stats = new Stats();

		streamId = args.optString( "id" );
		final JSONObject attributes = args.optJSONObject( "attributes" );
		if ( attributes != null ) {
			isCandidate = attributes.optBoolean( "isCandidate" );
			userFullName = attributes.optString( "userFullName" );
			audioMuted = attributes.optBoolean( "audioMuted" );
		}
		useVideo = args.optBoolean( "video" );
		useAudio = args.optBoolean( "audio" );
		currentEventName = null;
		// Candidates are added from WebRTC callbacks while the socket callback copies and removes
		// them, so the list is synchronized.
		iceCandidates = Collections.synchronizedList( new LinkedList<JSONObject>() );
		remoteSdpSet = false;

		if ( local ) {
			final PeerConnectionFactory peerConnectionFactory = ErizoClient.getPeerConnectionFactory();
			mediaStream = peerConnectionFactory.createLocalMediaStream( "ARDAMS" );

			if ( useVideo ) {
				videoCapturer = getNewVideoCapturer();
				if ( videoCapturer != null ) {
					final VideoSource videoSource = peerConnectionFactory.createVideoSource( videoCapturer );
					// Capture starts at 640x480, 30 fps; onResume restarts it with the same
					// format.
					videoCapturer.startCapture( 640, 480, 30 );

					final VideoTrack videoTrack = peerConnectionFactory.createVideoTrack( "local_video", videoSource );
					videoTrack.setEnabled( true );
					mediaStream.addTrack( videoTrack );
				}
			}

			// An audio track is added to every local stream whether or not useAudio is set.
			// useAudio only goes into the publish message. The track starts disabled if the
			// attributes say audioMuted.
			final AudioSource audioSource = peerConnectionFactory.createAudioSource( new MediaConstraints() );
			final AudioTrack localAudioTrack = peerConnectionFactory.createAudioTrack( "local_audio", audioSource );
			localAudioTrack.setEnabled( !audioMuted );
			mediaStream.addTrack( localAudioTrack );
		}
	}
	
	private VideoCapturer getNewVideoCapturer() {
		final CameraEnumerator enumerator;
		if ( Camera2Enumerator.isSupported() ) {
			enumerator = new Camera2Enumerator( ErizoClient.getApplicationContext() );
		} else {
			// The argument makes frames be captured to a texture.
			enumerator = new Camera1Enumerator( true );
		}
		final String[] deviceNames = enumerator.getDeviceNames();
		
		// Try to find front facing camera
		Logging.d( TAG, "Looking for front facing cameras." );
		for ( String deviceName : deviceNames ) {
			if ( enumerator.isFrontFacing( deviceName ) ) {
				Logging.d( TAG, "Creating front facing camera capturer: " + deviceName );
				// The first front-facing camera found wins. There is no fallback to other cameras,
				// and null means no video track is added.
				return enumerator.createCapturer( deviceName, null );
			}
		}
		
		Logging.e( TAG, "!!!No front facing cameras found!!! (Probably a permissions error)" );
		return null;
	}

	/**
	 * Sets ice servers and constraints for {@link #createInitialOffer()}.  This is called by {@link ErizoClient}
	 * if the ice servers or constraints update, and may also be called manually.
	 *
	 * @param iceServers iceServers to use when creating the offer
	 * @param constraints constraints to use when creating the offer
	 */
	void setIceServers( final List<PeerConnection.IceServer> iceServers, final MediaConstraints constraints ) {
		this.iceServers = iceServers;
		this.constraints = constraints;
	}

	/**
	 * Gets the streams media streams.  This may be {@code null} if the remote stream
	 * has not been added yet (see {@link ErizoStream.ErizoStreamListener#onMediaStreamAdded(ErizoStream, MediaStream)}) or has been removed.
	 *
	 * @return the streams media stream.
	 */
	public MediaStream getMediaStream() {
		return mediaStream;
	}

	/**
	 * ID of the stream this object manages
	 *
	 * @return the streams id
	 */
	String getStreamId() {
		return streamId;
	}
	
	/**
	 * Estimated signal strength of the stream on a scale of [0,100]
	 *
	 * @return the signal strength, on a scale of [0,100]
	 */
	public int getSignalStrength() {
		return signalStrength;
	}
	
	/**
	 * Estimated audio level for the stream on a scale of [0,1]
	 *
	 * @return the stream audio level on a scale of [0,1]
	 */
	public float getAudioLevel() {
		final float audioPercent;
		if ( local ) {
			// The stats level is divided by a fixed reference and clamped. For example, input 4000
			// / 8000 = 0.5, and output 30000 / 20000 clamps to 1.
			audioPercent = Math.min( 1, Math.max( 0, stats.audioInputLevel / HIGH_INPUT_AUDIO_LEVEL ) );
		} else {
			audioPercent = Math.min( 1, Math.max( 0, stats.audioOutputLevel / HIGH_OUTPUT_AUDIO_LEVEL ) );
		}
		return audioPercent;
	}

	/**
	 * {@link Stats} object for the stream this is managing.  It is updated from the
	 * periodic WebRTC stats reports.
	 *
	 * @return stats for the stream this is managing
	 */
	public Stats getStats() {
		return stats;
	}
	
	/**
	 * Returns true if this is a locally generated stream, false otherwise
	 * This means if the actually {@link MediaStream} is from the remote stream or
	 * the local camera.
	 *
	 * @return if the stream is local or remote
	 */
	public boolean isLocal() {
		return local;
	}
	
	/**
	 * Returns if the user is still a candidate or not
	 *
	 * @return if the user is still a candidate or not
	 */
	public boolean isCandidate() {
		return isCandidate;
	}
	
	/**
	 * Returns the user's full name
	 *
	 * @return the user's full name
	 */
	public String getUserFullName() {
		return userFullName;
	}
	
	/**
	 * If this is a local stream, this will toggle the user's local microphone, as well
	 * as notify the server and all listeners.
	 */
	public void toggleAudioMute() {
		audioMuted = !audioMuted;
		// Requires a media stream whose first audio track is the microphone, as the constructor
		// builds for local streams. A remote stream's mediaStream is null until onAddStream.
		final AudioTrack audioTrack = mediaStream.audioTracks.get( 0 );
		audioTrack.setEnabled( !audioMuted );
		// The server and listeners learn the new state only after the track has been toggled.
		erizoClient.sendLocalMuteStatus( audioMuted );
		notifyAudioMuted( audioMuted );
	}
	
	/**
	 * Returns {@code true} if audio is muted for this stream
	 *
	 * @return {@code true} if audio is muted
	 */
	public boolean isMuted() {
		return audioMuted;
	}
	
	private void createInitialOffer() {
		final PeerConnection.RTCConfiguration rtcConfig = new PeerConnection.RTCConfiguration( iceServers );
		// RELAY restricts ICE to TURN-relayed candidates. MAXBUNDLE and REQUIRE put all media and
		// RTCP on one transport.
		rtcConfig.iceTransportsType = PeerConnection.IceTransportsType.RELAY;
		rtcConfig.bundlePolicy = PeerConnection.BundlePolicy.MAXBUNDLE;
		rtcConfig.rtcpMuxPolicy = PeerConnection.RtcpMuxPolicy.REQUIRE;

		peerConnection = ErizoClient.getPeerConnectionFactory().createPeerConnection( rtcConfig, constraints, this );

		// A remote stream has no media stream before subscribing, so its offer carries no local
		// tracks.
		if ( mediaStream != null ) {
			peerConnection.addStream( mediaStream );
		}
		final MediaConstraints offerConstraints = new MediaConstraints();
		// A subscribe offer asks to receive only the media the stream's args announce. A publish
		// offer only sends, so it asks to receive nothing.
		if ( SUBSCRIBE.equals( currentEventName ) ) {
			offerConstraints.mandatory.add( new MediaConstraints.KeyValuePair( "OfferToReceiveVideo", Boolean.valueOf( args.optBoolean( "video" ) ).toString() ) );
			offerConstraints.mandatory.add( new MediaConstraints.KeyValuePair( "OfferToReceiveAudio", Boolean.valueOf( args.optBoolean( "audio" ) ).toString() ) );
		} else {
			offerConstraints.mandatory.add( new MediaConstraints.KeyValuePair( "OfferToReceiveVideo", "false" ) );
			offerConstraints.mandatory.add( new MediaConstraints.KeyValuePair( "OfferToReceiveAudio", "false" ) );
		}
		peerConnection.createOffer( this, offerConstraints );
	}
	
	/**
	 * Publishes the stream
	 */
	public void publish() {
		// Only a local stream has media to send.
		if ( !local ) {
			Log.e( TAG, "Trying to publish remote stream" );
			return;
		}
		if ( currentEventName != null ) {
			Log.e( TAG, "Current event already in progress: " + currentEventName );
			return;
		}
		currentEventName = PUBLISH;
		createInitialOffer();
	}
	
	/**
	 * Unpublishes the stream
	 */
	public void unpublish() {
		if ( !local ) {
			Log.e( TAG, "Trying to publish remote stream" );
			return;
		}
		// Unlike publish(), this only logs. It then replaces the pending event and disconnects
		// anyway.
		if ( currentEventName != null ) {
			Log.e( TAG, "Current event already in progress: " + currentEventName );
		}
		currentEventName = UNPUBLISH;
		disconnect();
	}
	
	// The peer connection is torn down first, then listeners are told on the main thread.
	void publishFailed() {
		closeAndResetPeerConnection();
		notifyPublishFailed();
	}
	
	/**
	 * Subscribes to the stream
	 */
	public void subscribe() {
		if ( currentEventName != null ) {
			Log.e( TAG, "Current event already in progress: " + currentEventName );
			return;
		}
		currentEventName = SUBSCRIBE;
		createInitialOffer();
	}
	
	/**
	 * Unsubscribes to the stream
	 */
	public void unsubscribe() {
		// Only logs, like unpublish(): the pending event is replaced and the stream disconnects
		// anyway.
		if ( currentEventName != null ) {
			Log.e( TAG, "Current event already in progress: " + currentEventName );
		}
		currentEventName = UNSUBSCRIBE;
		disconnect();
	}
	
	/**
	 * Should be called from the applications {@link Activity#onResume()}
	 */
	public void onResume() {
		if ( useVideo ) {
			if ( videoCapturer != null ) {
				videoCapturer.startCapture( 640, 480, 30 );
			}
			// The media stream may be gone or hold no video track.
			if ( mediaStream != null && !mediaStream.videoTracks.isEmpty() ) {
				final VideoTrack videoTrack = mediaStream.videoTracks.get( 0 );
				videoTrack.setEnabled( true );
			}
		}
	}
	
	/**
	 * Should be called from the applications {@link Activity#onPause()}
	 */
	public void onPause() {
		// Capture stops whenever a capturer exists. The track is disabled only when the stream
		// uses video.
		if ( videoCapturer != null ) {
			try {
				videoCapturer.stopCapture();
			} catch ( InterruptedException e ) {
				Log.i( TAG, "Interrupted while stopping capture" );
			}
		}
		if ( useVideo && mediaStream != null && !mediaStream.videoTracks.isEmpty() ) {
			final VideoTrack videoTrack = mediaStream.videoTracks.get( 0 );
			videoTrack.setEnabled( false );
		}
	}
	
	void subscribeFailed() {
		closeAndResetPeerConnection();
		notifySubscribeFailed();
	}
	
	void closeAndResetPeerConnection() {
		// The timer is cancelled before the connection closes, so no later tick calls getStats on
		// it. Clearing currentEventName at the end lets publish or subscribe start again.
		if ( statsTimer != null ) {
			statsTimer.cancel();
			statsTimer = null;
		}
		if ( peerConnection != null ) {
			peerConnection.close();
		}
		peerConnection = null;
		if ( videoCapturer != null ) {
			try {
				videoCapturer.stopCapture();
			} catch ( InterruptedException e ) {
				Log.e( TAG, "Interrupted while stopping video capture", e );
			}
			videoCapturer.dispose();
			videoCapturer = null;
		}
		// This applies to local streams too: the media stream and capturer are dropped and not
		// rebuilt here.
		mediaStream = null;
		currentEventName = null;
		iceConnectionComplete = false;
		
		// Reset audioMuted so when the stream is recreated, it's not muted
		audioMuted = false;
		remoteSdpSet = false;
	}
	
	private void disconnect() {
		// Teardown waits for the server's reply. Until the callback runs, the connection stays up
		// and currentEventName stays set, which blocks publish and subscribe.
		erizoClient.sendEvent( currentEventName, streamId, new Socket.SocketCallback() {
			@Override
			public void callback( final String response ) {
				closeAndResetPeerConnection();
			}
		} );
	}

	/**
	 * Called by {@link #onComplete(StatsReport[])} to set the new signal strength, and to notify any listeners
	 * if the signal strength updates
	 *
	 * @param signalStrength the updated signal strength
	 */
	void setSignalStrength( final int signalStrength ) {
		// Listeners hear only about changes, not about every 200 ms poll.
		if ( signalStrength != this.signalStrength ) {
			this.signalStrength = signalStrength;
			notifySignalStrengthChanged( signalStrength );
		}
	}
	
	/**
	 * Updates the mute status from a signal message.
	 *
	 * @param audioMuted if the stream is muted or not
	 */
	void updateMuteStatus( final boolean audioMuted ) {
		// Only the flag changes and listeners are told; no track is enabled or disabled.
		this.audioMuted = audioMuted;
		
		notifyAudioMuted( audioMuted );
	}
	
	/**
	 * Set listener which will be called on the apps main thread with status updates for this stream
	 *
	 * @param listener the listener for this stream
	 */
	public void setListener( final ErizoStreamListener listener ) {
		this.listener = listener;
	}
	
	private void notifyAddStream( final MediaStream mediaStream ) {
		erizoClient.getMainThreadHandler().post( new Runnable() {
			@Override
			public void run() {
				if ( listener != null ) {
					listener.onMediaStreamAdded( ErizoStream.this, mediaStream );
				}
			}
		} );
	}
	
	private void notifyRemoveStream( final MediaStream mediaStream ) {
		erizoClient.getMainThreadHandler().post( new Runnable() {
			@Override
			public void run() {
				if ( listener != null ) {
					listener.onMediaStreamRemoved( ErizoStream.this, mediaStream );
				}
			}
		} );
	}
	
	private void notifySignalStrengthChanged( final int signalStrength ) {
		erizoClient.getMainThreadHandler().post( new Runnable() {
			@Override
			public void run() {
				if ( listener != null ) {
					listener.onSignalStrengthChanged( ErizoStream.this, signalStrength );
				}
			}
		} );
	}
	
	private void notifyAudioMuted( final boolean muted ) {
		erizoClient.getMainThreadHandler().post( new Runnable() {
			@Override
			public void run() {
				if ( listener != null ) {
					listener.onAudioMuted( ErizoStream.this, muted );
				}
			}
		} );
	}

	private void notifyPublishFailed() {
		erizoClient.getMainThreadHandler().post( new Runnable() {
			@Override
			public void run() {
				if ( listener != null ) {
					listener.onPublishFailed( ErizoStream.this );
				}
			}
		} );
	}

	private void notifySubscribeFailed() {
		erizoClient.getMainThreadHandler().post( new Runnable() {
			@Override
			public void run() {
				if ( listener != null ) {
					listener.onSubscribeFailed( ErizoStream.this );
				}
			}
		} );
	}

	/**
	 * Set listener which will be called on the apps main thread with audio level updates for this stream
	 *
	 * @param audioListener the listener for this stream
	 */
	public void setAudioListener( final AudioListener audioListener ) {
		this.audioListener = audioListener;
	}

	private void notifyAudioLevels( final int audioLevel ) {
		if ( audioListener == null ) {
			return;
		}
		final float audioPercent;
		if ( local ) {
			// The percentage is computed before posting, so the runnable delivers this report's
			// level even if stats change before it runs.
			audioPercent = Math.min( 1, Math.max( 0, audioLevel / HIGH_INPUT_AUDIO_LEVEL ) );
		} else {
			audioPercent = Math.min( 1, Math.max( 0, audioLevel / HIGH_OUTPUT_AUDIO_LEVEL ) );
		}
		erizoClient.getMainThreadHandler().post( new Runnable() {
			@Override
			public void run() {
				if ( audioListener != null ) {
					audioListener.onAudioUpdated( ErizoStream.this, audioPercent );
				}
			}
		} );
	}

	@Override
	public void onSignalingChange( final PeerConnection.SignalingState signalingState ) {
		Log.v( TAG, "onSignalingChange(): " + signalingState );
	}

	@Override
	public void onIceConnectionChange( final PeerConnection.IceConnectionState iceConnectionState ) {
		Log.d( TAG, "onIceConnectionChange(): " + iceConnectionState );
		// CONNECTED ends the event in progress, which lets another publish or subscribe start. It
		// also polls stats every 200 ms on a daemon timer thread, which does not keep the process
		// alive.
		switch ( iceConnectionState ) {
			case CONNECTED:
				currentEventName = null;
				if ( statsTimer != null ) {
					statsTimer.cancel();
				}
				statsTimer = new Timer( "WebRTC stats timer", true );
				statsTimer.scheduleAtFixedRate( new TimerTask() {
					@Override
					public void run() {
						// closeAndResetPeerConnection can null peerConnection while a tick is
						// pending.
						if ( peerConnection != null ) {
							peerConnection.getStats( ErizoStream.this, null );
						}
					}
				}, 200, 200 );
				break;
			case DISCONNECTED:
				// A DISCONNECTED that arrives before COMPLETED is ignored and the connection is
				// kept. Only after COMPLETED does it tear the connection down.
				if ( iceConnectionComplete ) {
					closeAndResetPeerConnection();
				}
				break;
			case COMPLETED:
				iceConnectionComplete = true;
				break;
			case CLOSED:
				// Removal is reported with a null stream here, so listeners must accept null.
				notifyRemoveStream( null );
				break;
			default:
				break;
		}
	}

	@Override
	public void onIceConnectionReceivingChange( final boolean receiving ) {
		Log.v( TAG, "onIceConnectionReceivingChange(): " + receiving );
	}

	@Override
	public void onIceGatheringChange( final PeerConnection.IceGatheringState iceGatheringState ) {
		Log.v( TAG, "onIceGatheringChange(): " + iceGatheringState );
	}

	/**
	 * Sends the candidate to the server, or queues it until the remote SDP has been set.
	 *
	 * @param iceCandidate iceCandidate
	 */
	@Override
	public void onIceCandidate( final IceCandidate iceCandidate ) {
		Log.d( TAG, "onIceCandidate(): " + iceCandidate );
		
		// Skip video candidates
		if ( iceCandidate.sdpMid.equals( "video" ) ) {
			return;
		}
		
		// Skip candidates for component 2 (RTCP)
		final String[] ifaceCandidate = iceCandidate.sdp.split( " " );
		// A candidate line reads "candidate:<foundation> <component> ...", so token 1 is the
		// component id. The length check keeps short lines from being indexed. Because rtcp-mux is
		// required, RTCP shares the RTP transport.
		if ( ifaceCandidate.length > 2 && ifaceCandidate[1].equals( "2" ) ) {
			return;
		}
		
		final JSONObject iceCandidateJson;
		try {
			iceCandidateJson = new JSONObject();
			iceCandidateJson.put( "sdpMLineIndex", iceCandidate.sdpMLineIndex );
			iceCandidateJson.put( "sdpMid", iceCandidate.sdpMid );
			// The "a=" prefix turns the bare candidate text into a full SDP attribute line.
			iceCandidateJson.put( "candidate", "a=" + iceCandidate.sdp );
		} catch ( JSONException e ) {
			Log.e( TAG, "Error formatting ice candidate to JSON", e );
			return;
		}
		
		// The publish/subscribe callback sets remoteSdpSet before it drains the queue. A candidate
		// arriving while the queue is being sent therefore goes out directly instead of staying in
		// the list.
		if ( remoteSdpSet ) {
			sendIceCandidate( iceCandidateJson );
		} else {
			// Add the ice candidate json to be sent later
			iceCandidates.add( iceCandidateJson );
		}
	}

	@Override
	public void onIceCandidatesRemoved( final IceCandidate[] iceCandidates ) {
		Log.v( TAG, "onIceCandidatesRemoved(): " + Arrays.toString( iceCandidates ) );
	}

	@Override
	public void onAddStream( final MediaStream mediaStream ) {
		Log.d( TAG, "onAddStream(): " + mediaStream );
		if ( !local ) {
			// Only remote streams adopt the media stream from the peer connection; a local stream
			// keeps its own.
			this.mediaStream = mediaStream;
			notifyAddStream( mediaStream );
		}
	}

	@Override
	public void onRemoveStream( final MediaStream mediaStream ) {
		Log.d( TAG, "onRemoveStream(): " + mediaStream );
		// Cleared for local and remote streams alike.
		this.mediaStream = null;
		
		notifyRemoveStream( mediaStream );
	}

	@Override
	public void onDataChannel( final DataChannel dataChannel ) {
		Log.v( TAG, "onDataChannel(): " + dataChannel );
	}

	@Override
	public void onRenegotiationNeeded() {
		Log.v( TAG, "onRenegotiationNeeded()" );
	}

	/**
	 * Called when the peerConnection has built an sdp offer.  The offer is set as the
	 * local SessionDescription of the PeerConnection, and is then sent to the server.
	 *
	 * @param sessionDescription sessionDescription
	 */
	@Override
	public void onCreateSuccess( final SessionDescription sessionDescription ) {
		Log.d( TAG, "ErizoStream session description created: " + sessionDescription );

		peerConnection.setLocalDescription( this, sessionDescription );
		
		final JSONObject jsonObject = new JSONObject();
		final String eventName;
		// currentEventName must be set here, as publish() and subscribe() do before createOffer. A
		// switch on a null String throws NullPointerException. UNPUBLISH and UNSUBSCRIBE fall to
		// default, and nothing is sent.
		switch ( currentEventName ) {
			case SUBSCRIBE:
				eventName = "subscribe_v2";
				try {
					jsonObject.put( "offer", sessionDescription.description );
					jsonObject.put( "streamId", streamId );
				} catch ( JSONException e ) {
					Log.e( TAG, "Error setting session description in JSON", e );
				}
				break;
			case PUBLISH:
				eventName = "publish_v2";
				try {
					jsonObject.put( "offer", sessionDescription.description );
					jsonObject.put( "video", useVideo );
					jsonObject.put( "audio", useAudio );

					final JSONObject attributes = new JSONObject();
					attributes.put( "isCandidate", isCandidate() );
					attributes.put( "userFullName", userFullName );
					attributes.put( "audioMuted", audioMuted );
					attributes.put( "videoMuted", false );

					jsonObject.put( "attributes", attributes );
				} catch ( JSONException e ) {
					Log.e( TAG, "Error setting session description in JSON", e );
				}
				break;
			default:
				Log.e( TAG, "Invalid current event name" );
				return;
		}

		erizoClient.sendEvent( eventName, jsonObject, new Socket.SocketCallback() {
			@Override
			public void callback( final String response ) {
				Log.d( TAG, "publish/subscribe callback: " + response );
				final JSONArray responseArray;
				try {
					responseArray = new JSONArray( response );
				} catch ( JSONException e ) {
					Log.e( TAG, "Error parsing publish/subscribe data", e );
					return;
				}
				// The response is a JSON array. Element 0 equal to "error" marks failure;
				// otherwise element 1 may hold streamId and the answer sdp. Without sdp, no remote
				// description is set and candidates stay queued.
				if ( responseArray.optString( 0 ).equals( "error" ) ) {
					Log.e( TAG, "Error in publish/subscribe attempt" );
					return;
				}
				final JSONObject argsArray = responseArray.optJSONObject( 1 );
				if ( argsArray != null && argsArray.has( "streamId" ) ) {
					// streamId is replaced before the queued candidates are sent, so they carry
					// the id the server returned.
					streamId = argsArray.optString( "streamId" );
				}
				if ( argsArray != null && argsArray.has( "sdp" ) ) {
					final String sdp = argsArray.optString( "sdp" );
					final SessionDescription sessionDescription = new SessionDescription( SessionDescription.Type.ANSWER, sdp );
					peerConnection.setRemoteDescription( ErizoStream.this, sessionDescription );
					// From here on, new candidates go out one by one through sendIceCandidate. The
					// ones already queued are sent together below.
					remoteSdpSet = true;

					// Send any potential ice candidates from the time the sdp was being returned from the server
					// This make a copy of the iceCandidates list, then removes all the ones that have been
					// sent, and should not remove any ones added mid execution.
					final List<JSONObject> candidates = new LinkedList<>();
					candidates.addAll( iceCandidates );
					sendIceCandidates( candidates );
					iceCandidates.removeAll( candidates );
				}
			}
		} );
	}

	private void sendIceCandidates( final List<JSONObject> jsonObjects ) {
		try {
			// Send all the candidates for the stream
			final JSONObject message = new JSONObject();
			message.put( "streamId", streamId );
			final JSONObject signalingMessage = new JSONObject();
			signalingMessage.put( "type", "candidates" );
			final JSONArray candidates = new JSONArray();
			for ( final JSONObject object : jsonObjects ) {
				candidates.put( object );
			}
			signalingMessage.put( "candidates", candidates );
			message.put( "msg", signalingMessage );
			final JSONArray message2 = new JSONArray();
			// The payload is [ {streamId, msg}, null ], the same shape sendIceCandidate uses, but
			// with type "candidates" and an array.
			message2.put( message );
			message2.put( JSONObject.NULL );
			erizoClient.sendEvent( "signaling_message", message2, null );
		} catch ( JSONException e ) {
			Log.e( TAG, "Error composing JSON to send ice candidates", e );
		}
	}

	private void sendIceCandidate( final JSONObject jsonObject ) {
		try {
			final JSONObject message = new JSONObject();
			message.put( "streamId", streamId );
			final JSONObject signalingMessage = new JSONObject();
			signalingMessage.put( "type", "candidate" );
			signalingMessage.put( "candidate", jsonObject );
			message.put( "msg", signalingMessage );
			final JSONArray message2 = new JSONArray();
			message2.put( message );
			message2.put( JSONObject.NULL );
			erizoClient.sendEvent( "signaling_message", message2, null );
		} catch ( JSONException e ) {
			Log.e( TAG, "Error composing JSON to send ice candidates", e );
		}
	}

	@Override
	public void onSetSuccess() {
		Log.v( TAG, "onSetSuccess()" );
	}

	@Override
	public void onCreateFailure( final String s ) {
		Log.e( TAG, "onCreateFailure(): " + s );
	}

	@Override
	public void onSetFailure( final String s ) {
		Log.v( TAG, "onSetFailure(): " + s );
	}

	@Override
	public void onCameraError( final String s ) {
		Log.e( TAG, "Camera error: " + s );
	}

	@Override
	public void onCameraFreezed( final String s ) {
		Log.e( TAG, "Camera froze: " + s );
	}

	@Override
	public void onCameraOpening( final int i ) {
		if ( Log.isV ) {
			Log.v( TAG, "Camera opening: " + i );
		}
	}

	@Override
	public void onFirstFrameAvailable() {
		if ( Log.isV ) {
			Log.v( TAG, "Camera's first frame available" );
		}
	}

	@Override
	public void onCameraClosed() {
		if ( Log.isV ) {
			Log.v( TAG, "Camera closed" );
		}
	}

	@Override
	public void onComplete( final StatsReport[] statsReports ) {
		// Reset estimate bandwidth... in case the estimate bw reports are not included with
		// the current set of statsReports
		stats.availableReceiveBandwidth = 30000;
		// With no VideoBwe report, the 30000 bps fallback scores 30000 / 300000 * 100 = 10 on the
		// bandwidth side, which caps signal strength at 10.
		stats.availableSendBandwidth = 30000;
		for ( StatsReport report : statsReports ) {
			switch ( report.type ) {
				case "ssrc": // Reports RTT, NACK, PLI, and Audio levels
					boolean isVideo = false;
					int packetsSent = 0;
					int packetsLost = 0;
					for ( StatsReport.Value value : report.values ) {
						switch ( value.name ) {
							case "googCodecName":
								// Only VP8 marks this ssrc as video. Any other codec name, or none
								// at all, counts the packets toward audio.
								isVideo = value.value.equals( "VP8" );
								break;
							case "packetsSent":
								// Each value must be an integer string. parseInt throws
								// NumberFormatException otherwise, and nothing in onComplete
								// catches it.
								packetsSent = Integer.parseInt( value.value );
								break;
							case "packetsLost":
								packetsLost = Integer.parseInt( value.value );
								break;
							case "audioInputLevel":
								stats.audioInputLevel = Integer.parseInt( value.value );

								// Notify the listener if it exists
								if ( local && mediaStream != null ) {
									notifyAudioLevels( stats.audioInputLevel );
								}
								break;
							case "audioOutputLevel":
								stats.audioOutputLevel = Integer.parseInt( value.value );
								// Notify the listener if it exists
								if ( !local && mediaStream != null ) {
									notifyAudioLevels( stats.audioOutputLevel );
								}
								break;
							// googRtt and googCurrentDelayMs both write rtt, so whichever comes
							// later in the values wins. The sent and received NACK and PLI pairs
							// behave the same way.
							case "googRtt":
								stats.rtt = Integer.parseInt( value.value );
								break;
							case "googCurrentDelayMs":
								stats.rtt = Integer.parseInt( value.value );
								break;
							case "googNacksSent":
								stats.nackCount = Integer.parseInt( value.value );
								break;
							case "googNacksReceived":
								stats.nackCount = Integer.parseInt( value.value );
								break;
							case "googPlisSent":
								stats.pliCount = Integer.parseInt( value.value );
								break;
							case "googPlisReceived":
								stats.pliCount = Integer.parseInt( value.value );
								break;
						}
					}
					// A zero or negative rtt becomes 100000 ms, which computeSignalStrength scores
					// as 0. rtt is not cleared between reports, so a report with neither googRtt
					// nor googCurrentDelayMs keeps the previous value.
					if ( stats.rtt < 1 ) {
						stats.rtt = 100000;
					}
					if ( isVideo ) {
						// Counts below zero are stored as 0.
						stats.videoPacketsSent = Math.max( packetsSent, 0 );
						stats.videoPacketsLost = Math.max( packetsLost, 0 );
					} else {
						stats.audioPacketsSent = Math.max( packetsSent, 0 );
						stats.audioPacketsLost = Math.max( packetsLost, 0 );
					}
					break;
				case "googCandidatePair":
					boolean activeConnection = false;
					String transportType = null;
					String candidateType = null;
					for ( StatsReport.Value value : report.values ) {
						switch ( value.name ) {
							case "googActiveConnection":
								activeConnection = value.value.equals( "true" );
								break;
							case "googTransportType":
								transportType = value.value;
								break;
							case "googLocalCandidateType":
								candidateType = value.value;
								break;
						}
					}
					// Only the active candidate pair overwrites transport and candidate type.
					// Reports for other pairs leave the previous values in place.
					if ( activeConnection ) {
						stats.transportType = transportType;
						stats.candidateType = candidateType;
					}
					break;
				case "VideoBwe":
					for ( StatsReport.Value value : report.values ) {
						switch ( value.name ) {
							case "googAvailableSendBandwidth":
								stats.availableSendBandwidth = Integer.parseInt( value.value );
								break;
							case "googAvailableReceiveBandwidth":
								stats.availableReceiveBandwidth = Integer.parseInt( value.value );
								break;
						}
					}
					break;
			}
		}

		if ( local ) {
			// Only local streams update signal strength here, and they use the send bandwidth.
			setSignalStrength( computeSignalStrength( stats.rtt, stats.availableSendBandwidth ) );
		}
	}

	// Signal strength on [0,100] is the lower of a latency score and a bandwidth score. Latency
	// scores linearly from 100 at 0 ms down to 0 at 500 ms or more. Bandwidth, in bits per second,
	// scores linearly up to 100 at 300 kbps. For example, rtt 100 and 150000 bps give min(80, 50)
	// = 50.
	private int computeSignalStrength( double rtt, double bestSpeed ) {
		// Naive calculation of latency strength.  Max latency represents no strength, 0 latency gives full bars.
		final int maxLatency = 500; // in milliseconds
		final int maxSpeed = 300; // in kbps
		final int signalStrengthLatency;
		if ( rtt > maxLatency ) {
			signalStrengthLatency = 0;
		} else {
			signalStrengthLatency = (int) ( ( 1 - ( rtt / maxLatency ) ) * 100 );
		}
		final int signalStrengthSpeed;
		if ( bestSpeed >= maxSpeed * 1000 ) {
			signalStrengthSpeed = 100;
		} else {
			signalStrengthSpeed = (int) ( 100 * ( bestSpeed / ( maxSpeed * 1000 ) ) );
		}
		// Return the smaller of the two signal strength values - so if either latency or bandwidth is 'bad', then signal strength is bad
		return signalStrengthLatency < signalStrengthSpeed ? signalStrengthLatency : signalStrengthSpeed;
	}

	/**
	 * Listener for updates for the {@link ErizoStream} object.  All callbacks are executed on the Android app
	 * main thread.
	 */
	public interface ErizoStreamListener {

		/**
		 * The {@link MediaStream} has been created or added (from the peerConnection)
		 *
		 * @param stream stream that called this method
		 * @param mediaStream the streams media stream
		 */
		void onMediaStreamAdded( ErizoStream stream, MediaStream mediaStream );

		/**
		 * The {@link MediaStream} has been removed from the stream
		 *
		 * @param stream stream that called this method
		 * @param mediaStream stream removed, may be {@code null}
		 */
		void onMediaStreamRemoved( ErizoStream stream, MediaStream mediaStream );

		/**
		 * Called when there was an error subscribing the the stream
		 *
		 * @param stream stream that called this method
		 */
		void onSubscribeFailed( ErizoStream stream );

		/**
		 * Called when there was an error publishing the stream
		 *
		 * @param stream stream that called this method
		 */
		void onPublishFailed( ErizoStream stream );

		/**
		 * Called when the stream the strength of a stream is updated
		 *
		 * @param stream stream that called this method
		 * @param signalStrength new signal strength
		 */
		void onSignalStrengthChanged( ErizoStream stream, int signalStrength );

		/**
		 * Called when the audio has been muted (or unmuted), either locally or as a result of
		 * a signal message.
		 *
		 * @param stream stream that called this method
		 * @param audioMuted if the audio is muted
		 */
		void onAudioMuted( ErizoStream stream, boolean audioMuted );
	}

	/**
	 * Listener for attaching to an {@link ErizoStream}.  Callbacks are executed on the Android app's main thread.
	 */
	public interface AudioListener {

		/**
		 * Called with the latest percentage estimate for the current audio level.
		 *
		 * @param stream stream that called this method
		 * @param audioLevel latest percentage estimate for the current audio level.
		 */
		void onAudioUpdated( ErizoStream stream, float audioLevel );
	}

	/**
	 * Current stats for the stream
	 */
	public class Stats {

		// ssrc
		public int rtt; // Round trip time
		public int videoPacketsSent;
		public int videoPacketsLost;
		public int nackCount;
		public int pliCount;
		public int audioPacketsSent;
		public int audioPacketsLost;
		public int audioInputLevel;
		public int audioOutputLevel;

		// googCandidatePair
		public String transportType;
		public String candidateType;

		// VideoBwe > googAvailableSendBandwidth
		public int availableSendBandwidth;
		// VideoBwe > googAvailableReceiveBandwidth
		public int availableReceiveBandwidth;

		@Override
		public String toString() {
			return "Stats:\n" +
					"\trtt: " + rtt + "\n" +
					"\tvideoPacketsSent: " + videoPacketsSent + "\n" +
					"\tvideoPacketsLost: " + videoPacketsLost + "\n" +
					"\tnackCount: " + nackCount + "\n" +
					"\tpliCount: " + pliCount + "\n" +
					"\taudioPacketsSent: " + audioPacketsSent + "\n" +
					"\taudioPacketsLost: " + audioPacketsLost + "\n" +
					"\taudioInputLevel: " + audioInputLevel + "\n" +
					"\taudioOutputLevel: " + audioOutputLevel + "\n" +
					"\ttransportType: " + transportType + "\n" +
					"\tcandidateType: " + candidateType + "\n" +
					"\tavailableSendBandwidth: " + availableSendBandwidth + "\n" +
					"\tavailableReceiveBandwidth: " + availableReceiveBandwidth + "\n";
		}
	}
}
