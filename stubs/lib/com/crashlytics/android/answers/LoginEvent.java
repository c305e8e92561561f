/*
 * Stand-in for Crashlytics Answers' LoginEvent (not served by any registry here): a log-in event
 * with its method and success.
 */
package com.crashlytics.android.answers;

public class LoginEvent extends AnswersEvent<LoginEvent> {

    String method;
    Boolean success;

    public LoginEvent putMethod(String method) {
        this.method = method;
        return this;
    }

    public LoginEvent putSuccess(boolean success) {
        this.success = success;
        return this;
    }
}
