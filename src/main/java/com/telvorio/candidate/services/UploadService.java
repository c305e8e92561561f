package com.telvorio.candidate.services;

import android.content.Intent;
import android.os.IBinder;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;
import android.os.ResultReceiver;
import android.os.SystemClock;

import com.telvorio.api.exceptions.ParseException;
import com.telvorio.api.inject.ApiProvider;
import com.telvorio.api.logging.Log;
import com.telvorio.api.model.Question;
import com.telvorio.api.network.TelvoRioApi;
import com.telvorio.api.network.TelvoRioNetworkService;
import com.telvorio.api.network.ProgressListener;
import com.telvorio.api.network.RestClient;
import com.telvorio.api.network.requests.GetRequest;
import com.telvorio.api.network.requests.JsonPostRequest;
import com.telvorio.api.network.requests.PostRequest;
import com.telvorio.api.network.requests.Request;
import com.telvorio.api.network.requests.S3FilePostRequest;
import com.telvorio.api.utils.Endpoints;
import com.telvorio.api.utils.Utils;
import com.telvorio.candidate.persist.AppState;
import com.telvorio.candidate.persist.ErrorStore;
import com.telvorio.candidate.persist.UploadError;
import com.telvorio.candidate.utils.AppInfoProvider;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.math.BigInteger;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * A queued upload worker for interview answers. Recorded answers go to S3 through a fetched
 * temporary URL followed by a server notify. Other answer types are posted as JSON. Bound clients
 * receive progress, status and queue-size messages through Messengers.
 */
