/*
 * Stand-in for Crashlytics Answers' CustomEvent (not served by any registry here): a named event.
 */
package com.crashlytics.android.answers;

public class CustomEvent extends AnswersEvent<CustomEvent> {

    final String eventName;

    public CustomEvent(String eventName) {
        this.eventName = eventName;
    }
}
