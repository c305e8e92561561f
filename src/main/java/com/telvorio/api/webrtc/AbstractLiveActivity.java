/*
 * Runs the live interview screen for both candidates and managers. It joins a WebRTC room through
 * ErizoClient, follows moves between rooms and the lobby through MultiSessionClient, and keeps a
 * group ChatClient, reacting to all three through their listener callbacks. Each displayed stream
 * gets a thumbnail view recorded in subNameGroups, and the pinned or loudest stream is drawn on
 * the main surface by moving VideoRenderer objects between surfaces, as tracked in videoRenderers.
 * Entering a room takes a fresh ErizoClient followed by a RefreshTokens task whose reply is passed
 * to connect, while the two ShareJS refresh tasks started in onCreate hand a server and token to
 * the chat and multi-session clients. Subclasses supply the role, permissions, identity, host and
 * the handling of errors and completion.
 */
package com.telvorio.api.webrtc;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.annotation.TargetApi;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Color;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Message;
import android.os.SystemClock;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.util.ArrayMap;
import android.text.Html;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.telvorio.api.R;
import com.telvorio.api.fragments.LiveChatFragment;
import com.telvorio.api.fragments.LiveManagerInfoFragment;
import com.telvorio.api.fragments.LiveOnDemandInfoFragment;
import com.telvorio.api.fragments.LiveScheduleFragment;
import com.telvorio.api.fragments.errors.LiveConnectionErrorWithRetryFragment;
import com.telvorio.api.fragments.errors.LiveForcedOutErrorFragment;
import com.telvorio.api.fragments.errors.LiveStartWithNoCandidateFragment;
import com.telvorio.api.inject.ApiProvider;
import com.telvorio.api.logging.Log;
import com.telvorio.api.model.evaluator.Session;
import com.telvorio.api.network.TelvoRioApi;
import com.telvorio.api.network.requests.GetRequest;
import com.telvorio.api.utils.Constants;
import com.telvorio.api.utils.Endpoints;
import com.telvorio.api.utils.PauseHandler;
import com.telvorio.api.views.CheckableImageView;
import com.telvorio.api.views.VolumeView;
import com.telvorio.api.webrtc.erizo.ErizoClient;
import com.telvorio.api.webrtc.erizo.ErizoStream;
import com.telvorio.api.webrtc.sharejs.ChatClient;
import com.telvorio.api.webrtc.sharejs.MultiSessionClient;
import com.telvorio.api.webrtc.sharejs.ShareJsClient;

import java.util.HashSet;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.webrtc.EglBase;
import org.webrtc.MediaStream;
import org.webrtc.SurfaceViewRenderer;
import org.webrtc.VideoRenderer;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

/**
 * Abstract base activity: the subclass's isCandidate answer splits most branches below into a
 * candidate path and a manager path, and several methods throw a RuntimeException when they are
 * reached by the wrong role.
 */