public class UploadService extends TelvoRioNetworkService
        implements ClientRegistrationHandler.Callback {
    private static final String TAG = "UploadService";

    // The maximum number of upload attempts
    private final int MAX_RETRIES = 5;

    public AppState getState() {
        return AppState.getInstance(this);
    }

    /**
     * Message codes sent to bound clients: progress carries percent in arg1 and question index in
     * arg2, status carries the status int in arg1, and remaining carries the queue size in arg1.
     */
    public static final int MSG_UPLOAD_PROGRESS = 3;
    public static final int MSG_UPLOAD_STATUS = 4;
    public static final int MSG_QUESTIONS_REMAINING = 5;
    public static final int MSG_QUEUE_EMPTY = 6;

    // Constants for failure cases
    public static final int ERROR_JSON = -1;
    public static final int ERROR_FILE_NOT_FOUND = -2;
    public static final int ERROR_UNSUPPORTED_ENCODING = -3;
    public static final int ERROR_TOO_MANY_RETRIES = -4;
    public static final int ERROR_PROGRAMMER_ERROR = -5;
    public static final int ERROR_S3_PROBLEM = -6;

    // Used by other classes to know whether the service is running
    private static int queueSize = 0;

    /**
     * Guards queueSize updates and the client messages sent from decrementQueueSize.
     */
    private static final Object queueLock = new Object();


    /**
     * Static, so getRequestThread() returns the thread of the most recent upload, whatever the
     * instance.
     */
    private static Thread requestThread;

    List<Messenger> mClients = new ArrayList<>();

    public static boolean isRunning() {
        return queueSize > 0;
    }


    private static void incrementQueueSize() {
        synchronized (queueLock) {
            queueSize++;
        }
    }

    public static Thread getRequestThread() {
        return requestThread;
    }

    /**
     * Client messages are sent while the lock is held, so each remaining count reaches clients in
     * decrement order. The queue-empty message is sent only on the transition to zero.
     */
    private void decrementQueueSize() {
        synchronized (queueLock) {
            queueSize--;
            sendClientRemainingQuestionMessage(queueSize);
            if (queueSize == 0) {
                sendClientQueueEmptyMessage();
            }
        }
    }

    // Lets bound clients receive messages from the service
    final Messenger mMessenger = new Messenger(new ClientRegistrationHandler(this));

    private List<String> remainingQuestions = new ArrayList<>();

    private ApiProvider apiProvider = new ApiProvider();

    public UploadService() {
        super("UploadService");
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A question_id that is already registered is passed on with a null intent and does not
        // increment the queue size, so duplicates never count towards isRunning().
        if (!registerIntent(intent)) {
            return super.onStartCommand(null, flags, startId);
        }
        incrementQueueSize();
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        super.onHandleIntent(intent);
        // Once its upload has ended, a question can be enqueued again, as a retry does.
        if (intent != null) {
            synchronized (remainingQuestions) {
                remainingQuestions.remove(intent.getStringExtra("question_id"));
            }
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        return mMessenger.getBinder();
    }

    @Override
    public void registerClient(Messenger messenger) {
        // A null Messenger is rejected so the send loops never get a null entry from here.
        if (messenger == null) {
            throw new RuntimeException("Cannot register a null client");
        }

        synchronized (mClients) {
            mClients.add(messenger);
        }
    }

    @Override
    public void unregisterClient(Messenger messenger) {
        if (messenger == null) {
            throw new RuntimeException("Cannot unregister a null client");
        }

        synchronized (mClients) {
            mClients.remove(messenger);
        }
    }

    @Override
    protected void handleRequest(ResultReceiver receiver, String apiURL, final String interviewId, Intent intent) {
        // Attempt to extract data about the question, passed via intent
        final String questionId = intent.getStringExtra("question_id");
        String questionType = intent.getStringExtra("question_type");
        String questionResponse = intent.getStringExtra("question_response");
        String questionResponsePath = intent.getStringExtra("question_response_path");
        String questionNumRetries = intent.getStringExtra("question_num_retries");
        // section_index is made one-based here, while questionIndex stays zero-based for client
        // messages and AppState. With section_index 1 and question_index 2 the log label reads
        // "S2-Q3 (id=...)".
        final int sectionIndex = intent.getIntExtra("section_index", 0) + 1;
        final int questionIndex = intent.getIntExtra("question_index", 0);
        final int questionNumber = questionIndex + 1;
        final String questionForLog = "S" + sectionIndex + "-Q" + questionNumber + " (id=" + questionId + ")";
        final File responseFile = questionResponsePath != null ? new File(questionResponsePath) : null;
        final AppState state = AppState.getInstance(this);
        final ErrorStore store = ErrorStore.getInstance(this);
        JsonPostRequest request = null;

        if (responseFile != null) {
            logChecksum(responseFile);
        }

        state.serverLog("Upload attempt network: " + Utils.getNetworkName(this));

        Log.d(TAG, String.format("Attempting upload for interview %s to %s.  Question: %s, Question type: %s, Answer: %s",
                interviewId, apiURL, questionForLog, questionType, questionResponsePath));

        try {
            Question.Type type = Question.Type.Parse(questionType);

            switch (type) {
                case VIDEO:
                case AUDIO:
                    // Upload the recording directly to S3
                    handleS3DirectUpload(apiURL, interviewId, questionId, questionNumber, type,
                            questionResponsePath, questionNumRetries, questionForLog);
                    // Recorded answers are handled entirely by handleS3DirectUpload, so no
                    // JsonPostRequest is built for them.
                    return;

                case MULTIPLE_CHOICE:
                case SHORT_ANSWER:
                case ESSAY:
                    String url = Endpoints.QuestionAnswerUpload.nonRecordedQuestionUrl(apiURL, interviewId, questionId);

                    // If the question is an empty string, set the JSON variable to null instead of ""
                    Object json = questionResponse.isEmpty() ? JSONObject.NULL : questionResponse;

                    // Set up the POST request to include a JSON payload
                    try {
                        JSONObject payload = new JSONObject();
                        payload.put("answer", json);
                        payload.put("type", "non-video");
                        request = new JsonPostRequest(url, payload);
                    } catch (JSONException e) {
                        Log.e(TAG, "Error composing payload: " + e.getMessage());
                        return;
                    }
                    break;

                case RANKING:
                    String answerRankUrl = Endpoints.QuestionAnswerUpload.nonRecordedQuestionUrl(apiURL, interviewId, questionId);

                    // Set up the POST request to include an array of answers
                    try {
                        // If the question is an empty string, set the JSON variable to null instead of ""
                        Object array = questionResponse.isEmpty() ? JSONObject.NULL : new JSONArray(questionResponse);
                        JSONObject payload = new JSONObject();
                        payload.put("answers", array);
                        payload.put("type", "ranking");
                        request = new JsonPostRequest(answerRankUrl, payload);
                    } catch (JSONException e) {
                        Log.e(TAG, "Error composing payload: " + e.getMessage());
                        return;
                    }
                    break;

                case MULTIPLE_SELECTION:

                    String answerChoicesUrl = Endpoints.QuestionAnswerUpload.nonRecordedQuestionUrl(apiURL, interviewId, questionId);
                    // Empty pieces are dropped, so "a,,b" sends ["a","b"]. An empty answer splits
                    // to [""], leaves the array empty and sends null.
                    String[] strings = questionResponse.split(",");

                    // Set up the POST request to include an array of answer choices
                    try {

                        JSONObject payload = new JSONObject();
                        JSONArray array = new JSONArray();
                        for (String s : strings) {
                            if (s == null || s.equals(""))
                                continue;
                            array.put(s);
                        }
                        payload.put("answers", array.length() > 0 ? array : JSONObject.NULL);
                        payload.put("type", "multiple-selection");
                        request = new JsonPostRequest(answerChoicesUrl, payload);
                    } catch (JSONException e) {
                        Log.e(TAG, "Error composing payload: " + e.getMessage());
                        return;
                    }
                    break;

                default:
                    throw new IllegalStateException("Tried to upload unrecognized question type");
            }
        } catch (ParseException e) {
            Log.e(TAG, "Error parsing type: " + e.getMessage());
            return;
        }

        // Set the maximum number of tries, and a progress listener to send messages to the client
        // which will be binded to this service
        final JsonPostRequest finalRequest = request;
        request.setMaxTries(MAX_RETRIES);
        request.setProgressListener(new ProgressListener() {
            @Override
            public void onProgress(int progress) {
                sendClientProgressMessage(questionIndex, progress);
                int tryNumber = finalRequest.getTryNumber();
                int maxTries = finalRequest.getMaxTries();
                UploadProgressNotification.progressUpdate(UploadService.this, progress, questionNumber, tryNumber, maxTries);
            }
        });

        // Exposed through getRequestThread()
        requestThread = Thread.currentThread();

        // Start the request, which will return null if it fails entirely
        if (apiProvider.getInstance().executeRequest(this, request, interviewId, new TelvoRioApi.Callback() {

            @Override
            public void onWaitingForNetwork() {
                UploadProgressNotification.showWaitingForNetwork(UploadService.this);
                sendClientMessage(questionIndex, StatusCodes.UploadStatus.WAITING_FOR_NETWORK);
            }

            @Override
            public void onBegin(int tryNumber, int maxTryCount) {
                state.serverLog("+ Upload started: question=" + questionForLog + " attempt=" + tryNumber);
                sendClientMessage(questionIndex, StatusCodes.UploadStatus.UPLOADING_QUESTION);
                UploadProgressNotification.progressUpdate(UploadService.this, 0, questionNumber, tryNumber, 5);
            }

            @Override
            public void onRetry(long millis) {
                state.serverLog("+ Upload will retry in " + ( millis / 1000 ) + " seconds");
                state.setNextUploadRetry(System.currentTimeMillis() + millis);
                sendClientMessage(questionIndex, StatusCodes.UploadStatus.WAITING_TO_RETRY);
                UploadProgressNotification.showWaitingToRetry(UploadService.this);
            }

            @Override
            public void onSuccess(TelvoRioApi.Response response) {
                state.serverLog("+ Upload success: question=" + questionForLog);

                if (response != null && response.bitmap != null) {
                    throw new RuntimeException("Received unexpected bitmap response");
                }

                // Tag the question as uploaded and persist the interview
                Question question = state.getInterview().getQuestionById(questionId);
                // The question must exist in the current interview, or marking it uploaded throws.
                if (question == null) {
                    throw new RuntimeException("Question was null.  Can't mark as uploaded");
                }
                question.isUploaded = true;
                state.markInterviewDirty();

                sendClientProgressMessage(questionIndex, 100);
                sendClientMessage(questionIndex, StatusCodes.UploadStatus.COMPLETE);
                UploadProgressNotification.uploadComplete(UploadService.this);

                // This balances the incrementQueueSize done in onStartCommand for this question.
                decrementQueueSize();
            }

            @Override
            public void onError(int code, String text, String body) {
                state.serverLog("- Upload failure (" + code + "): question=" + questionForLog + " reason=" + body + " msg=" + text);

                // Treat 409 errors as success
                if (code == 409) {
                    onSuccess(null);
                // Treat "AlreadySubmittedSection" 403s as successes
                } else if (code == 403 && "AlreadySubmittedSection".equals(body)) {
                    onSuccess(null);
                // For other errors, add an error to the ErrorStore
                } else {
                    store.addError(new UploadError(code, text, body));
                }
            }

            @Override
            public void onLogout() {
                Log.e(TAG, "onLogout");
                state.serverLog("- Upload received logout");
            }

        }) == null) {
            failUpload(questionIndex, ERROR_TOO_MANY_RETRIES);
            decrementQueueSize();
        }
    }

    private void handleS3DirectUpload(String apiURL, final String interviewId, final String questionId, final int questionNumber,
                                      Question.Type type, String questionResponsePath, String questionNumRetries,
                                      final String questionForLog) {
        final File file = questionResponsePath != null ? new File(questionResponsePath) : null;
        final AppState state = AppState.getInstance(this);
        final ErrorStore store = ErrorStore.getInstance(this);
        final int questionIndex = questionNumber - 1;

        // Exposed through getRequestThread()
        requestThread = Thread.currentThread();

        // Attempt the S3 upload up to MAX_RETRIES counted times; some failures retry without counting
        int i = 0;
        // The loop counter only advances on some failures: a missing URL response, a URL parse
        // error, an unrecognized S3 error, AccessDenied or MalformedPOSTRequest, any 5xx, an
        // unknown status code and an IOException. A RequestTimeout and a notify reply that did
        // not mark the question go round again without counting, so the number of passes is not
        // bounded by MAX_RETRIES.
        while (i < MAX_RETRIES) {

            // Wait on subsequent tries
            if (i > 0) {
                // Backoff grows by powers of five on the counted attempts: i=1 waits 1 s, i=2
                // waits 5 s, i=3 waits 25 s and i=4 waits 125 s. An uncounted retry reuses the
                // delay of the current i, and before the first counted failure (i=0) it runs again
                // with no wait.
                long millis = 1000 * (long)Math.pow(5, i - 1);
                if (Log.doNQ) {
                    Log.d(TAG, "Request failed. Waiting for " + millis + "ms before we try again...");
                }
                state.serverLog("+ S3 upload will retry in " + ( millis / 1000 ) + " seconds");
                state.setNextUploadRetry(System.currentTimeMillis() + millis);

                sendClientMessage(questionIndex, StatusCodes.UploadStatus.WAITING_TO_RETRY);
                UploadProgressNotification.showWaitingToRetry(UploadService.this);

                try {
                    Thread.sleep(millis);
                } catch(InterruptedException ex) {
                }
            }

            // Compose the GET request for the temporary upload URL
            String getUploadUrlEndpoint = Endpoints.QuestionAnswerUpload.videoQuestionUrl(apiURL, interviewId, questionId);
            Request getUploadUrlRequest = new GetRequest(getUploadUrlEndpoint + "tempupload/");
            // The extension is the text after the last '.', so "answer.mp4" gives "mp4". A name
            // with no '.' gives the whole name, because lastIndexOf returns -1 and the substring
            // starts at 0.
            String extension = file.getName().substring( file.getName().lastIndexOf('.') + 1 );
            getUploadUrlRequest.setRequestHeaders("X-HvApi-MediaExtension", extension);
            getUploadUrlRequest.setRequestHeaders("X-HvApi-UploadContentLength", file.length() + "");
            // Only one try per fetch, because the surrounding loop does its own retrying and
            // backoff, which is also why onRetry below does nothing.
            getUploadUrlRequest.setMaxTries(1);

            // A one-element array lets the anonymous callback set a flag that this method reads
            // afterwards, since captured locals must be effectively final.
            final boolean mark[] = new boolean[1];

            // Retrieve the temporary upload URL and form fields
            TelvoRioApi.Response response = apiProvider.getInstance().executeRequest(this, getUploadUrlRequest, interviewId, new TelvoRioApi.BaseCallback() {

                @Override
                public void onWaitingForNetwork() {
                    UploadProgressNotification.showWaitingForNetwork(UploadService.this);
                    sendClientMessage(questionIndex, StatusCodes.UploadStatus.WAITING_FOR_NETWORK);
                }

                @Override
                public void onBegin(int tryNumber, int maxTryCount) {
                    state.serverLog("+ S3 URL retrieval started: question=" + questionForLog + " attempt=" + tryNumber);
                    sendClientMessage(questionIndex, StatusCodes.UploadStatus.UPLOADING_QUESTION);
                    UploadProgressNotification.progressUpdate(UploadService.this, 0, questionNumber, tryNumber, 5);
                }

                @Override
                public void onError(int code, String text, String body) {
                    state.serverLog("- S3 URL retrieval failure (" + code + "): question=" + questionForLog + " reason=" + body + " msg=" + text);

                    // Treat 409 errors as success
                    if (code == 409) {
                        // A 409 or an AlreadySubmittedSection 403 here means the server already
                        // holds this answer, so the question is marked uploaded and the upload
                        // stops without sending the file.
                        markQuestionAnswered();

                    // Treat "AlreadySubmittedSection" 403s as successes
                    } else if (code == 403 && "AlreadySubmittedSection".equals(body)) {
                        markQuestionAnswered();

                    // For other errors, add an error to the ErrorStore
                    } else {
                        store.addError(new UploadError(code, text, body));
                    }
                }

                void markQuestionAnswered() {
                    state.serverLog("+ Question already uploaded: question=" + questionForLog);

                    // Tag the question as uploaded and persist the interview
                    Question question = state.getInterview().getQuestionById(questionId);
                    if (question == null) {
                        throw new RuntimeException("Question was null.  Can't mark as uploaded");
                    }
                    question.isUploaded = true;
                    state.markInterviewDirty();
                    decrementQueueSize();
                    mark[0] = true;
                }

                @Override
                public void onRetry(long millis) {
                    // Not retrying
                }
            });

            // markQuestionAnswered already decremented the queue, so this return must not
            // decrement it again.
            if (mark[0]) {
                sendClientProgressMessage(questionIndex, 100);
                return;
            }

            // Attempt to get the URL
            String url = null;
            JSONObject fields = null;

            if (response != null) {
                try {
                    JSONObject json = new JSONObject(response.text);
                    url = json.getString("url");
                    fields = json.getJSONObject("fields");
                } catch (JSONException e) {
                    Log.e(TAG, "Error interpreting S3 URL info: " + e.getMessage());
                    state.serverLog("- S3 URL retrieval parse error (" + e + "): question=" + questionForLog);
                    // Try again, counting the attempt
                    i++;
                    continue;
                }

            } else {
                // Try again...
                i++;
                continue;
            }

            state.serverLog("+ S3 URL retrieval success: question=" + questionForLog);

            // Build the request with the upload URL and form fields
            S3FilePostRequest uploadRequest = new S3FilePostRequest(url, file, type, fields);
            // One try per pass, because failures are classified and retried by the loop, not by
            // the request.
            uploadRequest.setMaxTries(1);
            final S3FilePostRequest finalUploadRequest = uploadRequest;
            uploadRequest.setProgressListener(new ProgressListener() {

                @Override
                public void onProgress(int progress) {
                    sendClientProgressMessage(questionIndex, progress);
                    int tryNumber = finalUploadRequest.getTryNumber();
                    int maxTries = finalUploadRequest.getMaxTries();
                    UploadProgressNotification.progressUpdate(UploadService.this, progress, questionNumber, tryNumber, maxTries);
                }
            });

            // Use a low level rest client to upload directly to S3 and read the status code and content
            RestClient client = AppInfoProvider.getAppInfo().newRestClientInstance();

            // Start the S3 upload
            RestClient.Response s3Response;
            state.serverLog("+ S3 Upload started: question=" + questionForLog);
            sendClientMessage(questionIndex, StatusCodes.UploadStatus.UPLOADING_QUESTION);
            // Each S3 pass shows as try 1 of 5, because uploadRequest makes a single try.
            UploadProgressNotification.progressUpdate(UploadService.this, 0, questionNumber, 1, 5);
            long startTime = SystemClock.elapsedRealtime();

            try {
                // Perform the upload
                s3Response = uploadRequest.doRequest(this, client);
                long endTime = SystemClock.elapsedRealtime();

                // Get the HTTP Status Code returned by S3
                int code = s3Response.getCode();
                // Handle a successful case of S3 upload
                if (code >= 200 && code < 300) {
                    state.serverLog("+ S3 Upload success: question=" + questionForLog);
                    sendClientProgressMessage(questionIndex, 100);

                    // Notify the server that the S3 upload has finished
                    String s3EndPoint = getUploadUrlEndpoint;
                    // The completion notice goes to the video question endpoint without the
                    // "tempupload/" suffix, together with the extension, the caller's retry count
                    // and the measured upload bitrate.
                    PostRequest notifyRequest = new JsonPostRequest(s3EndPoint, new JSONObject());
                    notifyRequest.setRequestHeaders("X-HvApi-MediaExtension", extension);
                    notifyRequest.setRequestHeaders("X-HvApi-RetryCount", questionNumRetries);
                    long bitrate = computeBitrate(file.length(), startTime, endTime);
                    notifyRequest.setRequestHeaders("X-HvApi-UploadBitrate", bitrate + "");
                    // Set the maximum number of tries
                    notifyRequest.setMaxTries(MAX_RETRIES);
                    // NotifyRequest progress listener is not needed. The user does not see any progress here

                    // Start the request, which will return null if it fails entirely
                    TelvoRioApi.Response notifyResponse = apiProvider.getInstance().executeRequest(this, notifyRequest, interviewId, new TelvoRioApi.Callback() {
                        @Override
                        public void onWaitingForNetwork() {
                            UploadProgressNotification.showWaitingForNetwork(UploadService.this);
                            sendClientMessage(questionIndex, StatusCodes.UploadStatus.WAITING_FOR_NETWORK);
                        }

                        @Override
                        public void onBegin(int tryNumber, int maxTryCount) {
                            state.serverLog("+ HV4 notify started: question=" + questionForLog + " attempt=" + tryNumber);
                            sendClientMessage(questionIndex, StatusCodes.UploadStatus.UPLOADING_QUESTION);
                            UploadProgressNotification.progressUpdate(UploadService.this, 100, questionNumber, tryNumber, 5);
                        }

                        @Override
                        public void onRetry(long millis) {
                            state.serverLog("+ HV4 notify will retry in " + ( millis / 1000 ) + " seconds");
                            state.setNextUploadRetry(System.currentTimeMillis() + millis);
                            sendClientMessage(questionIndex, StatusCodes.UploadStatus.WAITING_TO_RETRY);
                            UploadProgressNotification.showWaitingToRetry(UploadService.this);
                        }

                        @Override
                        public void onSuccess(TelvoRioApi.Response response) {
                            state.serverLog("+ HV4 notify success: question=" + questionForLog);

                            if (response != null && response.bitmap != null) {
                                throw new RuntimeException("Received unexpected bitmap response");
                            }

                            // Tag the question as uploaded and persist the interview
                            Question question = state.getInterview().getQuestionById(questionId);
                            if (question == null) {
                                throw new RuntimeException("Question was null.  Can't mark as uploaded");
                            }
                            question.isUploaded = true;
                            state.markInterviewDirty();

                            sendClientProgressMessage(questionIndex, 100);

                            sendClientMessage(questionIndex, StatusCodes.UploadStatus.COMPLETE);
                            UploadProgressNotification.uploadComplete(UploadService.this);

                            decrementQueueSize();
                        }

                        @Override
                        public void onError(int code, String text, String body) {
                            state.serverLog("- HV4 notify failure (" + code + "): question=" + questionForLog + " reason=" + body + " msg=" + text);

                            store.addError(new UploadError(code, text, body));
                        }

                        @Override
                        public void onLogout() {
                            Log.e(TAG, "onLogout");
                            state.serverLog("- Upload received logout");
                        }
                    });

                    // The notify callback sets isUploaded only in onSuccess. A non-null response
                    // that left the question unmarked restarts the whole fetch-URL-and-upload
                    // cycle without counting the attempt.
                    Question question = state.getInterview().getQuestionById(questionId);
                    if (notifyResponse == null) {
                        failUpload(questionIndex, ERROR_TOO_MANY_RETRIES);
                        // This path ends the upload, so the queue is decremented once here.
                        decrementQueueSize();
                        return;
                    } else if (question.isUploaded) {
                        return;
                    } else {
                        // Try again without counting the attempt
                        continue;
                    }
                }
                // Handle an AWS client error (4xx error codes)
                else if (code >= 400 && code < 500) {
                    // Since S3 returns an XML response, use a Regex to extract the error code
                    Pattern p = Pattern.compile("<Error>.*<Code>([A-Za-z]+)");
                    Matcher m = p.matcher(s3Response.getContent());

                    // Content without an <Error> ... <Code> on one line takes the unrecognized
                    // branch, which counts the attempt.
                    if (m.find()) {
                        // Get the AWS error code and log it before handling this case
                        String awsErrorCode = m.group(1);
                        state.serverLog("- S3 Upload failed (" + awsErrorCode + "): question=" + questionForLog);
                        switch (awsErrorCode.toLowerCase()) {
                            case "accessdenied":
                            case "malformedpostrequest":
                                // For access denied and a malformedpostrequest, fetch the URL again
                                i++;
                                continue;
                            case "requesttimeout":
                                // Retry on request timeouts without counting the attempt
                                continue;
                            // This break leaves only the switch, not the while loop, so any other
                            // AWS code falls through to ERROR_S3_PROBLEM below and ends the
                            // upload.
                            default:
                                // In all other cases, break from the retry loop and log the error
                                break;
                        }
                    } else {
                        // If XML is not in the response, log the content
                        state.serverLog("- S3 Upload failed (Unrecognized S3 error: " + s3Response.getContent() + "): question=" + questionForLog);

                        // Again, try again...
                        i++;
                        continue;
                    }

                    // Reached only from the default case of the AWS code switch.
                    failUpload(questionIndex, ERROR_S3_PROBLEM);
                    decrementQueueSize();
                    return;

                }
                // Handle an AWS server error (5xx error codes)
                else if (code >= 500) {

                    // Log the S3 error and try again, counting the attempt
                    state.serverLog("- S3 Upload failed (S3 Server Error): question=" + questionForLog);
                    // S3 server errors count the attempt, so they are retried with the backoff
                    // delay.
                    i++;
                    continue;

                } else {
                    // Log the S3 error and let the query try again until it logs the error at the end
                    state.serverLog("- S3 Upload failed (Unknown HTTP Code): question=" + questionForLog);
                    i++;
                    continue;
                }

            } catch (IOException e) {
                state.serverLog("- S3 Upload failed (Connection Issue): question=" + questionForLog);
                // Keep trying...
                i++;
            }

        }

        // If we got here, MAX_RETRIES have been reached, so log this error and notify the client
        state.serverLog("- S3 Upload failed, logging error and continuing: question=" + questionForLog);
        failUpload(questionIndex, ERROR_TOO_MANY_RETRIES);
        decrementQueueSize();
    }

    // Divide the number of bits by the number of seconds.
    private long computeBitrate(long fileLength, long startTime, long endTime) {
        long bitlength = fileLength * 8;
        double elapsedSeconds = ( ( endTime - startTime ) / 1000.0 );
        double result = bitlength / elapsedSeconds;
        // Rounding to nearest whole number.
        return Math.round(result);
    }

    @Override
    protected void updateReceiver(ResultReceiver receiver) {
        //Nothing to do here
    }

    /**
     * The code argument is not used. Clients see only the ERROR status, and AppState records that
     * an error occurred.
     */
    private void failUpload(int questionIndex, int code) {
        UploadProgressNotification.uploadError(UploadService.this);
        sendClientMessage(questionIndex, StatusCodes.UploadStatus.ERROR);
        AppState.getInstance(this).setHadErrorUploading(true);
    }

    protected void sendClientProgressMessage(int questionIndex, int progress) {
        getState().setUploadQuestionIndex(questionIndex);
        getState().setUploadPercent(progress);

        // A dead client stays in mClients and is skipped again on every later send.
        synchronized (mClients) {
            for (int i=0; i< mClients.size(); i++) {
                Message msg = Message.obtain(null, MSG_UPLOAD_PROGRESS);
                msg.arg1 = progress;
                msg.arg2 = questionIndex;
                try {
                    mClients.get(i).send(msg);
                } catch (RemoteException e) {
                    // bound client is dead. Do nothing.
                }
            }
        }
    }

    protected void sendClientRemainingQuestionMessage(int size) {
        synchronized (mClients) {
            for (int i = 0; i < mClients.size(); i++) {
                Message msg = Message.obtain(null, MSG_QUESTIONS_REMAINING);
                msg.arg1 = size;
                try {
                    mClients.get(i).send(msg);
                } catch (RemoteException e) {
                    // bound client is dead.  Do nothing.
                }
            }
        }
    }

    protected void sendClientQueueEmptyMessage() {
        synchronized (mClients) {
            for (int i = 0; i < mClients.size(); i++) {
                Message msg = Message.obtain(null, MSG_QUEUE_EMPTY);
                try {
                    mClients.get(i).send(msg);
                } catch (RemoteException e) {
                    // bound client is dead.  Do nothing.
                }
            }
        }
    }

    /**
     * Only the status goes in the message. The question index is kept only in AppState.
     */
    protected void sendClientMessage(int questionIndex, StatusCodes.UploadStatus status) {
        getState().setUploadQuestionIndex(questionIndex);
        getState().setUploadStatus(status);

        synchronized (mClients) {
            for (int i=0; i< mClients.size(); i++) {
                // Null entries are logged and skipped, so one bad entry does not stop delivery to the
                // rest.
                if (mClients.get(i) != null) {
                    Message msg = Message.obtain(null, MSG_UPLOAD_STATUS);
                    msg.arg1 = status.toInt();
                    try {
                        mClients.get(i).send(msg);
                    } catch (RemoteException e) {
                        // bound client is dead.  Do nothing.
                    }
                } else {
                    Log.e(TAG, "Error: cannot send message to NULL messenger");
                }
            }
        }
    }

    /**
     * Deduplicates on question_id while that question waits or uploads; onHandleIntent removes the
     * id when its upload has ended. The remaining count is sent before incrementQueueSize runs in onStartCommand, so it
     * does not yet include this question.
     */
    protected boolean registerIntent(Intent intent) {
        synchronized (remainingQuestions) {
            String questionId = intent.getStringExtra("question_id");
            for (String id : remainingQuestions) {
                if (id.equals(questionId)) {
                    return false;
                }
            }
            remainingQuestions.add(questionId);
            sendClientRemainingQuestionMessage(queueSize);
            return true;
        }
    }


    /**
     * Any failure while hashing is swallowed, so a missing or unreadable file never stops the
     * upload attempt.
     */
    private void logChecksum(File file) {
        try {
            InputStream fis =  new FileInputStream(file);

            byte[] buffer = new byte[1024];
            MessageDigest md = MessageDigest.getInstance("MD5");
            int numRead = 0;
            try {
                // read returns -1 at end of stream, and only positive counts are fed to the digest.
                do {
                    numRead = fis.read(buffer);
                    if (numRead > 0) {
                        md.update(buffer, 0, numRead);
                    }
                } while (numRead != -1);
            } finally {
                fis.close();
            }
            byte[] md5sum = md.digest();
            // The sign argument 1 keeps the digest positive, and %032x pads with leading zeros to
            // 32 hex digits.
            BigInteger bigInt = new BigInteger(1, md5sum);
            String checksum = String.format("%032x", bigInt);
            AppState.getInstance(this).serverLog("File upload MD5 checksum: " + checksum);
        } catch(Exception ex) {
            // eat
        }
    }

}
