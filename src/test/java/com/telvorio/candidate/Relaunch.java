package com.telvorio.candidate;

import com.telvorio.api.model.Interview;
import com.telvorio.api.model.InterviewCode;
import com.telvorio.api.model.Question;
import com.telvorio.api.model.Section;
import com.telvorio.candidate.baseactivities.StateMachineActivity.State;
import com.telvorio.candidate.persist.AppState;
import com.telvorio.phone.Phone;
import com.telvorio.stubserver.StubServer;

import org.robolectric.RuntimeEnvironment;

/**
 * Test helper: an interview as the download leaves it (code, host, the stand-in's interview) saved
 * by AppState at a page, then the app started again from its launcher icon in a new process, so
 * ActivityDispatcher restores that state as on a relaunch.
 */
public final class Relaunch {
    public static final String SECTIONS = "ESECTIONS00001";
    public static final String FLAT = "PFLATVIDEO0001";

    private Relaunch() {
    }

    /** The downloaded interview saved at a page; change it, then launch(). */
    public static AppState saved(StubServer server, String code, State page) throws Exception {
        AppState state = newProcess();
        Interview interview = new Interview(RuntimeEnvironment.getApplication(), server.interviewJson(code));
        interview.code = code;
        interview.host = InterviewCode.getHostByInterviewCode(code);
        interview.markAnswersAsUploaded();
        state.setCode(code);
        state.setHost(interview.host);
        state.setInterview(interview);
        state.setCurrentPage(page);
        return state;
    }

    public static Phone at(StubServer server, String code, State page) throws Exception {
        saved(server, code, page);
        return launch();
    }

    /** Left at a question of a started section of ESECTIONS00001: the relaunch shows the section, Continue opens the question. */
    public static Phone inSection(StubServer server, int section, int question) throws Exception {
        AppState state = saved(server, SECTIONS, State.SECTION_START);
        Section s = state.getInterview().sections[section];
        Question q = s.questions[question];
        s.start();
        s.accessQuestion(q);
        state.setSection(s);
        state.setQuestion(q);
        state.markInterviewDirty();
        return launch().tap("btnBegin");
    }

    /** Left at a question of PFLATVIDEO0001 (no sections), the ones before it answered and uploaded. */
    public static Phone flatAt(StubServer server, String questionId, State page) throws Exception {
        AppState state = saved(server, FLAT, page);
        for (Question q : state.getInterview().questions) {
            if (q.id.equals(questionId)) {
                state.setQuestion(q);
                break;
            }
            q.answer = "answered before";
            q.isUploaded = true;
        }
        state.markInterviewDirty();
        return launch();
    }

    /** A new process (AppState read back from its preferences), then the launcher tap. */
    public static Phone launch() throws Exception {
        newProcess();
        return Phone.launch(Phone.launcherIntent(null));
    }

    public static AppState state() {
        return AppState.getInstance(RuntimeEnvironment.getApplication());
    }

    private static AppState newProcess() {
        StartJobsTest.newProcess();
        return state();
    }
}