@TargetApi(13)
public abstract class AbstractLiveActivity extends FragmentActivity
        implements View.OnClickListener,
                   ViewTreeObserver.OnGlobalLayoutListener,
                   ChatClient.ChatCallback,
                   FragmentManager.OnBackStackChangedListener,
                   LiveConnectionErrorWithRetryFragment.OnConnectionErrorRetry,
                   ErizoClient.ErizoClientListener,
                   ErizoStream.ErizoStreamListener,
                   ErizoStream.AudioListener,
                   MultiSessionClient.MultiSessionListener,
                   LiveForcedOutErrorFragment.OnBootedOutComplete
{
    /**
     * Tag passed to every Log call in this class; it is public and non-final, so a subclass can
     * replace it.
     */
    public String TAG = "AbstractLiveActivity";
    /**
     * Message codes dispatched in the handler's processMessage: one fades out the control group,
     * the other redraws the unread-chat badge.
     */
    private static final int MSG_HIDE_BUTTON_GROUP = 1, MSG_CHAT_REFRESH = 2;
    /**
     * BUTTON_VISIBLE_DURATION is how long, in milliseconds, the controls stay visible after the
     * last touch before fading; FADE_DURATION is the length of that fade.
     */
    private static final int BUTTON_VISIBLE_DURATION = 3 * 1000,
                             FADE_DURATION = 500;

    /**
     * Initialised with the server logger in onCreate and closed in onDestroy.
     */
    private WebRTCAudioHelper   audioHelper = new WebRTCAudioHelper();
    /**
     * Maps each displayed stream, local one included, to its inflated thumbnail; its key set is
     * the set of streams on screen, and the speaker search, pinning and mute overlays all walk it.
     */
    Map<ErizoStream, View>      subNameGroups;
    /**
     * For each surface, a thumbnail's or mainRender, the VideoRenderer most recently attached for
     * it, so focusVideo can detach exactly that renderer from a track when it moves video between
     * surfaces.
     */
    Map<SurfaceViewRenderer, VideoRenderer> videoRenderers;

    View                        buttonGroup;
    LinearLayout                parentGroup;
    ViewGroup                   mainVideoFrame;
    ViewGroup                   mutedVideoFrame;
    TextView                    activeName;
    View                        subFrame;
    LinearLayout                subGroup;
    View                        topGroup;
    ViewGroup                   waitingBanner;
    TextView                    waitingTitle;
    TextView                    waitingSubtitle;
    View                        titleGroup;
    TextView                    unreadChatMessages;
    View                        countdownGroup;
    TextView                            countdownText;
    View                                beginInterview;
    View                                inviteCandidate;

    View                        liveInfoFrag;
    View                        liveChatFrag;
    SurfaceViewRenderer         mainRender;
    View                        endCallButton;
            PopupWindow         endCallPopupWindow;

    /**
     * Side length in pixels of each square thumbnail and the thickness of the thumbnail strip; set
     * by initSubGroupHeight before any thumbnail is built.
     */
    int                         subNameDimension;

    protected ErizoClient                     erizoClient;
    protected ChatClient                      chatClient;
    protected MultiSessionClient              multiSessionClient;
    /**
     * pinnedStream is chosen by tapping a thumbnail and turns off automatic speaker switching;
     * activeStream is the stream whose video is on mainRender, or null when nothing is routed
     * there.
     */
    ErizoStream                               pinnedStream, activeStream;

    /**
     * SystemClock.elapsedRealtime value of the last automatic switch, used by findLoudestSpeaker
     * to limit switches to one per second.
     */
    long                        lastSpeakerSwitch;
    /**
     * False while the chat or info fragment covers the video; findLoudestSpeaker then does nothing
     * and focusVideo does not route any video to mainRender.
     */
    boolean                     enableMainView = true;
    /**
     * Bottom space the chat fragment needs above the portrait thumbnail strip; computed in
     * onGlobalLayout and read back through requiredChatMarginBottom().
     */
    int                         requiredChatMarginBottom = 0;
    /**
     * isCandidatePresent decides whether Begin starts at once or asks for confirmation;
     * isLeaveRequested marks a disconnect the user chose, which onRoomDisconnected treats as an
     * exit rather than a fault.
     */
    boolean                     isCandidatePresent = false;
    boolean                     isLeaveRequested = false;
    boolean                     isInterviewOver = false;
    /**
     * shouldStartInterview is set only on the manager device that pressed Begin, so only that
     * device sends INTERVIEW_STARTED when the countdown ends; returnToTest makes onResume rerun
     * the connection test after onPause tore the connection down.
     */
    boolean                     shouldStartInterview = false;
    boolean                     returnToTest = false;
    protected boolean           isActivityVisible;
    /**
     * One counter shared by publish and subscribe retries; onMediaStreamAdded resets it to zero.
     */
    int                         subscribeFailures = 0;

    /**
     * Seconds left on the start countdown shown in countdownText.
     */
    int                                       countdownValue = 0;

    /**
     * Shared GL context created in onCreate: mainRender, every thumbnail surface and ErizoClient
     * are initialised with its context, and onDestroy releases it.
     */
    protected EglBase eglBase;

    LiveInfo                    liveInfo;
    public    LiveInfo          getLiveInfo()           { return liveInfo; }

    /**
     * The room code is owned by multiSessionClient; getActiveRoomId returns null for candidates
     * and otherwise maps the code to an id through liveInfo.
     */
    public String getActiveRoom() { return multiSessionClient.getActiveRoom(); }
    public String getActiveRoomId() { return isCandidate() ? null : liveInfo.getIdForSessionCode(getActiveRoom()); }
    public boolean isMultiSession() { return liveInfo.isMultiSession(); }

    /**
     * Creates the chat client on first use, so callers never receive null even if asked before
     * onCreate reached initChat.
     */
    public ChatClient getChatClient()
    {
        if (chatClient == null)
        {
            initChat();
        }
        return chatClient;
    }

    public MultiSessionClient getMultiSessionClient()
    {
        return multiSessionClient;
    }

    /**
     * Abstract Methods
     */

    protected abstract boolean isAudioOnly();
    /**
     * Role switch for the whole class: true for the candidate's device, false for a manager's.
     */
    protected abstract boolean isCandidate();
    protected abstract boolean isChatAllowed();

    protected abstract LiveServerLogger getServerLogger();

    protected abstract void onWebRTCError(int errorCode);
    protected abstract void onInterviewComplete();
    protected abstract boolean isInterviewValid();

    protected abstract com.telvorio.api.model.Session[] getInitialSessions();
    public abstract boolean isMaybeAllowed();
    public abstract int getGradingScale();
    public abstract boolean isRatingsAllowed();
    public abstract boolean isNotesAllowed();
    public abstract boolean isRecommendationsAllowed();

    protected abstract String getUserFullName();
    protected abstract String getUsername();
    protected abstract String getCode();
    protected abstract String getHost();

    protected abstract int getNotificationIcon();
    protected abstract Intent getNotificationIntent();

    /**
     * LifeCycle Management
     */

    @Override protected void onCreate(Bundle savedInstanceState)
    {
        // When the subclass reports the interview invalid the activity finishes before any view or
        // client is set up; mainRender then stays null and onDestroy skips renderer release.
        super.onCreate(savedInstanceState);

        if (!isInterviewValid())
        {
            finish();
            return;
        }

        // The screen is kept on for the whole call; landscape also goes fullscreen, the same rule
        // onConfigurationChanged reapplies after rotation.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE)
        {
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
        }

        // liveInfo starts from the subclass's session list; only managers fetch fresh sessions,
        // with a null callback so the result is just stored.
        liveInfo = new LiveInfo(this);
        liveInfo.host = getHost();
        liveInfo.setInitialSessions(getInitialSessions());

        if (!isCandidate())   // Manager has access to the live info api
        {
            liveInfo.requestSessions(this.getUsername(), getCode(), null);
        }

        // Views must exist before the lookups below; the back-stack listener lets
        // onBackStackChanged restore the main video when the last overlay fragment is popped.
        setContentView(R.layout.live_interview);
        getSupportFragmentManager().addOnBackStackChangedListener(this);

        parentGroup         = (LinearLayout) findViewById(R.id.parent_group);
        mainVideoFrame      = (ViewGroup)    findViewById(R.id.webrtc_frame);
        mainRender          = (SurfaceViewRenderer) findViewById(R.id.main_render);
        mutedVideoFrame     = (ViewGroup)    findViewById(R.id.muted_video_frame);
        subFrame            =                findViewById(R.id.thumb_frame);
        subGroup            = (LinearLayout) findViewById(R.id.thumb_group);
        topGroup            =                findViewById(R.id.top_group);
        activeName          = (TextView)     findViewById(R.id.main_name);
        buttonGroup         =                findViewById(R.id.button_group);
        waitingBanner       = (ViewGroup)    findViewById(R.id.bottom_group_waiting);
        liveInfoFrag        =                findViewById(R.id.live_info_frag);
        liveChatFrag        =                findViewById(R.id.live_chat_group_frag);
        countdownGroup      =                findViewById(R.id.lblCountdown);
        countdownText       = (TextView)     findViewById(R.id.lblCountdownText);
        beginInterview      =                findViewById(R.id.begin_interview);
        inviteCandidate     =                findViewById(R.id.invite_candidate);
        waitingTitle        = (TextView)     findViewById(R.id.waiting_title);
        waitingSubtitle     = (TextView)     findViewById(R.id.waiting_subtitle);
        titleGroup          =                findViewById(R.id.title_group);
        endCallButton       =                findViewById(R.id.live_btn_end_call);
        unreadChatMessages  = (TextView)     findViewById(R.id.num_unseen_chats);

        // Both the chat button pair and its spacer are removed from the layout when chat is not
        // allowed, so the remaining buttons close the gap.
        findViewById(R.id.chat_pair)   .setVisibility(isChatAllowed() ? View.VISIBLE : View.GONE);
        findViewById(R.id.chat_spacer) .setVisibility(isChatAllowed() ? View.VISIBLE : View.GONE);

        findViewById(R.id.webrtc_frame)       .setOnClickListener(this);
        findViewById(R.id.live_btn_mute)      .setOnClickListener(this);
        findViewById(R.id.live_btn_chat)      .setOnClickListener(this);
        findViewById(R.id.live_btn_mute_video).setOnClickListener(this);
        findViewById(R.id.live_btn_info)      .setOnClickListener(this);
        beginInterview                        .setOnClickListener(this);
        inviteCandidate                       .setOnClickListener(this);
        endCallButton                         .setOnClickListener(this);

        activeName            .setText(getUserFullName());

        // The EGL context has to exist before any SurfaceViewRenderer is initialised and before
        // ErizoClient is initialised, since all of them render through it.
        eglBase = EglBase.create();
        mainRender.init(eglBase.getEglBaseContext(), null);
        ErizoClient.init(this, eglBase.getEglBaseContext());

        // Conditionally enable the video-mute button
        if (!isCandidate() && !isAudioOnly())
        {
            findViewById(R.id.mute_spacer).setVisibility(View.VISIBLE);
            findViewById(R.id.live_btn_mute_video).setVisibility(View.VISIBLE);
        }

        // onGlobalLayout runs after every layout pass of the thumbnail strip, so content margins
        // follow its measured size after rotations and additions.
        subGroup.getViewTreeObserver().addOnGlobalLayoutListener(this);

        subNameGroups = new ArrayMap<>(4);
        videoRenderers = new ArrayMap<>(4);
        multiSessionClient = new MultiSessionClient(this, getCode(), isCandidate());
        multiSessionClient.setListener(this);
        initChat();
        // initSubGroupHeight must run before updateLayoutParams, which reads subNameDimension, and
        // before the first thumbnail is built in the delayed runnable.
        initSubGroupHeight();
        updateLayoutParams();

        // In audio-only mode the hide message is never queued, so the controls stay visible;
        // otherwise they fade after BUTTON_VISIBLE_DURATION.
        if (isAudioOnly())
        {
            initAudioOnlyMode();
        }
        else
        {
            handler.sendEmptyMessageDelayed(MSG_HIDE_BUTTON_GROUP, BUTTON_VISIBLE_DURATION);
        }

        audioHelper.init(this, getServerLogger());

        // Fetches server and token for the multi-session document and then for the chat document;
        // each task passes them to its client's connectToServer when it finishes.
        new RefreshMultiSessionToken().execute();
        new RefreshGroupChatToken().execute();

        // The room join is delayed by 200 ms and runs from the handler.
        handler.postDelayed(new Runnable()
        {
            @Override public void run()
            {
                // Start by creating and joining the default room
                initNewErizoClient();
                // A single-session interview joins its first session directly: the code becomes
                // the active room and RefreshTokens fetches the token that connects the new
                // client; liveInfo must hold at least one session for get(0).
                if (!isMultiSession())
                {
                    String initialSessionCode = liveInfo.getAllSessions().get(0).code;
                    multiSessionClient.setActiveRoom(initialSessionCode);
                    new RefreshTokens(initialSessionCode).execute();
                }
                else if (isMultiSession() && !isCandidate())
                {
                    onManagerJoinedLobby();
                }
            }
        }, 200);
    }

    /**
     * An existing client in the DISCONNECTED state is kept and nothing new is built; with no
     * client, or one in any other state, a new client is created and its local stream is shown as
     * a thumbnail.
     */
    private void initNewErizoClient()
    {
        if (erizoClient != null && erizoClient.getState() == ErizoClient.State.DISCONNECTED)
        {
            return;
        }
        // Video is requested unless the interview is audio-only; the client's listener is this
        // activity.
        erizoClient = new ErizoClient(getUserFullName(), isCandidate(), !isAudioOnly());
        erizoClient.setListener(this);
        // Stream listeners are set before addLocalStream, whose speaker check focuses the local
        // stream on the main view when it is the only thumbnail.
        erizoClient.getLocalStream().setListener(this);
        erizoClient.getLocalStream().setAudioListener(this);
        addLocalStream(erizoClient.getLocalStream());
    }

    @Override public void onClick(View v)
    {
        // A thumbnail tap is matched by view identity and pins that stream; the id chain below
        // then handles buttons, including the popup's leave and end buttons, which showLeavePopup
        // wires to this listener.
        int vId = v.getId();

        // Handle user clicks in the subgroup panel
        for (View subNameGroup : subNameGroups.values())
        {
            if (subNameGroup == v)
            {
                onNameClicked(v);
            }
        }

        if      (vId == R.id.webrtc_frame    ) { onScreenClicked(); }
        else if (vId == R.id.live_btn_mute   ) { onMuteClicked((CheckableImageView) v); }
        else if (vId == R.id.live_btn_info   ) { onInfoClicked(); }
        else if (vId == R.id.live_btn_chat   ) { onChatClicked(); }
        else if (vId == R.id.live_btn_end_call) { onEndCallButtonPressed(); }
        else if (vId == R.id.begin_interview ) { onBeginInterviewClicked(); }
        else if (vId == R.id.end_interview   ) { showEndInterviewForAllDialog(); }
        else if (vId == R.id.leave_interview ) { showLeaveInterviewDialog(); }
        else if (vId == R.id.invite_candidate) { multiSessionClient.inviteCandidateToRoom(); }
        else if (vId == R.id.live_btn_mute_video)
        {
            // Toggles the local video mute; the button shows checked while video is being sent.
            erizoClient.setVideoMuted(!erizoClient.isVideoMuted());
            ((CheckableImageView) v).setChecked(!erizoClient.isVideoMuted());
        }
    }

    @Override public void onGlobalLayout()
    {
        // When the sub-group is rendered, set the margins on the content frames
        int width = subGroup.getWidth();
        // Example: a portrait strip 270 px high gives the waiting banner a bottom margin of 405 (3
        // * 270 / 2) and the info frame 270; a landscape strip 270 px wide gives each content
        // frame a right margin of 270 so it sits left of the vertical strip.
        int height = subGroup.getHeight();
        boolean isLandscape = getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE;

        ViewGroup.MarginLayoutParams waitingParams = (ViewGroup.MarginLayoutParams) waitingBanner.getLayoutParams();
        ViewGroup.MarginLayoutParams infoParams    = (ViewGroup.MarginLayoutParams) liveInfoFrag .getLayoutParams();
        ViewGroup.MarginLayoutParams chatParams    = (ViewGroup.MarginLayoutParams) liveChatFrag .getLayoutParams();
        ViewGroup.MarginLayoutParams topParams     = (ViewGroup.MarginLayoutParams) topGroup     .getLayoutParams();

        int margin = (int) getResources().getDimension(R.dimen.m10);
        waitingParams.bottomMargin = isLandscape ?  margin     : 3 * height / 2;
        waitingParams.rightMargin  = isLandscape ?  width      : 0;
        infoParams   .bottomMargin = isLandscape ?  0          : height;
        infoParams   .rightMargin  = isLandscape ?  width      : 0;

        // The chat frame keeps a zero bottom margin; the portrait offset is stored instead, for
        // the chat fragment to read.
        requiredChatMarginBottom   = isLandscape ?  0          : height;

        chatParams   .bottomMargin = 0;
        chatParams   .rightMargin  = isLandscape ?  width      : 0;
        topParams    .rightMargin  = isLandscape ?  width      : 0;

        // need to tell the fragments that the layout has been updated
        // and it is time to adjust to the change
        Fragment frag = getSupportFragmentManager().findFragmentByTag("frag_live_chat");
        if (frag != null && frag instanceof LiveChatFragment)
        {
            ((LiveChatFragment)frag).refreshScreenHeight();
        }

        frag = getSupportFragmentManager().findFragmentByTag("frag_live_info");
        if (frag != null && frag instanceof LiveManagerInfoFragment)
        {
            ((LiveManagerInfoFragment)frag).onOrientationChange();
        }
    }

    @Override public void onConfigurationChanged(Configuration newConfig)
    {
        // Runs when orientation changes reach the activity without recreating it: fullscreen
        // follows landscape, updateLayoutParams swaps the strip's axis, and margins are redone in
        // the next onGlobalLayout.
        super.onConfigurationChanged(newConfig);

        if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE)
        {
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
        }
        else
        {
            getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
        }

        updateLayoutParams();
    }

    /**
     * A new message refreshes the unread badge through the handler and shows the controls again,
     * restarting their hide timer.
     */
    @Override public void onMessageReceived(ChatClient.ChatMessage message)
    {
        // refresh unread count
        handler.sendEmptyMessage(MSG_CHAT_REFRESH);
        onScreenClicked();
    }

    /**
     * Marking messages read also refreshes the badge, which hides itself when the count reaches
     * zero.
     */
    @Override public void onMessagesMarkedRead()
    {
        // refresh unread count
        handler.sendEmptyMessage(MSG_CHAT_REFRESH);
    }

    /**
     * Manager-only move between rooms. "lobby" opens the schedule and "exit" only switches the
     * active room; any other code fetches a fresh token and returns to the video view.
     */
    public void joinRoom(String room)
    {
        if (isCandidate())
        {
            throw new RuntimeException("Candidates should be told where to go.");
        }

        boolean goToLobby = "lobby".equals(room);
        boolean goToExit  = "exit" .equals(room);

        // The active room is set first, because the token request and later session lookups read
        // it from multiSessionClient.
        multiSessionClient.setActiveRoom(room);

        // Disconnect from any other active interview
        if (erizoClient != null && erizoClient.getState() != ErizoClient.State.DISCONNECTED)
        {
            erizoClient.setListener(null);
            for (ErizoStream s : new HashSet<>(subNameGroups.keySet()))
            {
                removeStream(s);
            }
            erizoClient.disconnect();
            erizoClient = null;
        }

        // After a teardown the field is null, so a new client and local thumbnail are built; a
        // client left over in the DISCONNECTED state is kept as it is.
        if (erizoClient == null)
        {
            initNewErizoClient();
        }

        if (goToLobby)
        {
            onManagerJoinedLobby();
        }
        else if (!goToExit)
        {
            new RefreshTokens(multiSessionClient.getActiveRoom()).execute();
            // Back to fragment to the live interview view.
            getSupportFragmentManager().popBackStack();
            getSupportFragmentManager().popBackStack();
        }
    }

    /**
     * True only in the STARTED state; a connected room whose interview has not begun reports
     * false.
     */
    public boolean isInterviewStarted()
    {
        return this.erizoClient != null && this.erizoClient.getState() == ErizoClient.State.STARTED;
    }

    /**
     * Candidate-only: managers pick rooms themselves. When the requested room is already active,
     * the candidate only reports its current room back.
     */
    @Override public void onRequestedToJoinRoom(MultiSessionClient sender, String room)
    {
        // Move to send room
        if (!isCandidate())
        {
            throw new RuntimeException("Managers should choose where to go.");
        }
        else if (multiSessionClient.getActiveRoom().equals(room))
        {
            multiSessionClient.setCurrentCandidateRoom();
            return;
        }

        // Candidate was requested to move somewhere else.
        boolean goToLobby = "lobby".equals(room);
        boolean goToExit  = "exit" .equals(room);

        // The lobby keeps the current ErizoClient and shows the waiting banner; "exit" completes
        // the interview; any other room becomes active and fetches a token that connects the
        // existing client.
        if (goToLobby)
        {
            multiSessionClient.setActiveRoom(room);
            multiSessionClient.setCurrentCandidateRoom();
            waitingBanner.setVisibility(View.VISIBLE);
            notifyAllInterviewersLeft();
        }
        else if (goToExit)
        {
            onInterviewComplete();
        }
        else
        {
            multiSessionClient.setActiveRoom(room);
            new RefreshTokens(room).execute();
        }
    }

    /**
     * Manager-only: hides the waiting banner and opens the session schedule over the info frame;
     * commitAllowingStateLoss lets this run from a delayed runnable or network callback even after
     * the activity state has been saved.
     */
    private void onManagerJoinedLobby()
    {
        if (isCandidate())
        {
            throw new RuntimeException("Candidates should be told where to go.");
        }

        waitingBanner.setVisibility(View.GONE);
        getSupportFragmentManager().beginTransaction()
                .setCustomAnimations(R.anim.document_in, R.anim.document_out,
                        R.anim.document_in, R.anim.document_out)
                .replace(R.id.live_info_frag,
                        LiveScheduleFragment.newInstance(getHost(), getUsername(), getCode(), true))
                .addToBackStack(null)
                .commitAllowingStateLoss();
    }

    /**
     * Called after a multi-session disconnect that the user did not request; every thumbnail,
     * local one included, is removed first.
     */
    public void onSessionEnded()
    {
        for (ErizoStream s : new HashSet<>(subNameGroups.keySet()))
        {
            removeStream(s);
        }

        subNameGroups.clear();
        // A candidate rebuilds its client 200 ms later and returns to the lobby banner; a manager
        // asks the server where to go next.
        if (isCandidate())
        {
            handler.postDelayed(new Runnable()
            {
                @Override public void run()
                {
                    // Recreate the client and go back to the lobby
                    initNewErizoClient();
                    multiSessionClient.setActiveRoom("lobby");
                    multiSessionClient.setCurrentCandidateRoom();
                    waitingBanner.setVisibility(View.VISIBLE);
                }
            }, 200);
        }
        else
        {
            onSessionEndedCheck();
        }
    }

    /**
     * Manager-only: refetches the session list and chooses the next room from it.
     */
    private void onSessionEndedCheck()
    {
        if (isCandidate())
        {
            throw new RuntimeException("Candidate should not be checking session completion.");
        }
        liveInfo.requestSessions(this.getUsername(), getCode(), new Callback<List<Session>>(){

            @Override
            public void onResponse(Call<List<Session>> call, Response<List<Session>> response)
            {
                // allFinished is the AND over every session, so an empty list yields true and
                // sends the manager to "exit"; thisFinished tracks only the session whose code is
                // the active room.
                boolean allFinished = true;
                boolean thisFinished = false;
                for (Session s : response.body())
                {
                    allFinished &= s.isFinished();
                    if (s.code.equals(getMultiSessionClient().getActiveRoom()))
                    {
                        thisFinished = s.isFinished();
                    }
                }

                String destination = allFinished
                        ? "exit"
                        : "lobby";

                // Example: sessions A finished and B open with A active gives destination "lobby",
                // so joinRoom("lobby") runs and, since A is finished, the candidate is invited
                // while the active room is now the lobby.
                if (!destination.equals(getMultiSessionClient().getActiveRoom()))
                {
                    joinRoom(destination);
                    if (thisFinished)
                    {
                        multiSessionClient.inviteCandidateToRoom();
                    }
                }

                // When everything is finished the destination is "exit"; completion waits 500 ms
                // after the room switch.
                if (allFinished)
                {
                    handler.postDelayed(new Runnable(){ @Override public void run()
                    {
                        onInterviewComplete();
                    }}, 500);
                }
            }

            @Override
            public void onFailure(Call<List<Session>> call, Throwable t)
            {
                // The retry dialog calls back through the OnConnectionErrorRetry interface this
                // activity implements.
                LiveConnectionErrorWithRetryFragment.getInstance().show(getSupportFragmentManager(), "frag_retry_fragment");
            }
        });
    }

    /**
     * LiveActivity Logic
     */

    private void initSubGroupHeight()
    {
        // Thumbnails are a quarter of the shorter screen side, so the size is the same in both
        // orientations: a 1080 x 1920 screen gives 270 px.
        DisplayMetrics metrics = getResources().getDisplayMetrics();
        subNameDimension = Math.min(metrics.widthPixels, metrics.heightPixels) / 4;
        subFrame.getLayoutParams().height = subNameDimension;
        subFrame.invalidate();
        subFrame.requestLayout();
    }

    /**
     * Landscape lays the video and thumbnail strip side by side with thumbnails stacked
     * vertically; portrait stacks them with thumbnails in a row.
     */
    private void updateLayoutParams()
    {
        boolean isLandscape = (getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE);
        parentGroup .setOrientation(isLandscape ? LinearLayout.HORIZONTAL : LinearLayout.VERTICAL);
        subGroup    .setOrientation(isLandscape ? LinearLayout.VERTICAL : LinearLayout.HORIZONTAL);

        LinearLayout.LayoutParams   framesParams = (LinearLayout.LayoutParams) mainVideoFrame.getLayoutParams();
        // The main frame gets 0 along the parent's axis and MATCH_PARENT across it; the strip is
        // subNameDimension thick along that axis.
        framesParams.width  = isLandscape ? 0 : ViewGroup.LayoutParams.MATCH_PARENT;
        framesParams.height = isLandscape ? ViewGroup.LayoutParams.MATCH_PARENT : 0;
        mainVideoFrame.invalidate();
        mainVideoFrame.requestLayout();

        LinearLayout.LayoutParams   thumbFrameParams = (LinearLayout.LayoutParams) subFrame.getLayoutParams();
        thumbFrameParams.height = isLandscape ? LinearLayout.LayoutParams.MATCH_PARENT : subNameDimension;
        thumbFrameParams.width  = isLandscape ? subNameDimension : LinearLayout.LayoutParams.MATCH_PARENT;
        subFrame.invalidate();
        subFrame.requestLayout();
    }

    /**
     * Builds one thumbnail for a stream, attaches its video if a track already exists, and starts
     * subscription for remote streams.
     */
    private View initStreamView(ErizoStream stream)
    {
        // Inflate view
        View subNameGroup = getLayoutInflater().inflate(R.layout.view_sub_name, subGroup, false);
        if (isAudioOnly())
        {
            addAudioOnlyOverlay(subNameGroup);
        }

        // Configure video renderer
        if (stream.getMediaStream() != null && stream.getMediaStream().videoTracks.size() > 0)
        {
            SurfaceViewRenderer videoRender = (SurfaceViewRenderer) subNameGroup.findViewById(R.id.sub_render);
            // The tag marks a surface that is already initialised, so init is never repeated on
            // it; onMediaStreamAdded uses the same check.
            if (videoRender.getTag() == null)
            {
                videoRender.init(eglBase.getEglBaseContext(), null);
                videoRender.setTag(true);
            }
            // Only the local preview is mirrored.
            if (stream.isLocal())
            {
                videoRender.setMirror(true);
            }
            // The first video track gets a renderer for this thumbnail, recorded so focusVideo can
            // later detach it when the stream moves to the main view.
            VideoRenderer videoRenderer = new VideoRenderer(videoRender);
            stream.getMediaStream().videoTracks.get(0).addRenderer(videoRenderer);
            videoRenderers.put(videoRender, videoRenderer);
        }
        subNameGroup.setOnClickListener(this);

        // Update name label
        TextView subName = (TextView) subNameGroup.findViewById(R.id.sub_name);
        subName.setText(stream.getUserFullName());

        // Show mute status
        subNameGroup.findViewById(R.id.audio_mute).setVisibility(stream.isMuted() ? View.VISIBLE : View.GONE);

        // Configure view bounds
        ViewGroup.LayoutParams   vRParams = subNameGroup.getLayoutParams();
        vRParams.width  = subNameDimension;
        vRParams.height = subNameDimension;

        // Remote streams get listeners and subscribe here, so media arrives later through
        // onMediaStreamAdded; the local stream's listeners are set in initNewErizoClient.
        if (!stream.isLocal())
        {
            stream.setListener(this);
            stream.setAudioListener(this);
            stream.subscribe();
        }

        return subNameGroup;
    }

    /**
     * The local thumbnail is appended, so participants added later at index 0 or 1 keep it last;
     * the speaker check then shows it on the main view when it is alone.
     */
    private void addLocalStream(ErizoStream local)
    {
        Log.d(TAG, "Adding local stream: " + local.getUserFullName());
        View subGroup = initStreamView(local);
        subNameGroups.put(local, subGroup);
        this.subGroup.addView(subGroup);
        findLoudestSpeaker();
    }

    /**
     * Example: a manager showing [candidate, local] who receives a new interviewer ends up with
     * [candidate, interviewer, local]; without a candidate thumbnail the interviewer goes first.
     */
    private void addParticipantStream(ErizoStream participant)
    {
        Log.d(TAG, "Adding participant stream: " + participant.getUserFullName());
        View subGroup   = initStreamView(participant);
        subNameGroups.put(participant, subGroup);

        // Managers add participants after the candidate's view if one is shown, otherwise first.
        if (!isCandidate())
        {
            // The scan also meets the participant just put into the map, which is not a candidate,
            // so only a displayed candidate thumbnail moves the insert index to 1.
            boolean candidateVisible = false;
            for (ErizoStream s : this.subNameGroups.keySet())
            {
                if (s.isCandidate())
                {
                    candidateVisible = true;
                    break;
                }
            }
            if (candidateVisible)
            {
                this.subGroup.addView(subGroup, 1);
            }
            else
            {
                this.subGroup.addView(subGroup, 0);
            }
        }
        else
        {
            this.subGroup.addView(subGroup, 0);
        }
    }

    /**
     * Manager-only: the candidate thumbnail always goes first in the strip.
     */
    private void addCandidateStream(ErizoStream candidate)
    {
        Log.d(TAG, "Adding candidate stream: " + candidate.getUserFullName());
        if (isCandidate())
        {
            throw new RuntimeException("Not expecting two candidates");
        }
        View subGroup   = initStreamView(candidate);
        this.subNameGroups.put(candidate, subGroup);
        this.subGroup.addView(subGroup, 0);
    }

    /**
     * Safe to call for a stream without a thumbnail. Focus is cleared while the map entry still
     * exists, so focusVideo can find the view; the pin is dropped, listeners are detached, and the
     * entry is removed last.
     */
    private void removeStream(ErizoStream stream)
    {
        View subGroup = this.subNameGroups.get(stream);
        if (subGroup != null)
        {
            ((SurfaceViewRenderer) subGroup.findViewById(R.id.sub_render)).release();
            this.subGroup.removeView(subGroup);
        }
        if (stream == activeStream)
        {
            focusVideo(null);
        }
        if (stream == pinnedStream)
        {
            pinnedStream = null;
        }
        stream.setListener(null);
        stream.setAudioListener(null);
        subNameGroups.remove(stream);
    }

    /**
     * On the candidate's device, losing the last remote stream shows the waiting banner and
     * reports the candidate as abandoned.
     */
    private void removeParticipantStream(ErizoStream participant)
    {
        removeStream(participant);
        if (isCandidate() && erizoClient!=null && erizoClient.getRemoteStreams().size() == 0)
        {
            notifyAllInterviewersLeft();
            multiSessionClient.setCandidateAbandoned(true);
        }
    }

    /**
     * Candidate removal needs nothing beyond the common teardown; the banner update is done by the
     * caller.
     */
    private void removeCandidateStream(ErizoStream candidate)
    {
        removeStream(candidate);
    }

    /**
     * Manager-only: records that the candidate is present; before the interview starts the banner
     * swaps the invite button for the Begin button.
     */
    private void notifyCandidateJoined()
    {
        Log.d(TAG, "Candidate joined");
        if (!isCandidate())
        {
            isCandidatePresent = true;
            if (isInterviewStarted())
            {
                waitingBanner.setVisibility(View.GONE);
            }
            else
            {
                waitingBanner.setVisibility(View.VISIBLE);
                ((View) inviteCandidate.getParent()).setVisibility(View.GONE);
                ((View) beginInterview .getParent()).setVisibility(View.VISIBLE);
                titleGroup.setVisibility(View.GONE);
                waitingSubtitle.setText(R.string.candidate_ready);
            }
        }
    }

    /**
     * Manager-only: clears the presence flag and, before the start, shows the
     * waiting-for-candidate text; Begin stays visible and will ask for confirmation.
     */
    private void notifyCandidateLeft()
    {
        Log.d(TAG, "Candidate left");
        if (!isCandidate())
        {
            isCandidatePresent = false;
            if (isInterviewStarted())
            {
                waitingBanner.setVisibility(View.GONE);
            }
            else
            {
                waitingBanner.setVisibility(View.VISIBLE);
                ((View) beginInterview.getParent()).setVisibility(View.VISIBLE);
                titleGroup.setVisibility(View.VISIBLE);
                waitingTitle.setText(R.string.waiting_for_candidate);
                waitingSubtitle.setText(R.string.candidate_has_not_connected);
            }
        }
    }

    /**
     * Candidate-only: clears the abandoned flag; before the start the banner says an interviewer
     * joined and hides both action buttons. erizoClient must be non-null.
     */
    private void notifyInterviewerJoined()
    {
        Log.d(TAG, "Interviewer joined");
        if (isCandidate())
        {
            multiSessionClient.setCandidateAbandoned(false);
            if (erizoClient.getState() == ErizoClient.State.STARTED)
            {
                waitingBanner.setVisibility(View.GONE);
            }
            else
            {
                waitingBanner.setVisibility(View.VISIBLE);
                waitingTitle .setText(R.string.interviewer_has_joined);
                waitingSubtitle.setText(R.string.waiting_for_interview_to_start);

                ((View) inviteCandidate.getParent()).setVisibility(View.GONE);
                ((View) beginInterview .getParent()).setVisibility(View.GONE);
            }
        }
    }

    /**
     * Candidate-only: shows the waiting banner with no action buttons.
     */
    private void notifyAllInterviewersLeft()
    {
        Log.d(TAG, "All interviewers left");
        if (isCandidate())
        {
            waitingBanner.setVisibility(View.VISIBLE);
            waitingTitle.setText(R.string.waiting_for_interviewer);
            ((View) inviteCandidate.getParent()).setVisibility(View.GONE);
            ((View) beginInterview .getParent()).setVisibility(View.GONE);
        }
    }

    /**
     * Chooses the main-view stream from audio levels; does nothing while the main view is covered
     * or a stream is pinned.
     */
    private void findLoudestSpeaker()
    {
        if (!enableMainView || pinnedStream != null)
        {
            return;
        }

        // Special case if there is only the local stream
        if (subNameGroups.size() == 1 && subNameGroups.keySet().contains(erizoClient.getLocalStream()))
        {
            focusVideo(erizoClient.getLocalStream());
            return;
        }

        // Only remote streams compete; ties keep the one met first.
        ErizoStream loudestSpeaker = null;
        for (ErizoStream stream : subNameGroups.keySet())
        {
            if (stream.isLocal())
                continue;

            if (loudestSpeaker == null || stream.getAudioLevel() > loudestSpeaker.getAudioLevel())
            {
                loudestSpeaker = stream;
            }
        }

        if (loudestSpeaker == null)
        {
            return;
        }

        // Example: with a remote stream active and the loudest at 0.3, a switch 1500 ms after the
        // last one proceeds while one after 600 ms is skipped; an empty or local main view is
        // always replaced. The timer also resets when the loudest is already active.
        if ((loudestSpeaker.getAudioLevel() > 0.05 && (lastSpeakerSwitch + 1000) < SystemClock.elapsedRealtime())
                || activeStream == null || activeStream.isLocal())
        {
            focusVideo(loudestSpeaker);
            lastSpeakerSwitch = SystemClock.elapsedRealtime();
        }
    }

    /**
     * Tapping the pinned thumbnail again unpins it. The pinned stream is shown with a white
     * border, and after unpinning the active stream gets the blue border back; automatic switching
     * resumes on the next audio update.
     */
    private void pinVideo(ErizoStream stream)
    {
        if (pinnedStream != null)
        {
            subNameGroups.get(pinnedStream).findViewById(R.id.sub_background).setBackgroundColor(Color.TRANSPARENT);
        }
        if (stream != pinnedStream)
        {
            pinnedStream = stream;
        }
        else
        {
            pinnedStream = null;
        }

        if (pinnedStream != null)
        {
            focusVideo(pinnedStream);
            subNameGroups.get(pinnedStream).findViewById(R.id.sub_background).setBackgroundResource(R.drawable.white_square_black_bg);
        }
        else if (activeStream != null)
        {
            subNameGroups.get(activeStream).findViewById(R.id.sub_background).setBackgroundResource(R.drawable.blue_square_black_bg);
        }
    }

    /**
     * Moves video between mainRender and thumbnails. The old active stream's track drops the
     * renderer recorded for mainRender and gets a new one for its thumbnail; the new stream's
     * track drops its thumbnail renderer and gets one for mainRender.
     */
    private void focusVideo(ErizoStream newStream)
    {
        if (newStream != activeStream)
        {
            // Move the previously active stream back to its thumbnail
            if (activeStream != null)
            {
                View rView = subNameGroups.get(activeStream);
                if (rView != null)
                {
                    rView.findViewById(R.id.sub_background).setBackgroundColor(Color.TRANSPARENT);
                    SurfaceViewRenderer videoRender = (SurfaceViewRenderer) rView.findViewById(R.id.sub_render);
                    if (activeStream.getMediaStream() != null && activeStream.getMediaStream().videoTracks.size() > 0)
                    {
                        activeStream.getMediaStream().videoTracks.get(0).removeRenderer(videoRenderers.get(mainRender));
                        VideoRenderer videoRenderer = new VideoRenderer(videoRender);
                        activeStream.getMediaStream().videoTracks.get(0).addRenderer(videoRenderer);
                        videoRenderers.put(videoRender, videoRenderer);
                    }
                }
            }
            activeStream = newStream;
            // While the main view is disabled the stream is only recorded as active and its video
            // stays on the thumbnail.
            if (activeStream != null && enableMainView)
            {
                View nView = subNameGroups.get(activeStream);
                if (nView != null)
                {
                    nView.findViewById(R.id.sub_background).setBackgroundResource(R.drawable.blue_square_black_bg);
                    SurfaceViewRenderer videoRender = (SurfaceViewRenderer) nView.findViewById(R.id.sub_render);
                    if (activeStream.getMediaStream() != null && activeStream.getMediaStream().videoTracks.size() > 0)
                    {
                        activeStream.getMediaStream().videoTracks.get(0).removeRenderer(videoRenderers.get(videoRender));
                        VideoRenderer videoRenderer = new VideoRenderer(mainRender);
                        activeStream.getMediaStream().videoTracks.get(0).addRenderer(videoRenderer);
                        videoRenderers.put(mainRender, videoRenderer);
                        mainRender.setMirror(activeStream.isLocal());
                    }
                    else
                    {
                        // A stream without a video track cannot fill the main view, so nothing is
                        // marked active and a later call can pick another stream.
                        activeStream = null;
                    }
                }
            }
        }
    }

    /**
     * MultiSessionListener Methods
     */

    @Override public void onCandidateGone(MultiSessionClient client)
    {
        // Shares the manager-side banner update used when the candidate's stream leaves the room.
        Log.d(TAG, "Candidate is gone, showing waiting banner");
        notifyCandidateLeft();
    }

    @Override public void onCandidateBusy(MultiSessionClient client, String room)
    {
        // Manager-only: the banner names the candidate's current session, looked up from the room
        // code multiSessionClient reports.
        Log.d(TAG, "Candidate is busy, showing waiting banner. Candidate is in room " + room);
        if (!isCandidate())
        {
            waitingBanner.setVisibility(View.VISIBLE);
            ((View) beginInterview .getParent()).setVisibility(View.GONE);
            ((View) inviteCandidate.getParent()).setVisibility(View.GONE);
            titleGroup.setVisibility(View.VISIBLE);
            waitingSubtitle.setText(Html.fromHtml(getString(R.string.candidate_is_busy_in_session,
                    liveInfo.getNameForSessionCode(multiSessionClient.getCandidateRoom()))));
        }
    }

    @Override public void onCandidateCanBeInvited(MultiSessionClient client)
    {
        // Manager-only: shows the invite button. A candidate in the lobby or with no reported room
        // gets the joined text; otherwise the text names the manager's active session.
        Log.d(TAG, "Candidate is ready to be invited, showing button");
        if (!isCandidate())
        {
            waitingBanner.setVisibility(View.VISIBLE);
            ((View) beginInterview .getParent()).setVisibility(View.GONE);
            ((View) inviteCandidate.getParent()).setVisibility(View.VISIBLE);
            titleGroup.setVisibility(View.GONE);

            if (multiSessionClient.getCandidateRoom() == null || "lobby".equals(multiSessionClient.getCandidateRoom()))
            {
                waitingSubtitle.setText(R.string.candidate_has_joined);
            }
            else
            {
                waitingSubtitle.setText(Html.fromHtml(getString(R.string.candidate_is_alone, getActiveSession().name)));
            }
        }
    }

    /**
     * Reuses the same banner logic as a candidate stream appearing in the room.
     */
    @Override public void onCandidateInRoom(MultiSessionClient client)
    {
        Log.d(TAG, "Candidate is in the room and ready");
        notifyCandidateJoined();
    }

    /**
     * Disconnect reports from any other MultiSessionClient instance are ignored.
     */
    @Override public void onDisconnect(MultiSessionClient client)
    {
        if (client == multiSessionClient)
        {
            LiveConnectionErrorWithRetryFragment.getInstance().show(getSupportFragmentManager(), "frag_retry_fragment");
        }
    }

    /**
     * AudioOnly Mode interface
     */

    private void initAudioOnlyMode()
    {
        // Display audio icons over all thumbnails
        for (View streamView : this.subNameGroups.values())
        {
            // Thumbnails created later get their icon in initStreamView instead.
            addAudioOnlyOverlay(streamView);
        }

        // Place a real icon in the video area
        ViewGroup mainVideoFrame = this.mutedVideoFrame;
        // The main video area is covered by a black panel with the mute icon, a larger title and
        // the audio-only subtitle; the video-mute button and its spacer are then hidden.
        int padding = (int) getResources().getDimension(R.dimen.live_mute_main_padding);
        View muteOverlay = getLayoutInflater().inflate(R.layout.view_live_mute_overlay, mainVideoFrame, false);
        muteOverlay.setPadding(padding, 0, padding, 0);
        muteOverlay.setBackgroundColor(Color.BLACK);

        muteOverlay.findViewById(R.id.mute_icon).setVisibility(View.VISIBLE);

        ((TextView) muteOverlay.findViewById(R.id.mute_title)).
                setTextSize(TypedValue.COMPLEX_UNIT_PX, getResources().getDimension(R.dimen.live_audio_only_title_size));
        TextView muteSubtitle = (TextView) muteOverlay.findViewById(R.id.mute_subtitle);
        muteSubtitle.setText(R.string.live_audio_only_subtitle);
        muteSubtitle.setTextSize(TypedValue.COMPLEX_UNIT_PX,
                getResources().getDimension(R.dimen.live_audio_only_sub_title_size));

        mainVideoFrame.addView(muteOverlay);

        findViewById(R.id.live_btn_mute_video).setVisibility(View.GONE);
        findViewById(R.id.mute_spacer).setVisibility(View.GONE);
    }

    /**
     * Adds the compact icon-only overlay to a thumbnail, as the first child of its root group;
     * title, subtitle and divider are hidden.
     */
    private void addAudioOnlyOverlay(View streamView)
    {
        int topPadding = (int) getResources().getDimension(R.dimen.live_mute_sub_top_padding);
        View muteOverlay = getLayoutInflater().inflate(R.layout.view_live_mute_overlay, (ViewGroup) streamView, false);
        muteOverlay.setPadding(muteOverlay.getLeft(), topPadding, muteOverlay.getRight(), muteOverlay.getBottom());
        muteOverlay.findViewById(R.id.mute_title).setVisibility(View.GONE);
        muteOverlay.findViewById(R.id.mute_subtitle).setVisibility(View.GONE);
        muteOverlay.findViewById(R.id.divider).setVisibility(View.GONE);
        ((ViewGroup) streamView).addView(muteOverlay, 0);
    }

    /**
     * Applies a video mute change to every thumbnail and to the main area. Overlays are found by
     * their id, so repeating a call adds nothing twice and removes nothing already gone.
     */
    private void refreshMuteStatus(boolean isMuted, String muteAuth)
    {
        // Update overlays over all thumbnails
        for (View streamView : this.subNameGroups.values())
        {
            View muteOverlay = streamView.findViewById(R.id.live_mute_overlay);
            if (isMuted && muteOverlay == null)
            {
                // Disable video
                int topPadding = (int) getResources().getDimension(R.dimen.live_mute_sub_top_padding);
                muteOverlay = getLayoutInflater().inflate(R.layout.view_live_mute_overlay, (ViewGroup) streamView, false);
                muteOverlay.setPadding(muteOverlay.getLeft(), topPadding, muteOverlay.getRight(), muteOverlay.getBottom());
                muteOverlay.findViewById(R.id.mute_title).setVisibility(View.GONE);
                ((TextView) muteOverlay.findViewById(R.id.mute_subtitle)).setVisibility(View.GONE);
                muteOverlay.findViewById(R.id.divider).setVisibility(View.GONE);
                ((ViewGroup) streamView).addView(muteOverlay, 0);
            }
            else if (!isMuted && muteOverlay != null)
            {
                ((ViewGroup) streamView).removeView(muteOverlay);
            }
        }

        // Update real overlay in the video area
        ViewGroup mainVideoFrame = this.mutedVideoFrame;
        // The main-area overlay names whoever disabled the video.
        View muteOverlay = mainVideoFrame.findViewById(R.id.live_mute_overlay);
        if (isMuted && muteOverlay == null)
        {
            int padding = (int) getResources().getDimension(R.dimen.live_mute_main_padding);
            muteOverlay = getLayoutInflater().inflate(R.layout.view_live_mute_overlay, mainVideoFrame, false);
            muteOverlay.setPadding(padding, 0, padding, 0);
            muteOverlay.setBackgroundColor(Color.BLACK);

            muteOverlay.findViewById(R.id.mute_icon).setVisibility(View.VISIBLE);
            ((TextView) muteOverlay.findViewById(R.id.mute_title)).
                    setTextSize(TypedValue.COMPLEX_UNIT_PX, getResources().getDimension(R.dimen.live_audio_only_title_size));
            TextView muteSubtitle = (TextView) muteOverlay.findViewById(R.id.mute_subtitle);
            muteSubtitle.setText(getString(R.string.video_feed_disabled_by, muteAuth));
            muteSubtitle.setTextSize(TypedValue.COMPLEX_UNIT_PX,
                    getResources().getDimension(R.dimen.live_audio_only_sub_title_size));

            mainVideoFrame.addView(muteOverlay);
        }
        else if (!isMuted && muteOverlay != null)
        {
            mainVideoFrame.removeView(muteOverlay);
        }

        // The button shows checked while local video is being sent.
        View v = findViewById(R.id.live_btn_mute_video);
        if (v != null && v instanceof CheckableImageView)
        {
            ((CheckableImageView) v).setChecked(!erizoClient.isVideoMuted());
        }
    }

    /**
     * Relevant Clicks
     */

    public void onScreenClicked()
    {
        // Cancels any queued fade, stops a running one and restores full opacity before restarting
        // the hide timer; in audio-only mode the controls stay on screen.
        handler.removeMessages(MSG_HIDE_BUTTON_GROUP);
        buttonGroup.clearAnimation();
        buttonGroup.setVisibility(View.VISIBLE);
        buttonGroup.setAlpha(1.0f);
        if (!isAudioOnly())
        {
            handler.sendEmptyMessageDelayed(MSG_HIDE_BUTTON_GROUP, BUTTON_VISIBLE_DURATION);
        }
    }

    /**
     * Toggles local audio; the button shows checked while the microphone is live.
     */
    public void onMuteClicked(CheckableImageView v)
    {
        erizoClient.getLocalStream().toggleAudioMute();
        v.setChecked(!erizoClient.getLocalStream().isMuted());
    }

    /**
     * Synchronized, and creates the client only once, so getChatClient and onCreate can both call
     * it.
     */
    private synchronized void initChat()
    {
        if (this.chatClient == null)
        {
            chatClient = new ChatClient(this, getCode(), getUsername(), getUserFullName());
            chatClient.register(this);
        }
    }

    /**
     * The chat covers the video, so the main view is disabled and cleared; onBackStackChanged
     * re-enables it when the back stack empties.
     */
    public void onChatClicked()
    {
        LiveChatFragment fragment = new LiveChatFragment();
        getSupportFragmentManager()
                .beginTransaction()
                .setCustomAnimations(R.anim.document_in, R.anim.document_out, R.anim.document_in, R.anim.document_out)
                .replace(R.id.live_chat_group_frag, fragment, "frag_live_chat")
                .addToBackStack(null)
                .commit();
        enableMainView = false;
        focusVideo(null);
    }

    /**
     * Clears the main view first so the speaker search starts from nothing; a pinned stream then
     * takes the main view again with its white border.
     */
    public void enableMainView()
    {
        enableMainView = true;
        focusVideo(null);
        findLoudestSpeaker();
        if (pinnedStream != null)
        {
            focusVideo(pinnedStream);
            subNameGroups.get(pinnedStream).findViewById(R.id.sub_background).setBackgroundResource(R.drawable.white_square_black_bg);
        }
    }

    /**
     * Read by the chat fragment to keep its content above the portrait thumbnail strip.
     */
    public int requiredChatMarginBottom()
    {
        return requiredChatMarginBottom;
    }

    /**
     * Candidates get the on-demand info fragment, managers the manager info fragment; both use the
     * tag onGlobalLayout looks up, and the main view is disabled as for chat.
     */
    public void onInfoClicked()
    {
        getSupportFragmentManager().beginTransaction()
                .setCustomAnimations(R.anim.document_in, R.anim.document_out, R.anim.document_in, R.anim.document_out)
                .replace(R.id.live_info_frag,
                        isCandidate()
                                ? LiveOnDemandInfoFragment.newInstance(true)
                                : LiveManagerInfoFragment .newInstance(getHost(), getUsername(), getCode()),
                        "frag_live_info")
                .addToBackStack(null)
                .commit();

        enableMainView = false;
        focusVideo(null);
    }

    /**
     * Candidates go straight to the leave confirmation; managers get the leave/end popup anchored
     * on the button.
     */
    public void onEndCallButtonPressed()
    {
        if (isCandidate())
            showLeaveInterviewDialog();
        else
            showLeavePopup();
    }

    private void showLeavePopup()
    {
        // The controls must not fade while the popup is open; dismissing it restarts the hide
        // timer.
        handler.removeMessages(MSG_HIDE_BUTTON_GROUP);

        // Example: after the start with only the candidate remote, only End is shown; before the
        // start only Leave; after the start with another interviewer, both appear with the
        // divider.
        boolean isInterviewStarted   = isInterviewStarted(),
                hasOtherInterviewers = erizoClient.getRemoteStreams().size() > 1
                        || (erizoClient.getRemoteStreams().size() == 1 && !erizoClient.getRemoteStreams().get(0).isCandidate());
        boolean showLeaveButton    = !isInterviewStarted || hasOtherInterviewers;
        boolean showEndButton      = isInterviewStarted;

        View view = getLayoutInflater().inflate(R.layout.popup_end_live_interview, null, false);
        TextView leaveButton = (TextView) view.findViewById(R.id.leave_interview);
        leaveButton.setText(isMultiSession() ? R.string.leave_session : R.string.leave_interview);
        leaveButton .setOnClickListener(this);
        leaveButton .setVisibility(showLeaveButton ? View.VISIBLE : View.GONE);

        TextView endButton = (TextView) view.findViewById(R.id.end_interview);
        endButton.setText(isMultiSession() ? R.string.end_session : R.string.end_interview);
        endButton   .setOnClickListener(this);
        endButton   .setVisibility(showEndButton   ? View.VISIBLE : View.GONE);

        boolean showDivider = leaveButton.getVisibility() == View.VISIBLE && endButton.getVisibility() == View.VISIBLE;
        view.findViewById(R.id.divider).setVisibility(showDivider ? View.VISIBLE : View.GONE);

        endCallPopupWindow = new PopupWindow(this);
        endCallPopupWindow.setContentView(view);
        endCallPopupWindow.setBackgroundDrawable(getResources().getDrawable(R.drawable.popout_border));
        endCallPopupWindow.setFocusable(true);
        endCallPopupWindow.setOutsideTouchable(true);
        endCallPopupWindow.setWindowLayoutMode(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        endCallPopupWindow.setOnDismissListener(new PopupWindow.OnDismissListener()
        {
            @Override public void onDismiss()
            {
                if (!isAudioOnly())
                {
                    handler.sendEmptyMessageDelayed(MSG_HIDE_BUTTON_GROUP, BUTTON_VISIBLE_DURATION);
                }
            }
        });
        endCallPopupWindow.showAsDropDown(endCallButton);
    }

    /**
     * With a client present, leaving only sets the flag and disconnects; onRoomDisconnected then
     * chooses between the survey and a plain exit.
     */
    public void showLeaveInterviewDialog()
    {
        new AlertDialog.Builder(this)
                .setTitle  (R.string.leave_interview_title)
                .setMessage(R.string.leave_interview_msg)
                .setPositiveButton(R.string.yes, new DialogInterface.OnClickListener()
                {
                    @Override public void onClick(DialogInterface dialogInterface, int i)
                    {
                        if (erizoClient != null)
                        {
                            isLeaveRequested = true;
                            erizoClient.disconnect();
                        }
                        else if (isInterviewStarted())
                            onInterviewComplete();
                        else
                            onExitWithoutSurvey();
                    }
                })
                .setNegativeButton(R.string.no, null)
                .show();
    }

    /**
     * Wording switches between session and interview for multi-session interviews.
     */
    private void showEndInterviewForAllDialog()
    {
        new AlertDialog.Builder(this)
                .setTitle  (isMultiSession() ? R.string.end_session_title : R.string.end_interview_title)
                .setMessage(isMultiSession() ? R.string.end_session_msg   : R.string.end_interview_msg)
                .setPositiveButton(R.string.yes, new DialogInterface.OnClickListener()
                {
                    @Override public void onClick(DialogInterface dialogInterface, int i)
                    {
                        endInterviewForAll();
                    }
                })
                .setNegativeButton(R.string.no, null)
                .show();
    }

    /**
     * Sends the stop message through the room connection; no local state changes here.
     */
    private void endInterviewForAll()
    {
        erizoClient.sendApplicationMessage(ErizoClient.ApplicationMessage.INTERVIEW_STOPPED);
    }

    /**
     * Looks up the session whose code is the active room code.
     */
    public Session getActiveSession()
    {
        return liveInfo.getSessionFromCode(multiSessionClient.getActiveRoom());
    }

    public Session getSession(String sessionCode)
    {
        return liveInfo.getSessionFromCode(sessionCode);
    }

    /**
     * The session must be non-null; it is compared by code with the active room.
     */
    public boolean isActiveSession(Session s)
    {
        return s.code.equals(multiSessionClient.getActiveRoom());
    }

    /**
     * With no candidate present, the manager is asked to confirm before starting.
     */
    public void onBeginInterviewClicked()
    {
        if (isCandidatePresent)
        {
            onBeginInterviewIgnoreNoCandidate();
        }
        else
        {
            new LiveStartWithNoCandidateFragment().show(getSupportFragmentManager(), "frag_go_no_candidate");
        }
    }

    /**
     * Broadcasts the starting-soon message and marks this device as the one that sends
     * INTERVIEW_STARTED when the countdown ends.
     */
    public void onBeginInterviewIgnoreNoCandidate()
    {
        erizoClient.sendBroadcastMessage(ErizoClient.BroadcastMessage.INTERVIEW_STARTING_SOON);
        shouldStartInterview = true;
    }

    /**
     * Finds the stream behind the tapped thumbnail by view identity and toggles its pin.
     */
    public void onNameClicked(View v)
    {
        for (Map.Entry<ErizoStream, View> entry : this.subNameGroups.entrySet())
        {
            if (entry.getValue() == v)
            {
                pinVideo(entry.getKey());
                return;
            }
        }
    }

    /**
     * Pass-Through activity to erizo client and Shade JS model
     */

    @Override protected void onResume()
    {
        // After an interview has started the call kept running in the background, so the local
        // stream resumes and the notification goes away; otherwise, when onPause tore the
        // connection down, the connection test runs again.
        super.onResume();
        isActivityVisible = true;
        handler.resume();
        if (erizoClient != null && erizoClient.getLocalStream() != null && isInterviewStarted())
        {
            erizoClient.getLocalStream().onResume();
            ActiveSessionNotificationService.hideNotification(this);
        }
        else if (returnToTest)
        {
            onRetryConnectionTest();
        }
    }

    @Override protected void onPause()
    {
        // A started interview keeps running with the local stream paused and a notification shown;
        // before the start the connection is dropped and returnToTest is set for onResume.
        super.onPause();
        isActivityVisible = false;
        handler.pause();
        if (erizoClient != null && erizoClient.getLocalStream() != null && isInterviewStarted())
        {
            erizoClient.getLocalStream().onPause();
            ActiveSessionNotificationService.showNotification(this, getNotificationIcon(), getNotificationIntent());
        }
        else if (erizoClient != null)
        {
            disconnect();
            returnToTest = true;
        }
    }

    @Override protected void onDestroy()
    {
        // mainRender is null only when onCreate finished early, and then no surfaces were created.
        disconnect();

        if (mainRender != null)
        {
            for (View streamView : subNameGroups.values())
            {
                ((SurfaceViewRenderer) streamView.findViewById(R.id.sub_render)).release();
            }
            eglBase.release();
            mainRender.release();
        }

        if (audioHelper != null)
        {
            audioHelper.close(this);
        }
        ActiveSessionNotificationService.hideNotification(this);
        super.onDestroy();
    }

    /**
     * Every stream and client listener is removed before disconnecting so no callback reaches this
     * activity while it is being torn down; erizoClient is nulled, the other two clients stay
     * assigned.
     */
    private void disconnect()
    {
        if (erizoClient != null)
        {
            for (ErizoStream erizoStream : this.erizoClient.getRemoteStreams())
            {
                erizoStream.setAudioListener(null);
                erizoStream.setListener(null);
            }

            if (erizoClient.getLocalStream() != null)
            {
                erizoClient.getLocalStream().setListener(null);
                erizoClient.getLocalStream().setAudioListener(null);
            }

            erizoClient.setListener(null);
            erizoClient.disconnect();
            erizoClient = null;
        }
        if (multiSessionClient != null)
        {
            multiSessionClient.setListener(null);
            multiSessionClient.disconnect();
        }
        if (chatClient != null)
        {
            chatClient.disconnect();
        }
    }

    /**
     * Back Stack to Live Experience.
     */

    @Override public void onBackPressed()
    {
        // With an empty back stack back does nothing, so only the end-call controls close the
        // screen.
        if (getSupportFragmentManager().getBackStackEntryCount() > 0)
        {
            // A multi-session manager whose room is no longer valid lets the schedule fragment
            // handle back instead of popping.
            boolean stolen = isMultiSession() && !isCandidate() && !getMultiSessionClient().isMyRoomValid();
            if (stolen)
            {
                LiveScheduleFragment.onClickStolenBySchedule(this);
            }
            else
            {
                super.onBackPressed();
            }
        }
    }

    /**
     * Popping the last overlay fragment brings the main video back.
     */
    @Override public void onBackStackChanged()
    {
        if (getSupportFragmentManager().getBackStackEntryCount() == 0)
        {
            enableMainView();
        }
    }

    /**
     * ErizoClient Listener
     */

    @Override public void onRoomConnected(ErizoClient sender)
    {
        // On connect the local stream is published; a multi-session candidate first reports its
        // current room, and a candidate device marks itself present.
        Log.d(TAG, "Connected to Erizo");
        if (isMultiSession() && isCandidate())
        {
            multiSessionClient.setCurrentCandidateRoom();
        }
        sender.getLocalStream().publish();
        if (isCandidate())
        {
            isCandidatePresent = true;
        }
    }

    /**
     * The client reference is dropped first. ROOM_FULL and CONNECTED_ELSEWHERE show the forced-out
     * fragment; any other error goes to onWebRTCError with its ordinal, so codes follow the enum's
     * declaration order.
     */
    @Override public void onRoomDisconnected(ErizoClient sender, ErizoClient.ErizoError error)
    {
        Log.d(TAG, "Disconnected from Erizo");
        erizoClient.setListener(null);
        erizoClient = null;
        if (error == ErizoClient.ErizoError.ROOM_FULL ||
                error == ErizoClient.ErizoError.CONNECTED_ELSEWHERE)
        {
            getSupportFragmentManager().beginTransaction()
                    .add(LiveForcedOutErrorFragment.getInstance(error), "frag_live_forced_out")
                    .commitAllowingStateLoss();
        }
        else if (error != null)
        {
            onWebRTCError(error.ordinal());
        }
        else
        {
            // A null error is a normal disconnect; any open end-call popup is closed before the
            // outcome is chosen.
            if (endCallPopupWindow != null)
            {
                endCallPopupWindow.dismiss();
                endCallPopupWindow = null;
            }

            // Checked in order: a multi-session disconnect the user did not request ends only the
            // session; an ended interview or a candidate leaving after the client left NOT_STARTED
            // goes to the survey; any other requested leave exits; otherwise a visible activity
            // offers a retry.
            if (isMultiSession() && !isLeaveRequested)
            {
                onSessionEnded();
            }
            else if (isInterviewOver || (isCandidate() && isLeaveRequested && sender.getState() != ErizoClient.State.NOT_STARTED))
            {
                onInterviewComplete();
            }
            else if (isLeaveRequested)
            {
                onExitWithoutSurvey();
            }
            else if (isActivityVisible)
            {
                LiveConnectionErrorWithRetryFragment.getInstance().show(getSupportFragmentManager(), "frag_retry_fragment");
            }
        }
    }

    @Override public void onInterviewStarting(ErizoClient sender)
    {
        Log.d(TAG, "----- Interview Starting ------");
        // After 1 s the banner is replaced by a countdown shown as 5, 4, 3, 2, 1 at one-second
        // steps; it hides at 0, about 6 s after this callback.
        handler.postDelayed(new Runnable()
        {
            @Override public void run()
            {
                waitingBanner.setVisibility(View.GONE);
                countdownGroup.setVisibility(View.VISIBLE);
                countdownValue = 5;
                countdownText.setText(String.valueOf(countdownValue));
                handler.postDelayed(new Runnable()
                {
                    @Override public void run()
                    {
                        countdownValue--;
                        if (countdownValue == 0)
                        {
                            countdownGroup.setVisibility(View.GONE);
                            if (shouldStartInterview && !isCandidate())
                            {
                                erizoClient.sendApplicationMessage(ErizoClient.ApplicationMessage.INTERVIEW_STARTED);
                            }
                        }
                        else
                        {
                            countdownText.setText(String.valueOf(countdownValue));
                            // The runnable reposts itself until the value reaches zero.
                            handler.postDelayed(this, 1000);
                        }
                    }
                }, 1000);
            }
        }, 1000);
    }

    /**
     * Adds thumbnails for every remote stream not shown yet, including candidate streams and
     * interviewers held back from candidates before the start.
     */
    @Override public void onInterviewStarted(ErizoClient sender)
    {
        Log.d(TAG, "----- Interview Started ------");
        for (ErizoStream stream : sender.getRemoteStreams())
        {
            if (!subNameGroups.keySet().contains(stream))
            {
                if (stream.isCandidate())
                    addCandidateStream(stream);
                else
                    addParticipantStream(stream);
            }
        }
    }

    /**
     * The flag makes the following null-error onRoomDisconnected open the survey, unless the
     * multi-session branch there is taken first.
     */
    @Override public void onInterviewEnded(ErizoClient sender)
    {
        Log.d(TAG, "----- Interview Ended ------");
        isInterviewOver = true;
        erizoClient.disconnect();
    }

    /**
     * The local stream is ignored because initNewErizoClient already gave it a thumbnail.
     */
    @Override
    public void onStreamAdded(ErizoClient sender, ErizoStream stream)
    {
        Log.d(TAG, "New Erizo stream: " + stream.getUserFullName());
        if (stream.isLocal())
        {
            return;
        }

        if (stream.isCandidate())
        {
            notifyCandidateJoined();
            // If the interview has already started, add; otherwise we ready for interview
            if (this.isInterviewStarted())
                addCandidateStream(stream);
        }
        else
        {
            notifyInterviewerJoined();
            // Managers always see other interviewers; candidates only once the interview has started.
            if (!isCandidate() || isInterviewStarted())
                addParticipantStream(stream);
        }
    }

    /**
     * The sender must already have a thumbnail; its surface is initialised if needed and gets the
     * first video track.
     */
    @Override
    public void onMediaStreamAdded(ErizoStream sender, MediaStream mediaStream)
    {
        Log.d(TAG, "Media stream added to: " + sender.getUserFullName());
        SurfaceViewRenderer videoRender = (SurfaceViewRenderer) subNameGroups.get(sender).findViewById(R.id.sub_render);
        if (videoRender.getTag() == null)
        {
            videoRender.init(eglBase.getEglBaseContext(), null);
            videoRender.setTag(true);
        }
        if (mediaStream.videoTracks.size() > 0)
        {
            VideoRenderer videoRenderer = new VideoRenderer(videoRender);
            mediaStream.videoTracks.get(0).addRenderer(videoRenderer);
            videoRenderers.put(videoRender, videoRenderer);
        }

        // A media stream arriving counts as success and resets the shared retry counter.
        subscribeFailures = 0;

        // The main view takes this stream only when it is empty or shows the local preview.
        if (this.activeStream == null || this.activeStream.isLocal())
        {
            focusVideo(sender);
        }
    }

    /**
     * The sender must still have a thumbnail; only the record of its renderer is dropped.
     */
    @Override
    public void onMediaStreamRemoved(ErizoStream sender, MediaStream mediaStream)
    {
        Log.d(TAG, "Media stream removed from: " + sender.getUserFullName());
        SurfaceViewRenderer videoRender = (SurfaceViewRenderer) subNameGroups.get(sender).findViewById(R.id.sub_render);
        videoRenderers.remove(videoRender);
    }

    /**
     * Candidate streams also update the manager's banner; other streams may leave a candidate
     * alone.
     */
    @Override public void onStreamRemoved(ErizoClient sender, ErizoStream stream)
    {
        Log.d(TAG, "Erizo stream removed: " + stream.getUserFullName());
        if (stream.isCandidate())
        {
            removeCandidateStream(stream);
            notifyCandidateLeft();
        }
        else
        {
            removeParticipantStream(stream);
        }

        // A local stream has already gone through the branch above; removeStream tolerates the
        // missing thumbnail on the second pass.
        if (stream.isLocal())
        {
            removeParticipantStream(stream);
        }
    }

    /**
     * mutedBy is shown on the main-area overlay.
     */
    @Override public void onVideoMuted(ErizoClient sender, boolean isMuted, String mutedBy)
    {
        Log.d(TAG, "Video " + (isMuted ? "muted" : "unmuted") + " by: " + mutedBy);
        refreshMuteStatus(isMuted, mutedBy);
    }

    /**
     * Shows or hides the mute icon on that stream's thumbnail, if one is shown.
     */
    @Override public void onAudioMuted(ErizoStream sender, boolean isMuted)
    {
        Log.d(TAG, sender.getUserFullName() + "'s stream " + (isMuted ? "muted" : "unmuted"));
        View muteImage = subNameGroups.get(sender);
        if (muteImage != null)
        {
            ((ImageView) muteImage.findViewById(R.id.audio_mute)).setVisibility(isMuted ? View.VISIBLE : View.GONE);
        }
    }

    /**
     * A muted stream's meter shows zero; every audio update also reruns the speaker search.
     */
    @Override public void onAudioUpdated(ErizoStream sender, float level)
    {
        View nameGroup = subNameGroups.get(sender);
        if (nameGroup != null)
        {
            ((VolumeView) nameGroup.findViewById(R.id.volume)).setVolume(sender.isMuted() ? 0 : level);
        }
        findLoudestSpeaker();
    }

    @Override public void onSignalStrengthChanged(ErizoStream sender, int percent)
    {
        // Example: 60 percent shows bars 1 to 3; the first bar is always shown, even at 0.
        if (Log.isV) Log.v(TAG, "Bandwidth for " + sender.getUserFullName() + "  has a value of " + percent);
        View nameGroup = this.subNameGroups.get(sender);
        if (nameGroup != null)
        {
            View bandwidthView = nameGroup.findViewById(R.id.connection);
            View bandwidth1 = bandwidthView.findViewById(R.id.connection_bar_1);
            View bandwidth2 = bandwidthView.findViewById(R.id.connection_bar_2);
            View bandwidth3 = bandwidthView.findViewById(R.id.connection_bar_3);
            View bandwidth4 = bandwidthView.findViewById(R.id.connection_bar_4);

            bandwidth1.setVisibility(View.VISIBLE);
            bandwidth2.setVisibility(percent >= 25.0f ? View.VISIBLE : View.GONE);
            bandwidth3.setVisibility(percent >= 50.0f ? View.VISIBLE : View.GONE);
            bandwidth4.setVisibility(percent >= 75.0f ? View.VISIBLE : View.GONE);
        }
    }

    /**
     * Uses the counter shared with subscribe failures: the post-increment allows retries while it
     * is 0 to 4, so the sixth failure in a row is left alone until onMediaStreamAdded resets it.
     */
    @Override public void onPublishFailed(ErizoStream sender)
    {
        Log.d(TAG, "Publish failure");
        if (subscribeFailures++ < 5)
        {
            sender.publish();
        }
    }

    /**
     * Same shared limit as publishing.
     */
    @Override public void onSubscribeFailed(ErizoStream sender)
    {
        Log.d(TAG, "Subscribe failure");
        if (subscribeFailures++ < 5)
        {
            sender.subscribe();
        }
    }

    /**
     * Handlers / Update Actions
     */

    protected PauseHandler handler = new PauseHandler()
    {
        // Runs the delayed UI actions queued by the methods above through the PauseHandler, which
        // this activity pauses and resumes with its lifecycle.
        @Override protected void processMessage(Message msg)
        {
            switch (msg.what)
            {
                case MSG_HIDE_BUTTON_GROUP :
                    // Fades the controls out, then removes them from layout; onScreenClicked
                    // restores visibility and opacity.
                    AbstractLiveActivity.this.buttonGroup.animate()
                            .setDuration(FADE_DURATION)
                            .alpha(0.0f)
                            .setListener(new AnimatorListenerAdapter()
                            {
                                @Override public void onAnimationEnd(Animator animation)
                                {
                                    AbstractLiveActivity.this.buttonGroup.setVisibility(View.GONE);
                                }
                            });
                    break;

                case MSG_CHAT_REFRESH :
                    // Reads the count from chatClient, so a chat refresh requires the client to
                    // exist.
                    int numUnreadChats = chatClient.getNumUnreadMessages();
                    unreadChatMessages.setVisibility(numUnreadChats > 0 ? View.VISIBLE : View.GONE);
                    unreadChatMessages.setText(String.valueOf(numUnreadChats));
                    break;
            }
        }

        // Every message, whatever its code, gets the same answer.
        @Override protected boolean storeMessage(Message message) { return true; }
    };

    /**
     * Token Init Tasks
     */

    public abstract class TokenRefresh extends AsyncTask<Void, Void, Void>
    {
        /**
         * Written by the API callback and read in onPostExecute; success stays false on any error,
         * and interviewEnded is set only for the already-taken token error.
         */
        String response = null;
        boolean success = false;
        boolean interviewEnded = false;
        /**
         * Runs on the AsyncTask background thread. A null URL or interview code skips the request
         * and leaves success false, which onPostExecute reports as a token failure.
         */
        @Override protected Void doInBackground(Void ... voids)
        {
            AbstractLiveActivity activity = AbstractLiveActivity.this;
            String url      = getUrl();
            String docName  = AbstractLiveActivity.this.getCode();
            if (url == null || docName == null)
            {
                return null;
            }

            TelvoRioApi.BaseCallback callback = new TelvoRioApi.BaseCallback()
            {
                @Override public void onSuccess(TelvoRioApi.Response response)
                {
                    TokenRefresh.this.response = response.text;
                    TokenRefresh.this.success = true;
                }
                @Override public void onError(int code, String debugMessage, String userMessage)
                {
                    if (code == Constants.TOKEN_REFRESH_ALREADY_TAKEN_ERROR)
                    {
                        TokenRefresh.this.interviewEnded = true;
                    }
                }
            };

            TelvoRioApi api = new ApiProvider().getInstance();
            // Candidate requests also pass the interview code to the API client; manager requests
            // do not.
            if (isCandidate())
            {
                api.executeRequest(activity, new GetRequest(url), docName, callback);
            }
            else
            {
                api.executeRequest(activity, new GetRequest(url), callback);
            }
            return null;
        }

        protected abstract String getUrl();
    }

    /**
     * Fetches the room token for one room code and connects the current erizoClient with it.
     */
    public class RefreshTokens extends TokenRefresh
    {
        private String room;
        public RefreshTokens(String room)
        {
            this.room = room;
        }

        @Override protected String getUrl()
        {
            return Endpoints.fetchTokensUrl(getHost(), room);
        }

        /**
         * authToken is required. turnServers is optional and is null when absent. Both a parse
         * failure and a failed request report error code -2, except that a 412 ends the interview.
         */
        @Override protected void onPostExecute(Void aVoid)
        {
            // The already-taken error ends the interview instead of reporting a failure.
            if (interviewEnded)
            {
                onInterviewComplete();
                return;
            }
            if (this.success)
            {
                getServerLogger().log("Token refresh success.  Attempting to connect.");
                try
                {
                    JSONObject jsonResponse = new JSONObject(this.response);
                    String token = jsonResponse.getString("authToken");
                    JSONArray turnServers = jsonResponse.optJSONArray("turnServers");
                    // The token connects whichever client erizoClient holds when the task
                    // finishes; the client's listener callbacks then drive the room.
                    erizoClient.connect(token, turnServers);
                }
                catch (JSONException e)
                {
                    onWebRTCError(Constants.ERROR_AUTH_TOKEN_FAILURE);
                }
            }
            else
            {
                // Network state is only logged, to tell an offline device apart from a server
                // failure; both paths report the same error code.
                ConnectivityManager cm = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
                NetworkInfo activeNetwork = cm.getActiveNetworkInfo();
                boolean isConnected = activeNetwork != null && activeNetwork.isConnectedOrConnecting();
                getServerLogger().log("Token refresh failed.  Network connected? " + isConnected);
                onWebRTCError(Constants.ERROR_AUTH_TOKEN_FAILURE);
            }
        }
    }


    /**
     * Shared token flow for ShareJS documents: the URL uses the client's document name and a
     * successful reply is passed to that client's connectToServer.
     */
    public abstract class RefreshShareJSToken extends TokenRefresh
    {
        @Override protected String getUrl()
        {
            return Endpoints.shareJsAuth(getHost(), getClient().getDocumentName());
        }

        /**
         * The server's reply must contain both "server" and "token". A failed request or a missing
         * field reports error code -2, except that a 412 ends the interview.
         */
        @Override protected void onPostExecute(Void aVoid)
        {
            if (interviewEnded)
            {
                onInterviewComplete();
                return;
            }
            if (!success)
            {
                getServerLogger().log("Share JS (" + getClient().getDocumentName() + ") token refresh failed (1).");
                onWebRTCError(Constants.ERROR_AUTH_TOKEN_FAILURE);
                return;
            }
            try
            {
                JSONObject jsonDocument = new JSONObject(this.response);
                String server = jsonDocument.getString("server");
                String token = jsonDocument.getString("token");
                getClient().connectToServer(server, token);
            }
            catch (JSONException e)
            {
                getServerLogger().log("Share JS (" + getClient().getDocumentName() + ") token refresh failed (2).");
                e.printStackTrace();
                onWebRTCError(Constants.ERROR_AUTH_TOKEN_FAILURE);
            }
        }

        protected abstract ShareJsClient getClient();
    }

    /**
     * Authorises the group chat document.
     */
    public class RefreshGroupChatToken extends RefreshShareJSToken
    {
        @Override protected ChatClient getClient()
        {
            return chatClient;
        }
    }

    /**
     * Authorises the document multiSessionClient uses to track room moves.
     */
    public class RefreshMultiSessionToken extends RefreshShareJSToken
    {
        @Override protected ShareJsClient getClient()
        {
            return multiSessionClient;
        }
    }
}
