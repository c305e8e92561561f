/*
 * Downloads one document and shows it in a dialog fragment that is added hidden and then revealed.
 * The document can be a single image, a GIF drawn as base64 HTML in a WebView, or a PDF rendered
 * page by page. openDocument calls initDocument to register the fragment, and onActivityCreated
 * starts loader 0, a DownloadDocumentTask. That task requests the URL with a growing sample size
 * and wraps the response in one of three DocumentResult types. onLoadFinished stores the result
 * and calls loadPage, whose ChangePageTask fetches the page off the main thread and puts it in the
 * WebView or the GestureImageView. A Handler carries progress, error and navigation messages from
 * the loader callbacks to the UI. currentPage, documentResult and changePageTask are shared
 * between the click handlers and the page task.
 */
package com.telvorio.api.fragments;

import android.annotation.TargetApi;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.graphics.pdf.PdfRenderer;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.ParcelFileDescriptor;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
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
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.telvorio.api.R;
import com.telvorio.api.exceptions.ExceptionHandler;
import com.telvorio.api.inject.ApiProvider;
import com.telvorio.api.logging.Log;
import com.telvorio.api.network.TelvoRioApi;
import com.telvorio.api.network.RestClient;
import com.telvorio.api.network.requests.GetRequest;
import com.telvorio.api.network.requests.Request;
import com.telvorio.api.utils.AssetLoader;
import com.telvorio.api.widgets.gesture.GestureImageView;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * Subclasses supply the download URL and an optional progress drawable. The fragment itself acts
 * as the loader callbacks, the click listener for every button and the image, and the zoom
 * listener.
 */
