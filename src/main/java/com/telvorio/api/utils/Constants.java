/*
 * Holds the app-wide constants: a broadcast action, fragment tags, session names, development
 * flags, contact details, package names, error codes and intent extra keys. All are compile-time
 * constants, so other classes get their values copied in when they compile, and a changed value
 * only takes effect once those classes are recompiled.
 */
package com.telvorio.api.utils;

import android.os.Build;

public class Constants {

    /**
     * The value is ON_DEMAND_PACKAGE_NAME plus a suffix, written out by hand, so it does not
     * follow changes to that constant.
     */
    public static final String ACTION_UPDATE_RECEIVER = "com.telvorio.candidate.generic.ACTION_UPDATE_RECEIVER";

    public static final String FRAG_ANSWER_CONFIRM = "frag_answer_confirm";
    public static final String FRAG_PERMISSION_REASONING = "frag_permission_reasoning";
    public static final String FRAG_SECTION_CONFIRM = "frag_section_confirm";
    public static final String FRAG_LIVE_CONFIRM_ENTER = "frag_live_confirm_enter";
    public static final String FRAG_LIVE_FORCED_OUT = "frag_live_forced_out";
    public static final String FRAG_LIVE_INFO = "frag_live_info";
    public static final String FRAG_LIVE_ERROR = "frag_live_error";
    public static final String FRAG_LIVE_CHAT = "frag_live_chat";
    public static final String FRAG_LIVE_ADD_COMMENT = "frag_live_add_comment";
    public static final String FRAG_LIVE_NOTES = "frag_live_notes";
    public static final String FRAG_LIVE_CONTACT_SUPPORT = "frag_live_contact_support";
    public static final String FRAG_LIVE_RETRY_FRAGMENT = "frag_retry_fragment";

    public static final String FRAG_LIVE_GO_NO_CANDIDATE = "frag_go_no_candidate";

    public static final String CSRF_TOKEN = "csrftoken";
    public static final String SESSION_ID = "sessionid";

    // Development Feature to simulate random network failures
    public static final boolean DO_RANDOM_NETWORK_FAILURES = false;
    public static final float RANDOM_CHANCE_NETWORK_FAILURE = .10f;// between 0 and 1

    public static final String SUPPORT_PHONE = "18005550100";
    public static final String SUPPORT_EMAIL = "support@company.example";

    public static final String LIVE_PACKAGE_NAME = "air.com.telvorio.live.generic";
    public static final String ON_DEMAND_PACKAGE_NAME = "com.telvorio.candidate.generic";

    public static final String NO_RESPONSE_TEXT = "no-response";

    public static final int NOTIFICATION_DOWNLOAD = 0;

    public static final boolean SUPPORTS_HLS = true;

    // True on Android 4.4 through 4.4.2
    public static final boolean HAS_KITKAT_RESTART_BUG =
            "4.4".equals(Build.VERSION.RELEASE)
                    || "4.4.0".equals(Build.VERSION.RELEASE)
                    || "4.4.1".equals(Build.VERSION.RELEASE)
                    || "4.4.2".equals(Build.VERSION.RELEASE);

    /**
     * Being a compile-time constant, code guarded by this flag can be left out by the compiler
     * when it is false.
     */
    public static final boolean ENABLE_JSONIFIABLE_CACHING = true;

    public static final boolean ENABLE_SESSION_ID_CACHING = true;

    /**
     * These error codes are negative.
     */
    public static final int ERROR_CAMERA_SETUP = -1;
    public static final int ERROR_AUTH_TOKEN_FAILURE = -2;
    public static final int TOKEN_REFRESH_ALREADY_TAKEN_ERROR = 412;

    /**
     * Although the class is inner and non-static, it can declare these fields because they are
     * constant String variables. They are read as Constants.Extra.Code and need no enclosing
     * instance.
     */
    public class Extra {


        public static final String Code = "code";
        public static final String Message = "message";
        public static final String ErrorCode = "error_code";
        public static final String Interview = "interview";
        public static final String Host = "host";

        public static final String QuestionType = "question_type";
        public static final String QuestionIndex = "question_index";
        public static final String QuestionId = "question_id";
        public static final String QuestionResponse = "question_response";
        public static final String QuestionResponsePath = "question_response_path";
        public static final String QuestionNumRetries = "question_num_retries";
        public static final String SectionIndex = "section_index";

        public static final String ReferrerCode = "referrer_code";

        public static final String Receiver = "receiver";
        public static final String ResultCode = "result_code";
    }

}
