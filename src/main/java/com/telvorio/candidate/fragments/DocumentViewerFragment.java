/*
 * Shows a downloaded interview document full screen over the activity. The document appears as a
 * base64 image in a WebView, a bitmap in a zoomable image view, or rendered PDF pages, with
 * paging, a loading and error state, and a countdown timer. openDocument and openSectionDocument
 * go through initDocument, which either creates one hidden fragment under a fixed tag or rewrites
 * the arguments of the existing one, and then show it with a zoom animation. Loader 0 is a
 * DownloadDocumentTask that fetches the URL on a background thread, wraps the response in a
 * DocumentResult, and reports progress and errors through the fragment's Handler. onLoadFinished
 * keeps that result, and loadPage renders the current page with at most one ChangePageTask at a
 * time, guarded by changePageLock. Bitmaps, the PDF data and the WebView are held here and freed
 * in onDestroy and in the loader's onReset.
 */
package com.telvorio.candidate.fragments;

import android.annotation.TargetApi;
import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.pdf.PdfRenderer;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.ParcelFileDescriptor;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.AsyncTaskLoader;
import android.support.v4.content.Loader;
import android.view.ContextThemeWrapper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.telvorio.accelerate.R;
import com.telvorio.api.inject.ApiProvider;
import com.telvorio.api.logging.Log;
import com.telvorio.api.model.Question;
import com.telvorio.api.network.TelvoRioApi;
import com.telvorio.api.network.RestClient;
import com.telvorio.api.network.requests.GetRequest;
import com.telvorio.api.network.requests.Request;
import com.telvorio.api.themes.CustomTheme;
import com.telvorio.api.utils.AssetLoader;
import com.telvorio.api.utils.Endpoints;
import com.telvorio.api.utils.FullscreenViewHelper;
import com.telvorio.api.utils.Utils;
import com.telvorio.candidate.interfaces.ExceptionHandler;
import com.telvorio.candidate.widgets.gesture.GestureImageView;
import com.shockwave.pdfium.PdfDocument;
import com.shockwave.pdfium.PdfiumCore;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * Serves as the loader callbacks for the document download, as the click listener for the close,
 * retry, page and image views, and as the scale listener that shows page navigation whenever the
 * user zooms.
 */