public abstract class AbstractDocumentViewerFragment extends DialogFragment implements
        LoaderManager.LoaderCallbacks<AbstractDocumentViewerFragment.DocumentResult>,
        View.OnClickListener, GestureImageView.OnScaleChangedListener {
    public static final String TAG = "AbstractDocumentViewerFragment";

    /**
     * initDocument reuses any fragment already registered under this tag instead of adding a
     * second one, and findInstance looks it up by the same tag.
     */
    protected static final String FRAG_DOCUMENT_VIEWER = "FRAG_DOCUMENT_VIEWER";
    /**
     * onCreateView reads this with a default of true, so a missing bundle or key shows the
     * progress bar.
     */
    public static final String ARG_SHOW_COUNTDOWN_PROGRESS = "ARG_SHOW_COUNTDOWN_PROGRESS";
    /**
     * Delay in milliseconds before page navigation and filename are hidden again after they were
     * shown.
     */
    private static final int MILLISECONDS_UNTIL_UI_HIDES = 3000;


    private boolean isIndicatorOn = false;
    private boolean isShowingPrep = true;
    /**
     * onCreateLoader reads this for each new loader. failoverToNonBase64 is the only shown code
     * that clears it, and nothing shown sets it back.
     */
    private boolean isBase64Able = true; //Set false if web view has issues with base64

    /**
     * The bitmap now set on documentView. ChangePageTask recycles the previous one when it swaps
     * pages, and onDestroy recycles the last one.
     */
    private Bitmap currentImageViewBitmap = null;

    /**
     * Returns null when no fragment has been registered under FRAG_DOCUMENT_VIEWER in this
     * activity.
     */
    public static final AbstractDocumentViewerFragment findInstance(FragmentActivity activity) {
        return (AbstractDocumentViewerFragment) activity.getSupportFragmentManager()
                .findFragmentByTag(FRAG_DOCUMENT_VIEWER);
    }

    /**
     * If a viewer already exists, it is returned unchanged, and newDoc, showCountdownProgress and
     * frameLayoutId are ignored. Otherwise newDoc gets its arguments and is put into the container
     * hidden, so it is created and starts its download before it is visible.
     */
    public static final AbstractDocumentViewerFragment initDocument(FragmentActivity activity, AbstractDocumentViewerFragment newDoc, boolean showCountdownProgress, int frameLayoutId) {
        FragmentManager supportFragmentManager = activity.getSupportFragmentManager();
        AbstractDocumentViewerFragment document = findInstance(activity);
        if (document == null) {
            document = newDoc;
            final Bundle b = new Bundle();
            b.putBoolean(ARG_SHOW_COUNTDOWN_PROGRESS, showCountdownProgress);
            document.setArguments(b);
            FragmentTransaction transaction = supportFragmentManager.beginTransaction();
            // replace removes whatever fragment currently occupies frameLayoutId before adding
            // this one.
            transaction.replace(frameLayoutId, document, FRAG_DOCUMENT_VIEWER).hide(document).commit();

        }
        return document;
    }

    /**
     * The show is added to the back stack, so popping it reverses the transaction and hides the
     * viewer with the document_out pop animation.
     */
    public static final void openDocument(FragmentActivity activity, AbstractDocumentViewerFragment docToOpen, boolean showCountdownProgress, int frameLayoutId) {
        AbstractDocumentViewerFragment document = initDocument(activity, docToOpen, showCountdownProgress, frameLayoutId);
        FragmentTransaction transaction = activity.getSupportFragmentManager().beginTransaction();
        transaction.setCustomAnimations(R.anim.document_in, R.anim.document_in, R.anim.document_out, R.anim.document_out).show(document).addToBackStack(null).commit();

    }

    /**
     * The view fields are bound in onCreateView. root is later used to look up the error,
     * navigation and filename views by id.
     */
    private GestureImageView documentView;
    private WebView webview;
    private TextView pageNumberView;
    private TextView filename;
    private TextView timeRemaining;
    private ImageView recordIndicator;
    private TextView essayResponseTime;
    private ProgressBar timeRemainingBar;
    private View timerLayout;
    private View root;
    private ProgressBar progressBar;


    /**
     * Logs the time elapsed since the previous call. The first call measures from zero, so in
     * practice the call in onLoadFinished reports the time since onCreateView.
     */
    public void logTime() {
        long last = timeToLoad;
        timeToLoad = System.currentTimeMillis();
        if (Log.isD)
            Log.d(TAG, "Document time to load..." + (timeToLoad - last));
    }

    private long timeToLoad = 0;
    private int currentPage = 0;


    /**
     * Does nothing until a result has arrived, and never moves past the last index. For example,
     * with 3 pages and currentPage 2 the page stays at 2.
     */
    public void onNextPage() {
        if (documentResult != null) {
            if (currentPage < documentResult.getPageCount() - 1) {
                ++currentPage;
                loadPage();
            }
        }
    }

    /**
     * currentPage can only be above 0 after onNextPage advanced it, which requires a result, so
     * this needs no null check of its own.
     */
    public void onPrevPage() {
        if (currentPage > 0) {
            --currentPage;
            loadPage();
        }
    }

    /**
     * Updates the label at once, for example "2/5" for index 1 of 5 pages, or just "1" when there
     * is no result yet. At most one ChangePageTask runs at a time. Clicks made while one is
     * running only change currentPage, and that task's onPostExecute calls loadPage again for the
     * newest page.
     */
    private void loadPage() {
        int pageCount = documentResult != null ? documentResult.getPageCount() : 0;
        String pageTotalCount = pageCount > 0 ? "/" + pageCount : "";
        pageNumberView.setText((currentPage + 1) + "" + pageTotalCount);
        synchronized (changePageLock) {
            if (changePageTask == null) {
                changePageTask = new ChangePageTask();
                changePageTask.execute();
            }
        }
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // Loader id 0 is the only id used. Every restart, destroy and reset in this class refers
        // to it.
        LoaderManager lm = getLoaderManager();
        // First check to see if the data is already available...
        final Loader<DocumentResult> loader = lm.getLoader(0);
        if (loader != null && loader.isReset()) {
            //restart loader if the loader has been reset.
            lm.restartLoader(0, null, this);
        } else {
            lm.initLoader(0, null, this);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        // The inflater is wrapped in the fragment's theme, so the layout is styled by getTheme()
        // even when the fragment sits in a container instead of being shown as a dialog.
        LayoutInflater wrappedInflater = inflater.cloneInContext(new ContextThemeWrapper(getActivity(), getTheme()));
        root = wrappedInflater.inflate(R.layout.document_viewer, container, false);

        boolean showCountdownProgress = getArguments() != null ? getArguments().getBoolean(ARG_SHOW_COUNTDOWN_PROGRESS, true) : true;
        // Releases a WebView left from an earlier onCreateView before the new layout's WebView is
        // taken.
        destroyWebview();
        webview = (WebView) root.findViewById(R.id.documentView);
        webview.setScrollBarStyle(View.SCROLLBARS_INSIDE_OVERLAY);
        // Shows an empty grey page in the WebView until the first page is loaded.
        webview.loadData("<html><body bgcolor=\"#EEEEEE\" /></html>", "text/html", "utf-8");

        documentView = (GestureImageView) root.findViewById(R.id.imageView);
        documentView.setOnClickListener(this);
        documentView.setOnScaleChangedListener(this);
        pageNumberView = (TextView) root.findViewById(R.id.pageNumber);

        // A subclass can return null to keep the drawable defined in the layout.
        Drawable drawable = getCustomProgressDrawable();
        progressBar = (ProgressBar) root.findViewById(R.id.documentProgress);
        if (drawable != null)
            progressBar.setProgressDrawable(drawable);
        progressBar.setVisibility(showCountdownProgress ? View.VISIBLE : View.GONE);

        root.findViewById(R.id.nextPage).setOnClickListener(this);
        root.findViewById(R.id.prevPage).setOnClickListener(this);
        root.findViewById(R.id.btnClose).setOnClickListener(this);
        root.findViewById(R.id.uploadErrorButtonRetry).setOnClickListener(this);
        // Hides navigation straight away. At this point documentResult is usually still null, so
        // the controls would be hidden either way.
        showPageNavigation(true, false, 0);
        logTime();
        return root;
    }

    /**
     * Read each time a loader is created. The URL's suffix decides GIF handling, and its last path
     * segment names the temporary PDF file.
     */
    protected abstract String getDocumentUrl();

    protected abstract Drawable getCustomProgressDrawable();

    /**
     * Subclasses override this to let showPageNavigation reveal the filename view together with
     * the page controls.
     */
    protected boolean showFilename() {
        return false;
    }

    /**
     * Owned by the fragment once onLoadFinished accepts it, and released in onDestroy.
     */
    private DocumentResult documentResult = null;
    /**
     * Non-null while a page load is running. All reads and writes of it happen under
     * changePageLock.
     */
    private ChangePageTask changePageTask = null;
    private Object changePageLock = new Object();

    /**
     * Detaches the bitmap from the view before recycling it, so the view never draws a recycled
     * bitmap. Resetting the loader then calls its onReset, which releases the same result object
     * again. ImageDocumentResult and PdfRendererResult null their fields, so that second call does
     * nothing.
     */
    @Override
    public void onDestroy() {
        if (Log.isD)
            Log.d(TAG, "onDestroy");
        super.onDestroy();
        //recycle bitmaps
        if (documentView != null)
            documentView.setImageBitmap(null);
        if (currentImageViewBitmap != null) {
            currentImageViewBitmap.recycle();
            currentImageViewBitmap = null;
        }
        if (documentResult != null) {
            documentResult.release();
            documentResult = null;
        }

        //loaders
        Loader<Object> loader = getLoaderManager().getLoader(0);
        if (loader != null) {
            loader.reset();
        }
        destroyWebview();
    }

    /**
     * Loads a blank page before destroy so the current content stops, and nulls the field so
     * repeated calls do nothing.
     */
    private void destroyWebview() {
        if (webview != null) {
            webview.loadUrl("about:blank");
            webview.destroy();
            webview = null;
        }
    }

    /**
     * Reached through MSG_DOWNLOAD_ERROR, so it always runs on the handler's thread even though
     * the error comes from a loader callback.
     */
    private void onDownloadError() {
        progressBar.setVisibility(View.GONE);
        root.findViewById(R.id.errorText).setVisibility(View.VISIBLE);
        root.findViewById(R.id.uploadErrorButtonRetry).setVisibility(View.VISIBLE);
    }

    /**
     * restartLoader drops the old loader, including its hasError flag, and builds a fresh
     * DownloadDocumentTask through onCreateLoader.
     */
    private void retryDownload() {
        getLoaderManager().restartLoader(0, null, this);
        progressBar.setVisibility(View.VISIBLE);
        root.findViewById(R.id.errorText).setVisibility(View.GONE);
        root.findViewById(R.id.uploadErrorButtonRetry).setVisibility(View.GONE);
    }

    /**
     * The base64 data is put into the HTML template with String.format, so the template must hold
     * a format specifier for it. Building that large string can run out of memory, and that
     * failure is handled by falling back to bitmaps.
     */
    private void initWebView(String image) {
        try {
            String actual = String.format(getDocumentViewerHtml(getActivity()), image);
            WebSettings webSettings = webview.getSettings();
            webSettings.setBuiltInZoomControls(true);
            webSettings.setSupportZoom(true);
            webSettings.setLoadWithOverviewMode(true);
            webSettings.setUseWideViewPort(true);
            webSettings.setAllowFileAccess(true);
            webview.loadData(actual, "text/html", "utf-8");
        } catch (OutOfMemoryError e) {
            if (Log.isW)
                Log.w(TAG, "Out of memory formatting base64.  Revert to android bitmap.");
            failoverToNonBase64();
        }
    }

    /**
     * With the flag cleared, the next loader starts at sample size 2 with ANDROID_BITMAP requests.
     * Destroying the loader before init forces a new loader instead of redelivering the cached
     * base64 result.
     */
    private void failoverToNonBase64() {
        isBase64Able = false;
        documentResult = null;
        System.gc();
        getLoaderManager().destroyLoader(0);
        getLoaderManager().initLoader(0, null, this);
    }

    /**
     * Subclasses may override this to supply other HTML. On a read failure the error is logged and
     * an empty template is returned.
     */
    protected String getDocumentViewerHtml(Context context) {
        try {
            return AssetLoader.LoadAssetAsString(context, "document.html");
        } catch (IOException e) {
            if (Log.isE)
                Log.e(TAG, "Error loading document viewer");
            return "";
        }
    }

    @Override
    public Loader<DocumentResult> onCreateLoader(int i, Bundle bundle) {
        String url = getDocumentUrl();
        if (Log.isD)
            Log.d(TAG, "Creating document loader... " + url);
        DownloadDocumentTask downloadDocumentTask = new DownloadDocumentTask(getActivity(), apiProvider, url, isBase64Able);
        downloadDocumentTask.setProgressHandler(handler);
        return downloadDocumentTask;
    }

    @Override
    public void onLoadFinished(Loader<DocumentResult> objectLoader, DocumentResult result) {
        if (objectLoader instanceof ExceptionHandler) {
            RuntimeException e = ((ExceptionHandler) objectLoader).getException();
            if (e != null)
                throw e;
        }
        if (Log.isD)
            Log.d(TAG, "Document loading finished...");

        if (result != null && result.getPageCount() > 0) {
            documentResult = result;
            loadPage();
            FragmentActivity activity = getActivity();
            final Bitmap thumbnail = result.getThumbnail();
            if (activity instanceof OnThumbnailDetermined && thumbnail != null) {
                ((OnThumbnailDetermined) activity).onThumbnailDetermined(thumbnail);
            }
            progressBar.setVisibility(View.GONE);
        } else {
            if (Log.isE)
                Log.e(TAG, "Document failure to download...");
        }
        // The public variant always goes through the handler, so the controls appear after this
        // callback finishes, with the page count of the new result.
        showPageNavigation(true, 0);

        if (Log.isD)
            Log.d(TAG, "Document processing finished...");
        logTime();
    }

    /**
     * Message codes for the handler. The loader posts the first two, and showPageNavigation posts
     * the last two.
     */
    private static final int MSG_PROGRESS_UPDATE = 0;
    private static final int MSG_DOWNLOAD_ERROR = 1;
    private static final int MSG_SHOW_PAGE_NAVIGATION = 2;
    private static final int MSG_HIDE_PAGE_NAVIGATION = 3;

    /**
     * The no-argument Handler binds to the Looper of the thread that builds the fragment, so the
     * view changes below run there and not on the loader's thread.
     */
    private Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case MSG_PROGRESS_UPDATE:
                    progressBar.setVisibility(View.VISIBLE);
                    break;
                case MSG_DOWNLOAD_ERROR:
                    onDownloadError();
                    break;
                case MSG_SHOW_PAGE_NAVIGATION:
                    showPageNavigation(true, true, 0);
                    break;
                case MSG_HIDE_PAGE_NAVIGATION:
                    showPageNavigation(true, false, 0);
                    break;
            }
        }
    };

    /**
     * Always posts through the handler, even with a delay of 0, so it can be called from outside
     * the handler's thread.
     */
    public void showPageNavigation(boolean show, long delay) {
        showPageNavigation(false, show, delay);
    }

    // Applies the navigation visibility right away only when immediate and without delay; otherwise posts it to the handler.
    private void showPageNavigation(boolean immediate, boolean show, long delay) {
        if (delay != 0 || !immediate) {
            handler.sendEmptyMessageDelayed(show ? MSG_SHOW_PAGE_NAVIGATION : MSG_HIDE_PAGE_NAVIGATION, delay);
        } else {
            // Navigation appears only when there is more than one page. The filename depends only
            // on show and showFilename.
            boolean hasMultiplePages = documentResult != null && documentResult.getPageCount() > 1;
            boolean doShowPageNavigation = show && hasMultiplePages;
            boolean doShowFilename = show && showFilename();
            root.findViewById(R.id.nextPage).setVisibility(doShowPageNavigation ? View.VISIBLE : View.GONE);
            root.findViewById(R.id.prevPage).setVisibility(doShowPageNavigation ? View.VISIBLE : View.GONE);
            root.findViewById(R.id.pageNumber).setVisibility(doShowPageNavigation ? View.VISIBLE : View.GONE);
            View filenameView = root.findViewById(R.id.filename);
            filenameView.setVisibility(doShowFilename ? View.VISIBLE : View.GONE);
            RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams) filenameView.getLayoutParams();
            // With a single page, the filename moves to the parent's bottom edge, because the page
            // number it would sit above stays hidden.
            if (!hasMultiplePages) {
                lp.addRule(RelativeLayout.ABOVE, 0);
                lp.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM, RelativeLayout.TRUE);
            } else {
                lp.addRule(RelativeLayout.ABOVE, R.id.pageNumber);
                lp.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM, 0);
            }
            // Any visible control restarts the hide timer. Removing the pending hide first means
            // each tap gets the full 3000 ms instead of the time left from an earlier tap.
            if (doShowPageNavigation || doShowFilename) {
                handler.removeMessages(MSG_HIDE_PAGE_NAVIGATION);
                handler.sendEmptyMessageDelayed(MSG_HIDE_PAGE_NAVIGATION, MILLISECONDS_UNTIL_UI_HIDES);
            }
        }
    }

    /**
     * Only logs. The fragment releases its own result in onDestroy.
     */
    @Override
    public void onLoaderReset(Loader<DocumentResult> objectLoader) {
        if (Log.isD)
            Log.d(TAG, "Document loading reset...");
    }

    /**
     * An activity implementing this gets the thumbnail in onLoadFinished. The bitmap stays owned
     * by the result, whose release recycles it.
     */
    public interface OnThumbnailDetermined {
        void onThumbnailDetermined(Bitmap bitmap);
    }

    /**
     * Passed to every loader. Its getInstance() supplies the client that runs the GET requests.
     */
    ApiProvider apiProvider = new ApiProvider();

    /**
     * Acts both as the loader and as the callback of its own requests. loadInBackground reads
     * result and hasError right after executeRequest returns, so it relies on the callbacks having
     * run by then.
     */
    public static class DownloadDocumentTask extends AsyncTaskLoader<DocumentResult> implements ExceptionHandler, TelvoRioApi.Callback {
        private final boolean tryBase64;
        private Handler handler;
        private DocumentResult result;
        private RuntimeException exception;
        private boolean hasError = false;
        private final String url;
        final ApiProvider apiProvider;

        public DownloadDocumentTask(Context context, ApiProvider apiProvider, String url, boolean tryBase64) {
            super(context);
            this.url = url;
            this.tryBase64 = tryBase64;
            this.apiProvider = apiProvider;
        }

        public void setProgressHandler(Handler handler) {
            this.handler = handler;
        }

        @Override
        public void setException(RuntimeException e) {
            exception = e;
        }

        @Override
        public RuntimeException getException() {
            return exception;
        }

        @Override
        public DocumentResult loadInBackground() {
            // Each empty attempt doubles the sample size up to 32. That gives six attempts (1 to
            // 32) when base64 is allowed and five (2 to 32) after the fallback. While hasError is
            // set the loop is skipped and null is returned at once, until onReset clears it.
            int sampleSize = tryBase64 ? 1 : 2;
            while (sampleSize <= 32 && result == null && !hasError) {
                // A GIF is recognised only by the URL suffix, with or without a trailing slash,
                // and below API 11 it is always treated as an ordinary image.
                boolean isGif = url.endsWith(".gif") || url.endsWith(".gif/");
                if (Build.VERSION.SDK_INT < 11) {
                    isGif = false;
                }
                RestClient.ImageType imageType;
                // Only the first attempt for a GIF asks for base64. Every downsampled retry asks
                // for an Android bitmap.
                if (isGif && tryBase64 && sampleSize == 1) {
                    imageType = new RestClient.ImageType(RestClient.ImageTypeEnum.BASE64, sampleSize);
                } else {
                    imageType = new RestClient.ImageType(RestClient.ImageTypeEnum.ANDROID_BITMAP, sampleSize);
                }
                Request r = new GetRequest(url).setImageType(imageType);
                apiProvider.getInstance().executeRequest(getContext(), r, this);
                // Neither a result nor an error came back, so the next attempt asks for an image
                // with half the width and height.
                if (result == null && !hasError) {
                    sampleSize *= 2;
                    if (Log.isI)
                        Log.i(TAG, "No result, downsampling request: " + sampleSize);
                    System.gc();
                }
            }
            return result;
        }

        /**
         * Called when there is new data to deliver to the client.  The
         * super class will take care of delivering it; the implementation
         * here just adds a little more logic.
         */
        @Override
        public void deliverResult(DocumentResult result) {
            if (isReset()) {
                // An async query came in while the loader is stopped.  We
                // don't need the result.
                return;
            }
            // The result is cached so onStartLoading can hand it back at once without downloading
            // again.
            this.result = result;

            super.deliverResult(result);
        }

        /**
         * Handles a request to start the Loader.
         */
        @Override
        protected void onStartLoading() {
            if (result != null) {
                deliverResult(result);
            }
            // A new download starts only when content changed or nothing is cached, so returning
            // to a started loader reuses the earlier document.
            if (takeContentChanged() || result == null) {
                forceLoad();
            }
        }

        /**
         * Handles a request to stop the Loader.
         */
        @Override
        protected void onStopLoading() {
            // Attempt to cancel the current load task if possible.
            cancelLoad();
        }

        /**
         * Handles a request to completely reset the Loader.
         */
        @Override
        protected void onReset() {
            // Cancels any running load, clears the error flag so a later load can try again, and
            // frees the cached result's bitmaps or renderer.
            super.onReset();

            onStopLoading();
            hasError = false;

            // At this point we can release the resources associated with the result.
            if (result != null) {
                result.release();
            }
            result = null;
        }


        @Override
        public void onWaitingForNetwork() {
            if (Log.isD)
                Log.d(TAG, "onWaitingForNetwork...");
        }

        /**
         * The progress bar is shown through the handler because this callback is not on the UI
         * thread.
         */
        @Override
        public void onBegin(int id, int attempt) {
            if (Log.isD)
                Log.d(TAG, "onBegin...");
            if (handler != null)
                handler.sendMessage(handler.obtainMessage(MSG_PROGRESS_UPDATE, 0, 0));

        }

        /**
         * Setting hasError ends the downsampling loop in loadInBackground after the current
         * request.
         */
        @Override
        public void onError(int code, String message, String reason) {
            if (Log.isE)
                Log.e(TAG, "Document error on download.");
            hasError = true;
            if (handler != null)
                handler.sendMessage(handler.obtainMessage(MSG_DOWNLOAD_ERROR, 0, 0));
        }

        @Override
        public void onSuccess(TelvoRioApi.Response response) {
            if (response.text != null) {
                String actual = response.text;
                result = new WebImageDocumentResult(actual, response.bitmap);
            } else if (response.extra instanceof RestClient.PDFBytes) {
                byte[] bytes = ((RestClient.PDFBytes) response.extra).getBytes();
                Uri uri = Uri.parse(url);
                String name = uri.getLastPathSegment();
                try {
                    // The file is written to the app's cache directory, with the URL's last path
                    // segment as the name prefix.
                    File tmp = File.createTempFile(name, null, getContext().getCacheDir());
                    FileOutputStream fos = new FileOutputStream(tmp);
                    try {
                        fos.write(bytes);
                    } finally {
                        fos.close();
                    }
                    // Below API 21 no result is set, so the loop keeps downsampling until it stops
                    // and returns null.
                    if (Build.VERSION.SDK_INT >= 21) {
                        this.result = new PdfRendererResult(tmp, response.bitmap);
                        // Zero pages means the renderer could not be opened, because
                        // PdfRendererResult leaves pdfRenderer null when opening fails.
                        if (this.result.getPageCount() == 0) {
                            hasError = true;
                            if (handler != null)
                                handler.sendMessage(handler.obtainMessage(MSG_DOWNLOAD_ERROR, 0, 0));
                        }
                    }
                    // The renderer keeps its own descriptor, so the file can be removed now.
                    tmp.delete();
                } catch (IOException e) {
                    Log.e(TAG, "Error writing PDF bytes to file");
                    hasError = true;
                    if (handler != null)
                        handler.sendMessage(handler.obtainMessage(MSG_DOWNLOAD_ERROR, 0, 0));
                }
            } else if (response.bitmap != null) {
                result = new ImageDocumentResult(response.bitmap);
            }
        }

        @Override
        public void onLogout() {

        }

        @Override
        public void onRetry(long delay) {

        }
    }

    @Override
    public void onClick(View v) {
        final int id = v.getId();
        if (id == R.id.btnClose) {
            dismiss();
        } else if (id == R.id.uploadErrorButtonRetry) {
            retryDownload();
        } else if (id == R.id.nextPage) {
            onNextPage();
            showPageNavigation(true, true, 0);
        } else if (id == R.id.prevPage) {
            onPrevPage();
            showPageNavigation(true, true, 0);
        } else if (id == R.id.imageView) {
            showPageNavigation(true, true, 0);
        }
    }

    @Override
    public void onScaleChanged(float scale) {
        showPageNavigation(true, 0);
    }

    /**
     * Pages are zero-based. A non-null getBase64Image tells ChangePageTask to use the WebView, and
     * otherwise getImage supplies a bitmap. release frees the bitmaps and the renderer.
     */
    interface DocumentResult {
        int getPageCount();

        Bitmap getImage(int page);

        String getBase64Image(int page);

        Bitmap getThumbnail();

        void release();
    }

    /**
     * Always one page. The base64 string goes to the WebView, and the bitmap serves only as the
     * thumbnail, so getImage returns null.
     */
    static class WebImageDocumentResult implements DocumentResult {

        final Bitmap thumbnail;
        final String base64Image;

        public WebImageDocumentResult(String actual, Bitmap bitmap) {
            this.thumbnail = bitmap;
            this.base64Image = actual;
        }

        @Override
        public Bitmap getThumbnail() {
            return thumbnail;
        }

        @Override
        public Bitmap getImage(int page) {
            return null;
        }

        @Override
        public int getPageCount() {
            return 1;
        }

        @Override
        public String getBase64Image(int page) {
            return page == 0 ? base64Image : null;
        }

        @Override
        public void release() {
            if (thumbnail != null)
                thumbnail.recycle();
        }
    }

    /**
     * Opens a PdfRenderer on the temporary file. If opening fails, the descriptor is closed and
     * pdfRenderer stays null, which reports 0 pages. getImage and release are synchronized, so a
     * render on the page task's thread cannot overlap a release on the main thread.
     */
    @TargetApi(21)
    static class PdfRendererResult implements DocumentResult {

        public PdfRendererResult(File tmp, Bitmap thumb) {
            this.thumb = thumb;
            ParcelFileDescriptor fd = null;
            try {
                fd = ParcelFileDescriptor.open(tmp, ParcelFileDescriptor.MODE_READ_ONLY);
                pdfRenderer = new PdfRenderer(fd);
            } catch (IOException e) {
                if (fd != null) {
                    try {
                        fd.close();
                    } catch (IOException ignored) {
                    }
                }
            }
        }

        Bitmap thumb;
        PdfRenderer pdfRenderer;

        @Override
        public synchronized Bitmap getImage(int page) {
            if (pdfRenderer == null)
                return null;
            // PdfRenderer lets only one page be open at a time, which the lock and the close below
            // keep to.
            PdfRenderer.Page pdfPage = pdfRenderer.openPage(page);
            // The longer side is fitted to 2048 px. For example, a 612×792 page gives ar ≈ 0.7727
            // and width = (int)(1582.5 + 0.5) = 1583, height 2048. Landscape 792×612 gives height
            // 1583, width 2048.
            float ar = ((float) pdfPage.getWidth()) / ((float) pdfPage.getHeight());
            final int MAX_SIZE = 2048;
            int width = MAX_SIZE, height = MAX_SIZE;
            if (ar > 1) {
                height = (int) ((float) width / ar + 0.5f);
            } else {
                width = (int) ((float) width * ar + 0.5f);
            }
            Bitmap bitmap = null;
            int divisor = 1;
            // Each allocation that runs out of memory halves both sides, down to divisor 32, so
            // 2048 becomes 64. If every attempt fails, null is returned after the page is closed.
            while (bitmap==null && divisor<=32) {
                int targetWidth = width / divisor;
                int targetHeight = height / divisor;
                try {
                    bitmap = Bitmap.createBitmap(targetWidth, targetHeight, Bitmap.Config.ARGB_8888);
                } catch (OutOfMemoryError e) {
                    divisor *= 2;
                }
            }

            if (bitmap != null) {
                pdfPage.render(bitmap, null, null, PdfRenderer.Page.RENDER_MODE_FOR_DISPLAY);
            }
            pdfPage.close();
            return bitmap;
        }

        @Override
        public Bitmap getThumbnail() {
            return thumb;
        }

        @Override
        public int getPageCount() {
            return pdfRenderer != null ? pdfRenderer.getPageCount() : 0;
        }

        @Override
        public String getBase64Image(int page) {
            return null;
        }

        @Override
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
    }

    /**
     * The same bitmap serves as page and thumbnail. getImage returns the same object every time,
     * which ChangePageTask checks before recycling.
     */
    static class ImageDocumentResult implements DocumentResult {

        Bitmap image;

        public ImageDocumentResult(Bitmap image) {
            this.image = image;
        }

        @Override
        public Bitmap getImage(int page) {
            return image;
        }

        @Override
        public Bitmap getThumbnail() {
            return image;
        }

        @Override
        public String getBase64Image(int page) {
            return null;
        }

        @Override
        public int getPageCount() {
            return 1;
        }

        @Override
        public void release() {
            if (image != null) {
                image.recycle();
                image = null;
            }
        }
    }

    /**
     * The field initialisers run in loadPage on the main thread. The background work therefore
     * uses a snapshot of the page index and result, even if the user moves on.
     */
    public class ChangePageTask extends AsyncTask<Void, Void, Object> {
        final int pageToLoad = currentPage;
        final DocumentResult pageResult = documentResult;

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }

        @Override
        protected Object doInBackground(Void... params) {
            // Base64 takes priority. Only when it is absent is a bitmap requested, which for a PDF
            // means rendering the page.
            String base64Image = pageResult.getBase64Image(pageToLoad);
            if (base64Image != null) {
                return base64Image;
            }
            //get image...
            Bitmap image = pageResult.getImage(pageToLoad);
            return image;
        }

        @Override
        protected void onPostExecute(Object object) {
            super.onPostExecute(object);
            // The fragment is detached, so no views are touched.
            if (getActivity() == null)
                return;
            // A result for a page the user has already left is not shown.
            if (currentPage == pageToLoad) {
                webview.setVisibility(View.GONE);
                documentView.setVisibility(View.GONE);
                if (object instanceof String) {
                    webview.setVisibility(View.VISIBLE);
                    initWebView((String) object);
                } else if (object instanceof Bitmap) {
                    documentView.setVisibility(View.VISIBLE);
                    // The view lets go of the old bitmap before it is recycled. The recycle is
                    // skipped when the same bitmap comes back, as with ImageDocumentResult.
                    documentView.setImageBitmap(null);
                    if (currentImageViewBitmap != null && object != currentImageViewBitmap) {
                        currentImageViewBitmap.recycle();
                    }
                    currentImageViewBitmap = (Bitmap) object;
                    documentView.setImageBitmap(currentImageViewBitmap);
                }
            }

            // The task clears itself and, if the page changed meanwhile, starts a load for the
            // current page. The nested lock in loadPage is fine because Java monitors are
            // reentrant.
            synchronized (changePageLock) {
                changePageTask = null;
                if (currentPage != pageToLoad) {
                    loadPage();
                }
            }
        }
    }

}