public class DocumentViewerFragment extends BaseFragment implements
    LoaderManager.LoaderCallbacks<DocumentViewerFragment.DocumentResult>, View.OnClickListener,
    GestureImageView.OnScaleChangedListener {

    private static final String TAG = "DocumentViewerFragment";

    /**
     * Fragment tag shared by findInstance and initDocument, so each activity holds a single viewer
     * instance that is reused across documents.
     */
    private static final String FRAG_DOCUMENT_VIEWER = "FRAG_DOCUMENT_VIEWER";

    /**
     * Argument keys kept in the fragment's Bundle. initDocument writes them, and updateTime
     * rewrites ARG_IS_PREPARE and ARG_TIME so that refreshTime can restore the timer after the
     * view is recreated.
     */
    public static final String ARG_SHOW_COUNTDOWN_PROGRESS = "ARG_SHOW_COUNTDOWN_PROGRESS";
    public static final String ARG_DOCUMENT_ID = "ARG_DOCUMENT_ID";
    public static final String ARG_SECTION_IMAGE = "ARG_SECTION_IMAGE";
    public static final String ARG_IS_PREPARE = "ARG_IS_PREPARE";
    public static final String ARG_TIME = "ARG_TIME";
    public static final String ARG_ZOOM_FROM_ID = "ARG_ZOOM_FROM_ID";

    /**
     * Sentinel document id: when passed to initDocument it marks a section image, and
     * onCreateLoader then builds the URL with getSectionUrl instead of the documents endpoint.
     */
    public static final String SECTION_DOCUMENT_ID = "SECTION";
    /**
     * Written by onSaveInstanceState and read back in onCreateView to restore whether the viewer
     * root was on screen.
     */
    public static final String SAVED_IS_VISIBLE = "document_is_visible";

    /**
     * Codes for messages handled by handler. The loader sends the first two from its background
     * thread, and showPageNavigation posts the last two for deferred show and hide.
     */
    private static final int MSG_PROGRESS_UPDATE = 0;
    private static final int MSG_DOWNLOAD_ERROR = 1;
    private static final int MSG_SHOW_PAGE_NAVIGATION = 2;
    private static final int MSG_HIDE_PAGE_NAVIGATION = 3;

    /**
     * Flipped on every updateTime call.
     */
    private boolean isIndicatorOn = false;
    /**
     * Timer mode that the bar maximum and title currently show, so updateTime resets them only
     * when the mode changes.
     */
    private boolean isShowingPrep = true;

    private WebView webview;
    private GestureImageView documentView;
    private ProgressBar progressBar;
    private View root;

    /**
     * Passed to each new DownloadDocumentTask. failoverToNonBase64 clears it after an
     * out-of-memory error, so later loads ask for Android bitmaps rather than base64 text.
     */
    private boolean isBase64Able = true;
    /**
     * Bitmap currently set on documentView. ChangePageTask recycles it when a different bitmap
     * replaces it, and onDestroy recycles it when the fragment goes away.
     */
    private Bitmap currentImageViewBitmap = null;
    /**
     * Set in onLoadFinished and read by paging and by each ChangePageTask. failoverToNonBase64
     * clears it while the reload runs.
     */
    private DocumentResult documentResult = null;
    private TextView timeRemaining;
    private TextView essayResponseTime;
    private ProgressBar timeRemainingBar;
    private View timerLayout;
    private TextView pageNumberView;

    /**
     * Running page render, or null when idle. Reads and writes happen under changePageLock, so
     * loadPage starts a new task only when none is pending.
     */
    private ChangePageTask changePageTask = null;
    private Object changePageLock = new Object();

    /**
     * Animates root from the view it was opened from (zoomView) and back again on close
     * (zoomBack).
     */
    private final FullscreenViewHelper fullscreenViewHelper = new FullscreenViewHelper();

    /**
     * Page navigation hides this long after the last user interaction.
     */
    private static final int MILLISECONDS_UNTIL_UI_HIDES = 3000;

    ApiProvider apiProvider = new ApiProvider();

    /**
     * An activity that implements this receives the document thumbnail each time a load finishes
     * with one.
     */
    public interface OnThumbnailDetermined {

        void onThumbnailDetermined(Bitmap thumbnail);

    }

    /**
     * Clock value of the previous logTime call; logTime uses it as the baseline for the next
     * elapsed time.
     */
    private long timeToLoad = 0;

    /**
     * The no-argument Handler binds to the looper of the thread that constructs the fragment.
     * Messages the loader sends from its background thread therefore change views on that thread.
     */
    private Handler handler = new Handler() {
        public void handleMessage(Message msg) {
            switch (msg.what) {
                // Sent by the loader's onBegin: shows the loading spinner once the request starts.
                case (MSG_PROGRESS_UPDATE) : {
                    progressBar.setVisibility(View.VISIBLE);
                    break;
                }
                case (MSG_DOWNLOAD_ERROR) : {
                    onDownloadError();
                    break;
                }
                // Deferred show and hide requests return here as system-triggered calls with delay
                // 0, which apply the change at once.
                case (MSG_SHOW_PAGE_NAVIGATION) : {
                    showPageNavigation(true, true, 0);
                    break;
                }
                case (MSG_HIDE_PAGE_NAVIGATION) : {
                    showPageNavigation(true, false, 0);
                    break;
                }
            }
        };
    };

    /**
     * Returns null when no viewer has been added under the tag.
     */
    public static final DocumentViewerFragment findInstance(FragmentActivity activity) {
        return (DocumentViewerFragment)activity.getSupportFragmentManager().findFragmentByTag(
            FRAG_DOCUMENT_VIEWER);
    }

    /**
     * Either creates the viewer or reuses the one already added, writing the new document's
     * arguments into its Bundle. A new fragment replaces the contents of frag_frame but is
     * committed hidden, so its view and loader start before openDocument shows it.
     */
    public static final DocumentViewerFragment initDocument(FragmentActivity activity,
        int zoomFromId, String documentId, boolean showCountdownProgress, int time, boolean isPrep) {
        FragmentManager fm = activity.getSupportFragmentManager();
        DocumentViewerFragment frag =
            (DocumentViewerFragment)fm.findFragmentByTag(FRAG_DOCUMENT_VIEWER);

        // On reuse, the live fragment's own Bundle is updated in place, so getArguments in later
        // callbacks sees the new values without setArguments.
        Bundle extras = frag == null ? new Bundle() : frag.getArguments();

        // A section image stores only the flag. For a document, the countdown, id, prepare state
        // and time are stored, and ARG_SECTION_IMAGE keeps whatever value it already had.
        if (SECTION_DOCUMENT_ID.equals(documentId)) {
            extras.putBoolean(ARG_SECTION_IMAGE, true);
        } else {
            extras.putBoolean(ARG_SHOW_COUNTDOWN_PROGRESS, showCountdownProgress);
            extras.putString(ARG_DOCUMENT_ID, documentId);
            extras.putBoolean(ARG_IS_PREPARE, isPrep);
            extras.putInt(ARG_TIME, time);
        }
        extras.putInt(ARG_ZOOM_FROM_ID, zoomFromId);

        // Only the first call creates and adds the fragment; later calls just rewrite its
        // arguments.
        if (frag == null) {
            frag = new DocumentViewerFragment();
            frag.setArguments(extras);
            fm.beginTransaction().replace(R.id.frag_frame, frag, FRAG_DOCUMENT_VIEWER).hide(frag)
                .commit();
        }

        return frag;
    }

    /**
     * Prepares the viewer for documentId and shows it. The show goes on the back stack, so Back
     * reverses it.
     */
    public static final void openDocument(final FragmentActivity activity, int zoomedFromId,
        String documentId, boolean showCountdownProgress, int time, boolean isPrep) {
        final int zoomId = zoomedFromId;
        final DocumentViewerFragment frag =
            initDocument(activity, zoomId, documentId, showCountdownProgress, time, isPrep);

        // On a first call the fragment was only just committed, so its view does not exist and
        // root is null. The zoom-in animation runs only when an existing view is reused.
        if (frag.root != null) {
            frag.root.setVisibility(View.INVISIBLE);
            // Posting runs the zoom after the pending layout pass, so both views are laid out when
            // zoomView measures them.
            frag.root.post(new Runnable() {
                @Override
                public void run() {
                    frag.fullscreenViewHelper.zoomView(activity.findViewById(zoomId), frag.root);
                }
            });
        }
        activity.getSupportFragmentManager().beginTransaction().show(frag).addToBackStack(null)
            .commit();
    }

    /**
     * Same flow as openDocument, for the section image: it passes the sentinel id, no countdown, a
     * time of 0 and no prepare phase.
     */
    public static final void openSectionDocument(final FragmentActivity activity, int zoomedFromId) {
        final int zoomId = zoomedFromId;
        final DocumentViewerFragment frag =
            initDocument(activity, zoomId, SECTION_DOCUMENT_ID, false, 0, false);

        if (frag.root != null) {
            frag.root.setVisibility(View.INVISIBLE);
            frag.root.post(new Runnable() {
                @Override
                public void run() {
                    frag.fullscreenViewHelper.zoomView(activity.findViewById(zoomId), frag.root);
                }
            });
        }
        activity.getSupportFragmentManager().beginTransaction().show(frag).addToBackStack(null)
            .commit();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Lets onCreateView restore whether the viewer was on screen.
        outState.putBoolean(SAVED_IS_VISIBLE, root.getVisibility() == View.VISIBLE ? true : false);
    }

    public String getDocumentId() {
        return getArguments().getString(ARG_DOCUMENT_ID);
    }

    /**
     * Builds the section image URL from the session host and the current section id.
     */
    public String getSectionUrl() {
        return Endpoints.sectionImageUrl(getState().getHost(), getState().getSection().id);
    }

    /**
     * Logs the time since the previous call and makes now the new baseline. Because onCreateView
     * and onLoadFinished both call it, the second log measures view creation to load completion.
     */
    public void logTime() {
        long currentTime = System.currentTimeMillis();
        long temp = timeToLoad;
        timeToLoad = currentTime;
        currentTime -= temp;

        if (com.telvorio.api.logging.Log.isV) {
            Log.v(TAG, "Document time to load..." + currentTime);
        }
    }

    /**
     * Reapplies the time and prepare flag last stored in the arguments, for example after the view
     * has been rebuilt.
     */
    public void refreshTime(Activity activity) {
        Bundle args = getArguments();
        int time = args.getInt(ARG_TIME);
        boolean isPrepare = args.getBoolean(ARG_IS_PREPARE);
        updateTime(activity, time, isPrepare);
    }

    /**
     * Stores the values in the arguments first, so refreshTime can replay them later. A time of
     * Integer.MAX_VALUE means unlimited: it hides the timer and skips every other update.
     */
    public void updateTime(Activity activity, int time, boolean isShowingPrep) {
        getArguments().putBoolean(ARG_IS_PREPARE, isShowingPrep);
        getArguments().putInt(ARG_TIME, time);
        if (time == Integer.MAX_VALUE) {
            timerLayout.setVisibility(View.INVISIBLE);
            return;
        } else {
            timerLayout.setVisibility(View.VISIBLE);
        }

        // Don't need to update max or title unless the prepare status changes.
        if (isShowingPrep != this.isShowingPrep) {
            // The bar maximum follows the phase: secondsToPrepare while preparing, maxDuration
            // while responding.
            Question question = getState().getQuestion();
            timeRemainingBar.setMax(isShowingPrep ? question.secondsToPrepare : question.maxDuration);
            essayResponseTime
                .setText(isShowingPrep ? getString(com.telvorio.api.R.string.essayPrepareTime)
                    : getString(com.telvorio.api.R.string.essayResponseTime));
            this.isShowingPrep = isShowingPrep;
        }

        timeRemaining.setText(Utils.formatTime(activity, time, com.telvorio.api.R.string.unlimited_time));
        timeRemainingBar.setProgress(time);

        // The progress drawable is swapped only when exactly 10 seconds of response time remain.
        // Prepare time never swaps it.
        if (time == 10 && !isShowingPrep) {
            timeRemainingBar.setProgressDrawable(getResources().getDrawable(
                R.drawable.response_time_progress_10seconds_drawable));
        }

        isIndicatorOn = !isIndicatorOn;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // Reuses loader 0 if it exists and is still live, for example across a configuration
        // change. A reset loader is restarted so that a fresh download begins.
        LoaderManager lm = getLoaderManager();
        Loader<DocumentResult> loader = lm.getLoader(0);
        if (loader != null && loader.isReset()) {
            lm.restartLoader(0, null, this);
        } else {
            lm.initLoader(0, null, this);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Need to do this to get the subsequently requested views to be the correct style.
        LayoutInflater inf = inflater.cloneInContext(new ContextThemeWrapper(getActivity(),
            R.style.Theme_TelvoRio_Question_Overlay));
        root = inf.inflate(R.layout.document_viewer, container, false);

        // Restores the visibility recorded by onSaveInstanceState. Without saved state, the
        // layout's own visibility stands.
        if (savedInstanceState != null) {
            boolean isVisible = savedInstanceState.getBoolean(SAVED_IS_VISIBLE, false);
            root.setVisibility(isVisible ? View.VISIBLE : View.INVISIBLE);
        }

        // Clears any start values tied to an earlier root, so onCloseRequest initializes the
        // helper against this new view.
        fullscreenViewHelper.resetInitialization();

        Bundle args = getArguments();
        // These defaults apply when the fragment has no arguments: the countdown is shown and the
        // content is treated as a document.
        boolean showCountdownProgress = true;
        boolean isSectionDoc = false;
        if (args != null) {
            showCountdownProgress = args.getBoolean(ARG_SHOW_COUNTDOWN_PROGRESS, true);
            isSectionDoc = args.getBoolean(ARG_SECTION_IMAGE, false);
        }

        // Frees a WebView left from an earlier view before the new layout's WebView is bound.
        destroyWebview();

        webview = (WebView)root.findViewById(R.id.documentView);
        webview.setScrollBarStyle(View.SCROLLBARS_INSIDE_OVERLAY);
        // Shows a blank page with a plain background until the first page result arrives.
        webview.loadData("<html><body bgcolor=\"#EEEEEE\" /></html>", "text/html", "utf-8");

        documentView = (GestureImageView)root.findViewById(R.id.imageView);
        documentView.setOnClickListener(this);
        documentView.setOnScaleChangedListener(this);

        pageNumberView = (TextView)root.findViewById(R.id.pageNumber);

        root.findViewById(R.id.nextPage).setOnClickListener(this);
        root.findViewById(R.id.prevPage).setOnClickListener(this);

        progressBar = (ProgressBar)root.findViewById(R.id.documentProgress);

        // A section image hides the whole timer frame, and the timer fields are bound only for
        // documents.
        if (isSectionDoc) {
            root.findViewById(com.telvorio.api.R.id.timerFrame).setVisibility(View.GONE);
        } else {
            ((ImageView)root.findViewById(R.id.recording_indicator)).setVisibility(showCountdownProgress ? View.GONE
                : View.VISIBLE);
            progressBar.setVisibility(showCountdownProgress ? View.VISIBLE : View.GONE);

            // A question that defines secondsToPrepare starts in the prepare phase and counts down
            // from that value; otherwise the count starts from maxDuration.
            isShowingPrep = getState().getQuestion().secondsToPrepare != null;

            int time =
                isShowingPrep ? getState().getQuestion().secondsToPrepare
                    : getState().getQuestion().maxDuration;
            timeRemaining = (TextView)root.findViewById(R.id.timeRemainingLabel);
            timeRemaining.setText(Utils.formatTime(getActivity(), time, com.telvorio.api.R.string.unlimited_time));
            essayResponseTime = (TextView)root.findViewById(R.id.essayResponseTime);
            essayResponseTime
                .setText(isShowingPrep ? getString(com.telvorio.api.R.string.essayPrepareTime)
                    : getString(com.telvorio.api.R.string.essayResponseTime));
            timeRemainingBar = (ProgressBar)root.findViewById(R.id.elapsedTimeBar);
            timeRemainingBar.setMax(time);
            timeRemainingBar.setProgress(time);
            timerLayout = root.findViewById(R.id.timerLayout);

            // Integer.MAX_VALUE marks an unlimited time, so the timer row stays hidden.
            if (time == Integer.MAX_VALUE) {
                timerLayout.setVisibility(View.INVISIBLE);
            }

            // Overwrites the initial label and bar with the time and phase stored in the arguments
            // by initDocument or the last updateTime.
            refreshTime(getActivity());
        }

        root.findViewById(R.id.btnClose).setOnClickListener(this);
        root.findViewById(R.id.uploadErrorButtonRetry).setOnClickListener(this);

        // Page navigation starts hidden; onLoadFinished decides whether it appears.
        showPageNavigation(true, false, 0);

        logTime();

        // Applies the interview's brand logo and primary color to the inflated views.
        String id = getState().getInterview().brand.localLogo;
        int primaryColor = getState().getInterview().brand.primaryColor;

        CustomTheme ct = new CustomTheme(id, primaryColor);
        ct.applyTheme(root);

        return root;
    }

    /**
     * Clears the image view before recycling its bitmap, so the view is not left holding a
     * recycled bitmap. Releasing the result frees its renderer, its thumbnail and, for Pdfium, the
     * temp PDF file.
     */
    @Override
    public void onDestroy() {
        Log.v(TAG, "onDestroy");
        super.onDestroy();
        if (documentView != null) {
            documentView.setImageBitmap(null);
        }
        if (currentImageViewBitmap != null) {
            currentImageViewBitmap.recycle();
            currentImageViewBitmap = null;
        }
        if (documentResult != null) {
            documentResult.release();
            documentResult = null;
        }
        destroyWebview();
    }

    private void destroyWebview() {
        if (webview != null) {
            // Loads a blank page before destroy, so the current content is unloaded first.
            webview.loadUrl("about:blank");
            webview.destroy();
            webview = null;
        }
    }

    /**
     * Hides the spinner and offers the retry button. The handler runs this for MSG_DOWNLOAD_ERROR,
     * and onLoadFinished runs it when no usable result arrives.
     */
    private void onDownloadError() {
        progressBar.setVisibility(View.GONE);
        root.findViewById(R.id.errorText).setVisibility(View.VISIBLE);
        root.findViewById(R.id.uploadErrorButtonRetry).setVisibility(View.VISIBLE);
    }

    private void retryDownload() {
        LoaderManager loaderManager = getLoaderManager();
        // Restarting resets the old loader, whose onReset releases its result, and runs a new
        // download through onCreateLoader.
        loaderManager.restartLoader(0, null, this);
        progressBar.setVisibility(View.VISIBLE);
        root.findViewById(R.id.errorText).setVisibility(View.GONE);
        root.findViewById(R.id.uploadErrorButtonRetry).setVisibility(View.GONE);
    }

    /**
     * Puts the base64 page into the HTML template through its format specifier and loads it with
     * zoom and a wide viewport. If building the large string runs out of memory, it switches to
     * bitmap loading instead.
     */
    private void initWebView(String base64PngImage) {
        try {
            String template = getDocumentViewerHtml(getActivity());
            String html = String.format(template, base64PngImage);
            WebSettings ws = webview.getSettings();
            ws.setBuiltInZoomControls(true);
            ws.setSupportZoom(true);
            ws.setLoadWithOverviewMode(true);
            ws.setUseWideViewPort(true);
            ws.setAllowFileAccess(true);
            webview.loadData(html, "text/html", "utf-8");
        } catch (OutOfMemoryError oome) {
            Log.w(TAG, "Out of memory formatting base64.  Revert to android bitmap.");
            failoverToNonBase64();
        }
    }

    private void failoverToNonBase64() {
        // With the flag false, the next DownloadDocumentTask asks only for Android bitmaps,
        // starting at sample size 2.
        isBase64Able = false;
        documentResult = null;
        System.gc();
        LoaderManager lm = getLoaderManager();
        // Destroying loader 0 before initLoader forces onCreateLoader to build a new task that
        // picks up the cleared flag; otherwise initLoader would reuse the old loader.
        lm.destroyLoader(0);
        lm.initLoader(0, null, this);
    }

    /**
     * Reads the viewer HTML template from assets. If the asset cannot be read, it logs and returns
     * an empty string.
     */
    protected String getDocumentViewerHtml(Context context) {
        try {
            return AssetLoader.LoadAssetAsString(context, "document.html");
        } catch (IOException e) {
            Log.e(TAG, "Error loading document viewer");
        }
        return "";
    }

    @Override
    public Loader<DocumentResult> onCreateLoader(int id, Bundle args) {
        // A section image uses the section endpoint; otherwise the documents endpoint is used with
        // the id from the arguments.
        String url =
            getArguments().getBoolean(ARG_SECTION_IMAGE, false) ? getSectionUrl() : Endpoints
                .documentsUrl(getState().getHost(), getDocumentId());
        Log.v(TAG, "Creating document loader... " + url);
        // isBase64Able is read when the loader is created, so changing it affects only loaders
        // created afterwards.
        DownloadDocumentTask task = new DownloadDocumentTask(getActivity(), apiProvider, url, getState().getCode(),
            isBase64Able);
        task.setProgressHandler(handler);
        return task;
    }

    @Override
    public void onLoadFinished(Loader<DocumentResult> loader, DocumentResult result) {
        // Rethrows any RuntimeException stored on the loader through setException, so it surfaces
        // on the main thread.
        if (loader instanceof ExceptionHandler) {
            RuntimeException e = ((ExceptionHandler)loader).getException();
            if (e != null) {
                throw e;
            }
        }

        Log.v(TAG, "Document loading finished...");

        // A null result or one with no pages counts as a failed download. This also covers a PDF
        // that could not be opened, whose getPageCount returns 0.
        if (result == null || result.getPageCount() <= 0) {
            Log.e(TAG, "Document failure to download...");
            onDownloadError();
        } else {
            documentResult = result;
            // Renders the page at currentPage. The activity then receives the thumbnail if it
            // implements OnThumbnailDetermined.
            loadPage();
            FragmentActivity activity = getActivity();
            Bitmap thumb = result.getThumbnail();
            if (activity instanceof OnThumbnailDetermined && thumb != null) {
                ((OnThumbnailDetermined)activity).onThumbnailDetermined(thumb);
            }
            progressBar.setVisibility(View.GONE);
        }
        // Schedules the navigation through the handler with a delay of 0: it shows for documents
        // with more than one page and hides otherwise.
        showPageNavigation(result != null && result.getPageCount() > 1, 0);

        Log.v(TAG, "Document processing finished...");
        logTime();
    }

    public DocumentResult getDocumentResult() {
        return documentResult;
    }

    /**
     * Public entry point. It always goes through the handler, because systemTriggered is false.
     */
    public void showPageNavigation(boolean fromUser, long delay) {
        showPageNavigation(false, fromUser, delay);
    }

    /**
     * @param systemTriggered called from a normal system event delayed view to show or hide elements
     * @param fromUser happened due to user
     * @param delay uptime at which to post the change; 0 applies it at once when system triggered
     */
    private void showPageNavigation(boolean systemTriggered, boolean fromUser, long delay) {
        // Only system-triggered calls with a delay of 0 change the views directly. Every other
        // call posts a message that comes back here with systemTriggered true.
        if (delay == 0 && systemTriggered) {
            // A request to show navigation is ignored until a document with at least two pages has
            // loaded; hiding is always applied.
            if (fromUser && (documentResult == null || documentResult.getPageCount() <= 1)) {
                Log.v(TAG, "Ignore show button request.  Not multi-page.");
                return;
            }

            Log.v(TAG, "Changing page visibility: " + fromUser);

            root.findViewById(R.id.nextPage).setVisibility(fromUser ? View.VISIBLE : View.GONE);
            root.findViewById(R.id.prevPage).setVisibility(fromUser ? View.VISIBLE : View.GONE);
            root.findViewById(R.id.pageNumber).setVisibility(fromUser ? View.VISIBLE : View.GONE);

            // Each show restarts the hide timer. For example, a tap at 2 s cancels the pending
            // hide and moves it to 5 s.
            if (fromUser) {
                handler.removeMessages(MSG_HIDE_PAGE_NAVIGATION);
                handler.sendEmptyMessageDelayed(MSG_HIDE_PAGE_NAVIGATION,
                    MILLISECONDS_UNTIL_UI_HIDES);
            }
        } else {
            // delay is passed as an absolute uptime. A value of 0 is already past, so the message
            // is handled on the next turn of the looper.
            handler.sendEmptyMessageAtTime(fromUser ? MSG_SHOW_PAGE_NAVIGATION
                : MSG_HIDE_PAGE_NAVIGATION, delay);
        }
    }

    @Override
    public void onLoaderReset(Loader<DocumentResult> loader) {
        Log.v(TAG, "Document loading reset...");
    }

    public boolean isDocumentVisible() {
        return root.getVisibility() == View.VISIBLE;
    }

    /**
     * Zooms the visible viewer back toward the view it was opened from. If the helper has no start
     * values, for example when the view was created after openDocument ran, it first initializes
     * them from ARG_ZOOM_FROM_ID.
     */
    public void onCloseRequest() {
        if (isDocumentVisible()) {
            if (!fullscreenViewHelper.isInitialized()) {
                Activity a = getActivity();
                View zoomView =
                    a != null ? a.findViewById(getArguments().getInt(ARG_ZOOM_FROM_ID)) : null;

                if (zoomView != null) {
                    fullscreenViewHelper.initialize(root);
                    fullscreenViewHelper.refreshStartValues(zoomView);
                }
            }

            fullscreenViewHelper.zoomBack(root);
        }
    }

    @Override
    public void onClick(View v) {
        // Tapping the image or a page button shows the navigation and restarts its 3 second hide
        // timer.
        switch (v.getId()) {
            case R.id.btnClose: {
                onCloseRequest();
                break;
            }

            case (R.id.imageView) : {
                showPageNavigation(true, true, 0);
                break;
            }

            case (R.id.nextPage) : {
                onNextPage();
                showPageNavigation(true, true, 0);
                break;
            }

            case (R.id.prevPage) : {
                onPrevPage();
                showPageNavigation(true, true, 0);
                break;
            }

            case (R.id.uploadErrorButtonRetry) : {
                retryDownload();
                break;
            }
        }
    }

    /**
     * Keeps currentPage within 0 to pageCount - 1. For example, with 3 pages a tap on page index 2
     * does nothing.
     */
    public void onNextPage() {
        if (documentResult != null && currentPage < documentResult.getPageCount() - 1) {
            ++currentPage;
            loadPage();
        }
    }

    /**
     * Lower bound of the page range: on page index 0 the previous button does nothing.
     */
    public void onPrevPage() {
        if (currentPage > 0) {
            --currentPage;
            loadPage();
        }
    }

    @Override
    public void onScaleChanged(float scale) {
        // Zooming goes through the handler path, so it shows the navigation on the next looper
        // turn.
        showPageNavigation(true, 0);
    }

    /**
     * Page the user last asked for. It can run ahead of the page a ChangePageTask is still
     * rendering.
     */
    private int currentPage = 0;

    /**
     * Updates the label at once, for example "1/3" for the first of three pages, or just "1" when
     * the count is unknown. If a render is already running, no new task starts; that task calls
     * loadPage again when it finishes, so rapid taps end with only the latest page rendered.
     */
    private void loadPage() {
        int count = documentResult != null ? documentResult.getPageCount() : 0;
        String total = count > 0 ? "/" + count : "";
        pageNumberView.setText((currentPage + 1) + total);
        synchronized (changePageLock) {
            if (changePageTask == null) {
                changePageTask = new ChangePageTask();
                changePageTask.execute();
            }
        }
    }

    /**
     * Renders a single page off the main thread. It captures the page index and the result when it
     * is constructed, so later paging or a result swap does not change what this task renders.
     */
    public class ChangePageTask extends AsyncTask<Void, Void, Object> {

        final int pageToLoad;
        final DocumentResult pageResult;

        ChangePageTask() {
            pageToLoad = currentPage;
            pageResult = documentResult;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }

        @Override
        protected Object doInBackground(Void... params) {
            // A page that has a base64 string goes to the WebView. Otherwise it is rendered to a
            // bitmap, which for PDFs is the slow step.
            String base64 = pageResult.getBase64Image(pageToLoad);
            if (base64 != null) {
                return base64;
            } else {
                return pageResult.getImage(pageToLoad);
            }
        }

        @Override
        protected void onPostExecute(Object result) {
            super.onPostExecute(result);
            // Local copies of the views: onDestroy can null webview while the task runs, and
            // viewsOK then skips every view update.
            WebView localWebview = webview;
            GestureImageView localImageView = documentView;

            boolean viewsOK = localWebview != null && localImageView != null;
            // The result is shown only if the user is still on the page this task rendered.
            if (viewsOK && currentPage == pageToLoad) {
                localWebview.setVisibility(View.GONE);
                localImageView.setVisibility(View.GONE);

                if (result instanceof String) {
                    localWebview.setVisibility(View.VISIBLE);
                    initWebView((String)result);
                } else if (result instanceof Bitmap) {
                    localImageView.setVisibility(View.VISIBLE);
                    // The image view lets go of the old bitmap before it is recycled. The identity
                    // check keeps a single-image document, which returns the same bitmap each
                    // time, from recycling the bitmap it is about to show.
                    localImageView.setImageBitmap(null);
                    if (currentImageViewBitmap != null && result != currentImageViewBitmap) {
                        currentImageViewBitmap.recycle();
                    }
                    currentImageViewBitmap = (Bitmap)result;
                    localImageView.setImageBitmap(currentImageViewBitmap);
                }
            }

            // Clears the slot and checks for newer requests under the lock, so a loadPage call
            // made during the render is never lost.
            synchronized (changePageLock) {
                changePageTask = null;
                if (currentPage != pageToLoad) {
                    loadPage();
                }
            }
        }

    }

    /**
     * PDF pages through Pdfium, used below Lollipop. Each page render and the first page count
     * open the temp file anew and close the document afterwards. release deletes the file.
     */
    static class PdfiumResult implements DocumentResult {
        int pageCount = -1;
        PdfiumCore pdfiumCore;
        PdfDocument document;
        Bitmap thumb;
        File pdfFile;

        public PdfiumResult(Context context, File pdfFile, Bitmap thumb) {
            this.thumb = thumb;
            pdfiumCore = new PdfiumCore(context);
            this.pdfFile = pdfFile;
        }

        /**
         * Fits the page into 2048 pixels on its longer side while keeping its aspect ratio. For
         * example, 612x792 points gives a ratio of 0.7727 and a size of 1583x2048.
         */
        private Bitmap getBitmap(int page) {
            Bitmap bitmap = null;
            try {
                ParcelFileDescriptor fd = ParcelFileDescriptor.open(pdfFile,
                    ParcelFileDescriptor.MODE_READ_ONLY);
                document = pdfiumCore.newDocument(fd);
            } catch (IOException e) {
                return null;
            }
            pdfiumCore.openPage(document, page);
            float ratio =
                ((float)pdfiumCore.getPageWidthPoint(document, page))
                    / pdfiumCore.getPageHeightPoint(document, page);
            int width = 2048;
            int height = 2048;

            if (ratio > 1) {
                height = (int)(width / ratio + 0.5f);
            } else {
                width = (int)(height * ratio + 0.5f);
            }

            // Halves both sides on each out-of-memory error: sample size 1, 2, 4 up to 32. A
            // 1583x2048 ARGB_8888 bitmap needs about 13 MB and the 791x1024 one about 3.2 MB. If
            // size 32 fails too, null is returned.
            int sampleSize = 1;
            while (bitmap == null && sampleSize <= 32) {
                try {
                    bitmap =
                        Bitmap.createBitmap(width / sampleSize, height / sampleSize,
                            Bitmap.Config.ARGB_8888);
                } catch (OutOfMemoryError o) {
                    sampleSize *= 2;
                }
            }
            if (bitmap != null) {
                // Renders at the allocated size, so the downsampled bitmap still holds the whole
                // page.
                pdfiumCore.renderPageBitmap(document, bitmap, page, 0, 0, width / sampleSize, height
                    / sampleSize);
            }
            pdfiumCore.closeDocument(document);
            return bitmap;
        }

        @Override
        public Bitmap getImage(int page) {
            return getBitmap(page);
        }

        @Override
        public Bitmap getThumbnail() {
            return thumb;
        }

        @Override
        public int getPageCount() {
            // -1 means not yet counted. A successful count is cached. A failure to open the file
            // returns 0 without caching, so the next call tries again.
            if (pageCount == -1) {
                try {
                    ParcelFileDescriptor fd = ParcelFileDescriptor.open(pdfFile,
                        ParcelFileDescriptor.MODE_READ_ONLY);
                    document = pdfiumCore.newDocument(fd);
                } catch (IOException e) {
                    return 0;
                }
                pageCount = pdfiumCore != null && document != null ? pdfiumCore.getPageCount(document) : 0;
                pdfiumCore.closeDocument(document);
            }
            return pageCount;
        }

        @Override
        public void release() {
            // Recycles the thumbnail and deletes the temp PDF, which this object owns from the
            // moment it is built.
            if (thumb != null) {
                thumb.recycle();
                thumb = null;
            }
            if (pdfFile != null) {
                pdfFile.delete();
            }
        }

        @Override
        public String getBase64Image(int page) {
            // Pdfium pages are bitmaps only, so ChangePageTask always falls back to getImage.
            return null;
        }
    }

    /**
     * PDF pages through the platform PdfRenderer on API 21 and up. The file is opened once in the
     * constructor. getImage and release are synchronized, so a background render and a release on
     * the main thread cannot overlap.
     */
    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    static class PdfRendererResult implements DocumentResult {
        PdfRenderer pdfRenderer;
        Bitmap thumb;

        /**
         * If the file cannot be opened, pdfRenderer stays null and the descriptor is closed.
         */
        public PdfRendererResult(File debugPdfFile, Bitmap thumb) {
            this.thumb = thumb;
            ParcelFileDescriptor fd = null;
            try {
                fd = ParcelFileDescriptor.open(debugPdfFile, ParcelFileDescriptor.MODE_READ_ONLY);
                pdfRenderer = new PdfRenderer(fd);
            } catch (IOException e) {
                // The renderer stays null; getPageCount then reports no pages.
                if (fd != null) {
                    try {
                        fd.close();
                    } catch (IOException ignored) {
                    }
                }
            }
            // The open descriptor keeps the data readable after the file is removed.
            debugPdfFile.delete();
        }

        /**
         * PdfRenderer allows one open page at a time. Synchronizing and closing the page before
         * returning keeps renders in sequence. Sizing and out-of-memory downsampling match
         * PdfiumResult: the longer side is at most 2048 pixels, halved down to a sample size of
         * 32.
         */
        public synchronized Bitmap getImage(int page) {
            if (pdfRenderer == null)
                return null;
            PdfRenderer.Page pdfPage = pdfRenderer.openPage(page);
            float ratio = ((float)pdfPage.getWidth()) / pdfPage.getHeight();
            int width = 2048;
            int height = 2048;

            if (ratio > 1) {
                height = (int)(width / ratio + 0.5f);
            } else {
                width = (int)(height * ratio + 0.5f);
            }

            int sampleSize = 1;
            Bitmap bitmap = null;
            while (bitmap == null && sampleSize <= 32) {
                try {
                    bitmap =
                        Bitmap.createBitmap(width / sampleSize, height / sampleSize,
                            Bitmap.Config.ARGB_8888);
                } catch (OutOfMemoryError o) {
                    sampleSize *= 2;
                }
            }

            if (bitmap != null) {
                // With no clip and no transform, the page is scaled to fill the whole bitmap,
                // whatever its sample size.
                pdfPage.render(bitmap, null, null, PdfRenderer.Page.RENDER_MODE_FOR_DISPLAY);
            }

            pdfPage.close();
            return bitmap;
        }

        public Bitmap getThumbnail() {
            return thumb;
        }

        public synchronized void release() {
            if (pdfRenderer != null) {
                pdfRenderer.close();
                pdfRenderer = null;
            }

            if (thumb != null) {
                thumb.recycle();
                thumb = null;
            }
        }

        public int getPageCount() {
            // 0 when the renderer failed to open, which onLoadFinished reports as a download
            // error.
            return pdfRenderer != null ? pdfRenderer.getPageCount() : 0;
        }

        public String getBase64Image(int page) {
            return null;
        }
    }

    /**
     * A single bitmap image with one page. The same bitmap serves as page and thumbnail, so the
     * thumbnail passed to the activity is recycled along with it by release.
     */
    static class ImageDocumentResult implements DocumentResult {
        Bitmap image;

        public ImageDocumentResult(Bitmap image) {
            this.image = image;
        }

        /**
         * The page index is ignored, because every page maps to the one image.
         */
        public Bitmap getImage(int page) {
            return image;
        }

        public Bitmap getThumbnail() {
            return image;
        }

        public void release() {
            if (image != null) {
                image.recycle();
                image = null;
            }
        }

        public String getBase64Image(int page) {
            return null;
        }

        public int getPageCount() {
            return 1;
        }
    }

    /**
     * A single image delivered as base64 text for the WebView, with an optional decoded thumbnail.
     * getImage returns null, so pages render only through the WebView.
     */
    static class WebImageDocumentResult implements DocumentResult {
        final Bitmap thumbnail;
        final String base64Image;

        public WebImageDocumentResult(String base64Image, Bitmap thumbnail) {
            this.thumbnail = thumbnail;
            this.base64Image = base64Image;
        }

        public Bitmap getImage(int page) {
            return null;
        }

        public Bitmap getThumbnail() {
            return thumbnail;
        }

        public void release() {
            if (thumbnail != null) {
                thumbnail.recycle();
            }
        }

        public int getPageCount() {
            return 1;
        }

        public String getBase64Image(int page) {
            // Only page 0 exists; any other index returns null.
            return page == 0 ? base64Image : null;
        }
    }

    /**
     * Contract used by ChangePageTask and onLoadFinished. A non-null getBase64Image is shown in
     * the WebView; otherwise getImage supplies a bitmap. A page count of 0 or less means failure,
     * and release frees whatever the result holds.
     */
    public interface DocumentResult {

        public Bitmap getImage(int page);

        public String getBase64Image(int page);

        public Bitmap getThumbnail();

        public int getPageCount();

        public void release();
    }

    /**
     * Loader that downloads the document and builds a DocumentResult from the API callbacks.
     * loadInBackground reads result right after executeRequest returns, so it expects onSuccess or
     * onError to have run by then. Progress and errors also reach the fragment as messages on
     * handler.
     */
    public static class DownloadDocumentTask extends AsyncTaskLoader<DocumentResult> implements
        ExceptionHandler, TelvoRioApi.Callback {
        private final String url;
        private final String code;
        private final boolean tryBase64;
        final ApiProvider apiProvider;
        private DocumentResult result;
        private Handler handler;
        private boolean hasError = false;
        private RuntimeException exception;
        public DownloadDocumentTask(Context context, ApiProvider apiProvider, String url, String code,
            boolean tryBase64) {
            super(context);
            this.url = url;
            this.code = code;
            this.tryBase64 = tryBase64;
            this.apiProvider = apiProvider;
        }

        public void setProgressHandler(Handler handler) {
            this.handler = handler;
        }

        public void setException(RuntimeException exception) {
            this.exception = exception;
        }

        @Override
        public RuntimeException getException() {
            return exception;
        }

        /**
         * Retries with coarser sampling until a result arrives or an error is reported. For
         * example, with tryBase64 it tries 1, 2, 4, 8, 16, 32, and without it 2, 4, 8, 16, 32. If
         * every attempt comes back empty, it returns null.
         */
        @Override
        public DocumentResult loadInBackground() {
            int sampleSize = tryBase64 ? 1 : 2;
            while (sampleSize <= 32 && result == null && !hasError) {
                boolean isGif = url.endsWith(".gif") || url.endsWith(".gif/");
                RestClient.ImageType imageType;
                // Base64 text is requested only for a GIF URL, ending in .gif or .gif/, on the
                // first attempt at full size. Every other attempt asks for a sampled Android
                // bitmap.
                if (isGif && tryBase64 && sampleSize == 1) {
                    imageType = new RestClient.ImageType(RestClient.ImageTypeEnum.BASE64, sampleSize);
                } else {
                    imageType = new RestClient.ImageType(RestClient.ImageTypeEnum.ANDROID_BITMAP, sampleSize);
                }
                Request request = new GetRequest(url).setImageType(imageType);
                apiProvider.getInstance().executeRequest(getContext(), request, code, this);
                if (result == null && !hasError) {
                    sampleSize *= 2; // 2 4 8 16 32
                    Log.i(TAG, "No result, downsampling request: " + sampleSize);
                    System.gc();
                }
            }

            return result;
        }

        @Override
        public void deliverResult(DocumentResult result) {
            // A result that arrives after a reset is dropped. Otherwise it is cached so
            // onStartLoading can deliver it again without downloading.
            if (isReset()) {
                return;
            }
            this.result = result;
            super.deliverResult(result);
        }

        /**
         * Starts an asynchronous load of the document data. When the result is ready the callbacks
         * will be called on the UI thread. If a previous load has been completed and is still valid the
         * result may be passed to the callbacks immediately.
         */
        @Override
        protected void onStartLoading() {
            // Redelivers a cached result at once and downloads again only when there is none or
            // the content has changed.
            if (result != null) {
                deliverResult(result);
            }
            if (takeContentChanged() || result == null) {
                forceLoad();
            }
        }

        /**
         * This is a soft pause of the loader that cancels any running load. This is called by
         * onReset().
         */
        @Override
        protected void onStopLoading() {
            cancelLoad();
        }

        /**
         * This is where de-allocation happens.
         */
        @Override
        protected void onReset() {
            // Releases the cached result's bitmaps and files, and clears hasError so that a
            // restart downloads again instead of stopping at once.
            super.onReset();
            onStopLoading();
            hasError = false;
            if (result != null) {
                result.release();
            }
            result = null;
        }

        @Override
        public void onWaitingForNetwork() {
            Log.v(TAG, "onWaitingForNetwork...");
        }

        @Override
        public void onBegin(int index, int count) {
            Log.v(TAG, "onBegin...");
            // The handler is optional: it is null unless setProgressHandler was called.
            if (handler != null) {
                handler.sendMessage(handler.obtainMessage(MSG_PROGRESS_UPDATE, 0, 0));
            }
        }

        @Override
        public void onError(int status, String msg, String data) {
            Log.e(TAG, "Document error on download: " + status + " " + msg + " " + data);
            // Setting hasError ends the retry loop in loadInBackground. The posted message shows
            // the fragment's error state.
            hasError = true;
            if (handler != null) {
                handler.sendMessage(handler.obtainMessage(MSG_DOWNLOAD_ERROR, 0, 0));
            }
        }

        @Override
        public void onSuccess(TelvoRioApi.Response response) {
            // A response with no bitmap, no text and no extra data is reported as an error.
            if (response.bitmap == null && (response.text == null || response.text.length() == 0)
                && response.extra == null) {
                onError(-1, "No valid image data returned",
                    "response.bitmap was null and response.text was empty");
            }
            // Text takes precedence: it becomes a single base64 page, and any bitmap in the same
            // response becomes its thumbnail.
            if (response.text != null) {
                result = new WebImageDocumentResult(response.text, response.bitmap);
            } else {
                if (response.extra instanceof RestClient.PDFBytes) {
                    RestClient.PDFBytes bytes = (RestClient.PDFBytes)response.extra;
                    // The PDF bytes go to a temp file in the cache directory, named after the last
                    // segment of the URL, because both renderers read from a file descriptor.
                    String name = Uri.parse(this.url).getLastPathSegment();
                    try {
                        File tempPdfFile = File.createTempFile(name, null, getContext().getCacheDir());
                        FileOutputStream out = new FileOutputStream(tempPdfFile);
                        try {
                            out.write(bytes.getBytes());
                        } finally {
                            out.close();
                        }

                        // PdfRenderer on Lollipop and above, Pdfium below. Both keep
                        // response.bitmap as the thumbnail.
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                            result = new PdfRendererResult(tempPdfFile, response.bitmap);
                        } else {
                            result = new PdfiumResult(getContext(), tempPdfFile, response.bitmap);
                        }
                    } catch (IOException e) {
                        Log.e(TAG, "Error writing PDF bytes to file");
                        // A failed file write is treated like onError: it stops the retry loop and
                        // shows the error state.
                        hasError = true;
                        if (handler != null) {
                            handler.sendMessage(handler.obtainMessage(MSG_DOWNLOAD_ERROR, 0, 0));
                        }
                    }
                } else if (response.bitmap != null) {
                    result = new ImageDocumentResult(response.bitmap);
                }
            }
        }

        @Override
        public void onLogout() {
            Log.e(TAG, "onLogout");
        }

        @Override
        public void onRetry(long delayMs) {
        }

    }
}
