/*
 * Exercises the evaluator model layer on objects parsed from JSON strings: comparators picked by
 * ComparatorUtils for a SortType, predicates, and AbstractSortedLists.sort, which applies a
 * predicate when one is given and then the comparator. It also covers the AND/OR predicate
 * combinators, JSONifiable parsing of arrays, enums and lists with a round trip through
 * NetworkCache, and the AbstractSortedList logic that decides when to send online, offline or
 * refresh requests. Helpers build the models and turn results into id lists, so each assertion
 * compares an expected id order.
 */
package com.telvorio.api.model.evaluator;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import com.telvorio.api.model.JSONifiable;
import com.telvorio.api.model.JSONifiableMap;
import com.telvorio.api.model.evaluator.comparators.ComparatorUtils;
import com.telvorio.api.model.evaluator.comparators.ComparatorUtils.SortType;
import com.telvorio.api.model.evaluator.comparators.InterviewRandomComparator;
import com.telvorio.api.model.evaluator.comparators.PositionAlphabeticalComparator;
import com.telvorio.api.model.evaluator.comparators.PositionDateComparator;
import com.telvorio.api.model.evaluator.comparators.ScheduledInterviewComparator;
import com.telvorio.api.model.evaluator.predicates.AndPredicate;
import com.telvorio.api.model.evaluator.predicates.EvaluationPredicate;
import com.telvorio.api.model.evaluator.predicates.InterviewPredicate;
import com.telvorio.api.model.evaluator.predicates.OrPredicate;
import com.telvorio.api.model.evaluator.predicates.PositionPredicate;
import com.telvorio.api.model.evaluator.predicates.Predicate;
import com.telvorio.api.model.evaluator.sorted.AbstractSortedLists;
import com.telvorio.api.model.evaluator.sorted.SortMode;
import com.telvorio.api.persist.NetworkCache;

import org.json.JSONException;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;

/**
 * A2: the evaluator comparators, predicates and sorted lists on interviews, positions and
 * evaluations parsed from server JSON, and the models' round trip through JSON and the cache.
 */
@RunWith(RobolectricTestRunner.class)
public class EvaluatorSortingTest {

    /** The graph an interviewer's app keeps: positions and interviews by id. */
    static class Graph extends JsonGraphBase {
        final JSONifiableMap<Position> positions = new JSONifiableMap<>(null, Position.class);
        final JSONifiableMap<Interview> interviews = new JSONifiableMap<>(null, Interview.class);

        @Override
        public JSONifiableMap getMapForClass(Class c) {
            // Position and Interview requests go to the two maps; any other class falls through to
            // the base graph.
            return c == Position.class ? positions : c == Interview.class ? interviews : super.getMapForClass(c);
        }
    }

    private static Interview interview(String json) throws JSONException {
        return new Interview(new JSONObject(json));
    }

    private static Position position(String json) throws JSONException {
        return new Position(new JSONObject(json));
    }

    /**
     * modified is spliced into the JSON as it stands, so callers pass either a quoted date string
     * or the bare literal null; every evaluation gets the same position p1, and each test passes
     * the same graph to the evaluation comparators and predicates.
     */
    private static Evaluation evaluation(Graph graph, String user, String modified, String interviewJson) throws JSONException {
        return new Evaluation(graph, new JSONObject("{\"position\": {\"id\": \"p1\", \"title\": \"Sales\"}, \"interview\": "
                + interviewJson + ", \"evaluator\": {\"username\": \"" + user + "\"}, \"modifyDate\": " + modified + "}"));
    }

    private static <T> List<String> ids(Collection<T> items) {
        List<String> ids = new ArrayList<>();
        for (T item : items) {
            // The JSON built by evaluation() gives an evaluation no id of its own, so evaluations
            // are listed by the id of the interview they hold.
            ids.add(item instanceof Evaluation ? ((Evaluation) item).interviewId : ((JSONifiable) item).getId());
        }
        return ids;
    }

    private static <T> List<String> sorted(Collection<T> items, java.util.Comparator<T> comparator) {
        // A null predicate keeps every item; only the order is checked.
        return ids(AbstractSortedLists.sort(items, comparator, null));
    }

    @Test
    public void sortsAndFiltersInterviewsPositionsAndEvaluations() throws JSONException {
        List<Interview> interviews = Arrays.asList(
                interview("{\"id\": \"i1\", \"fullName\": \"Dana Reyes\", \"status\": \"complete\", \"tags\": [{\"name\": \"Night shift\"}], \"results\": {\"takenDate\": \"2017-03-02T09:00:00\"}}"),
                interview("{\"id\": \"i2\", \"fullName\": \"alan Ortiz\", \"status\": \"COMPLETE\", \"results\": {\"takenDate\": \"2017-03-05T09:00:00\"}}"),
                interview("{\"id\": \"i3\", \"fullName\": \"Bea Night\", \"status\": \"not-started\"}"),
                interview("{\"id\": \"i4\", \"fullName\": \"Cy Stone\", \"status\": \"complete\"}"));

        // Complete interviews whose name or a tag holds "night", newest taken first.
        List<Interview> shown = AbstractSortedLists.sort(interviews, ComparatorUtils.getInterviewComparator(SortType.COMPLETED),
                new InterviewPredicate(Interview.InterviewStatus.COMPLETE, "NIGHT"));
        // i3's name holds "Night" but it is not complete, i4 is complete but matches no text and
        // i2 matches neither name nor tag, so only i1, matched through its tag, survives.
        assertEquals(Arrays.asList("i1"), ids(shown));
        // The empty filter passes all four; i2 was taken later than i1 and comes first, while i3
        // and i4, with no taken date, follow in input order.
        assertEquals(Arrays.asList("i2", "i1", "i3", "i4"), ids(AbstractSortedLists.sort(interviews,
                ComparatorUtils.getInterviewComparator(SortType.DATE), new InterviewPredicate(""))));
        // "alan" comes before "Bea" although a lowercase letter would sort after every uppercase
        // one by character code, so names are compared ignoring case.
        assertEquals(Arrays.asList("i2", "i3", "i4", "i1"), sorted(interviews, ComparatorUtils.getInterviewComparator(SortType.NAME)));

        List<Position> positions = Arrays.asList(
                position("{\"id\": \"p1\", \"title\": \"Sales lead\", \"modifyDate\": \"2017-01-01T00:00:00\", \"permissions\": {\"canEdit\": true}}"),
                position("{\"id\": \"p2\", \"title\": \"account manager\", \"modifyDate\": \"2017-02-01T00:00:00\", \"permissions\": {\"canEdit\": false}}"),
                position("{\"id\": \"p3\", \"title\": \"Inside Sales\", \"modifyDate\": \"2016-12-01T00:00:00\"}"));
        // "sales" matches "Sales lead" and "Inside Sales" in any case, and alphabetical order puts
        // "Inside Sales" first.
        assertEquals(Arrays.asList("p3", "p1"), ids(AbstractSortedLists.sort(positions, new PositionAlphabeticalComparator(),
                new PositionPredicate("sales", false))));
        // With the flag true only p1, whose permissions allow editing, passes; p3 has no
        // permissions object and is dropped like p2.
        assertEquals(Arrays.asList("p1"), ids(AbstractSortedLists.sort(positions, new PositionAlphabeticalComparator(),
                new PositionPredicate("", true))));
        // Newest modifyDate first: p2, then p1, then p3.
        assertEquals(Arrays.asList("p2", "p1", "p3"), sorted(positions, new PositionDateComparator()));

        Graph graph = new Graph();
        List<Evaluation> evaluations = Arrays.asList(
                evaluation(graph, "kim", "\"2017-04-01T00:00:00\"", "{\"id\": \"e1\", \"fullName\": \"Zoe Night\", \"evaluationInfo\": {\"insightsRankingScaled\": 4.2}}"),
                evaluation(graph, "kim", "\"2017-04-03T00:00:00\"", "{\"id\": \"e2\", \"fullName\": \"Al Day\", \"tags\": [{\"name\": \"nights\"}], \"evaluationInfo\": {\"insightsRankingScaled\": 9.0}}"),
                evaluation(graph, "kim", "null", "{\"id\": \"e3\", \"fullName\": \"Mo Sun\"}"),
                evaluation(graph, "lee", "\"2017-04-02T00:00:00\"", "{\"id\": \"e4\", \"fullName\": \"Night Owl\"}"));

        // Kim's evaluations of interviews named or tagged "night", by candidate name.
        assertEquals(Arrays.asList("e2", "e1"), ids(AbstractSortedLists.sort(evaluations,
                ComparatorUtils.getEvaluatorComparator(SortType.NAME, graph), new EvaluationPredicate(graph, "night", "kim"))));
        // Newest modifyDate first: e2, e4, e1, and e3, whose date is null, last.
        assertEquals(Arrays.asList("e2", "e4", "e1", "e3"), sorted(evaluations, ComparatorUtils.getEvaluatorComparator(SortType.DATE, graph)));
        // Highest insights score first, 9.0 before 4.2; e3 and e4 have no score and follow in
        // input order.
        assertEquals(Arrays.asList("e2", "e1", "e3", "e4"), sorted(evaluations, ComparatorUtils.getEvaluatorComparator(SortType.INSIGHTS_SCORE, graph)));
    }

    @Test
    public void interviewComparatorsOrderHighestAndNewestFirstKeepingTiesInPlace() throws JSONException {
        // Under MY_RATING, a's rating of 5.0 is set aside for its averageRating of 2.5, so it
        // falls below c (rating 3.0) and g (average 3.0), which tie and keep input order. Under
        // MY_RATING_OR_RECOMMENDATION, d's capitalised "Maybe" still counts as maybe and ranks
        // after e's "yes"; f's "no" comes before b, which has no evaluation.
        List<Interview> rated = Arrays.asList(
                interview("{\"id\": \"a\", \"myEvaluation\": {\"rating\": 5.0, \"averageRating\": 2.5}}"),
                interview("{\"id\": \"b\"}"),
                interview("{\"id\": \"c\", \"myEvaluation\": {\"rating\": 3.0}}"),
                interview("{\"id\": \"d\", \"myEvaluation\": {\"decision\": \"Maybe\"}}"),
                interview("{\"id\": \"e\", \"myEvaluation\": {\"decision\": \"yes\"}}"),
                interview("{\"id\": \"f\", \"myEvaluation\": {\"decision\": \"no\"}}"),
                interview("{\"id\": \"g\", \"myEvaluation\": {\"averageRating\": 3.0}}"));
        // averageRating before rating; unrated ones tie at 0 and keep their order.
        assertEquals(Arrays.asList("c", "g", "a", "b", "d", "e", "f"), sorted(rated, ComparatorUtils.getInterviewComparator(SortType.MY_RATING)));
        // Among the unrated, yes before maybe before another answer before none.
        assertEquals(Arrays.asList("c", "g", "a", "e", "d", "f", "b"),
                sorted(rated, ComparatorUtils.getInterviewComparator(SortType.MY_RATING_OR_RECOMMENDATION)));

        // a and b carry the same value in both fields, so by SCORE 7.9 beats 7.2 while
        // INSIGHTS_SCORE cuts both to 7 and keeps them in input order; d scores lowest of those
        // with results but has the highest insights value, 8.
        List<Interview> scored = Arrays.asList(
                interview("{\"id\": \"a\", \"results\": {\"averageCodevueScore\": 7.2}, \"evaluationInfo\": {\"insightsRankingScaled\": 7.2}}"),
                interview("{\"id\": \"b\", \"results\": {\"averageCodevueScore\": 7.9}, \"evaluationInfo\": {\"insightsRankingScaled\": 7.9}}"),
                interview("{\"id\": \"c\", \"evaluationInfo\": {}}"),
                interview("{\"id\": \"d\", \"results\": {\"averageCodevueScore\": 0.5}, \"evaluationInfo\": {\"insightsRankingScaled\": 8.0}}"));
        // d's 0.5 still ranks above c, which has no results at all.
        assertEquals(Arrays.asList("b", "a", "d", "c"), sorted(scored, ComparatorUtils.getInterviewComparator(SortType.SCORE)));
        // The insights score counts whole points only: 7.2 and 7.9 tie.
        assertEquals(Arrays.asList("d", "a", "b", "c"), sorted(scored, ComparatorUtils.getInterviewComparator(SortType.INSIGHTS_SCORE)));

        List<Interview> dated = Arrays.asList(
                interview("{\"id\": \"a\", \"startTime\": null}"),
                interview("{\"id\": \"b\", \"startTime\": \"2017-05-01T08:00:00.123Z\"}"),
                interview("{\"id\": \"c\", \"startTime\": \"2017-05-01T09:00:00\"}"),
                interview("{\"id\": \"d\", \"startTime\": \"2017-05-01T08:00:00\"}"),
                interview("{\"id\": \"e\"}"));
        // Latest start first: c, then b, whose milliseconds and zone suffix are still parsed, then
        // d; a's null start and e's missing one both go last in input order.
        assertEquals(Arrays.asList("c", "b", "d", "a", "e"), sorted(dated, ComparatorUtils.getInterviewComparator(SortType.START_DATE)));

        List<Interview> named = Arrays.asList(interview("{\"id\": \"a\", \"fullName\": \"bo\"}"), interview("{\"id\": \"b\"}"),
                interview("{\"id\": \"c\", \"fullName\": \"Bo\"}"), interview("{\"id\": \"d\", \"fullName\": \"Al\"}"));
        // The interview without a name comes first; "bo" and "Bo" tie ignoring case and keep input
        // order, so a stays ahead of c.
        assertEquals(Arrays.asList("b", "d", "a", "c"), sorted(named, ComparatorUtils.getInterviewComparator(SortType.NONE)));

        // Random: one order per seed, the same on every sort and whatever the input order.
        List<Interview> reversed = new ArrayList<>(named);
        java.util.Collections.reverse(reversed);
        // With the same seed the order is the same whatever the input order, so the ranking comes
        // from the interviews themselves, not their positions in the list.
        assertEquals(sorted(named, new InterviewRandomComparator(42)), sorted(reversed, new InterviewRandomComparator(42)));
        // Two distinct objects, one named and one nameless, compare equal when both have id "a",
        // so the ranking depends on the id and not on the name.
        assertEquals(0, new InterviewRandomComparator(42).compare(named.get(0), interview("{\"id\": \"a\"}")));

        List<ScheduledInterview> schedule = new ArrayList<>();
        for (String time : new String[] {"2017-06-01T10:00:00", "2017-06-02T10:00:00"}) {
            // Each id is set to its own start time, so the two entries stay distinct.
            ScheduledInterview s = new ScheduledInterview(new JSONObject("{\"id\": \"" + time + "\", \"startTime\": \"" + time + "\"}"));
            schedule.add(s);
        }
        // The later of the two starts comes first, and sort hands back the same instance, not a
        // copy.
        assertSame(schedule.get(1), AbstractSortedLists.sort(schedule, new ScheduledInterviewComparator(), null).get(0));
    }

    @Test
    public void predicatesMatchCaseInsensitiveLiteralTextAndCombine() throws JSONException {
        Interview dotted = interview("{\"id\": \"a\", \"fullName\": \"XA.By\", \"status\": \"INCOMPLETE\"}");
        Interview plain = interview("{\"id\": \"b\", \"fullName\": \"axb\", \"tags\": [{\"name\": \"Remote\"}]}");
        Interview nameless = interview("{\"id\": \"c\"}");

        // The filter is literal text found anywhere in the name, in any case.
        InterviewPredicate dot = new InterviewPredicate("a.b");
        // "axb" would match the regular expression a.b, yet it is refused, so "." is taken as a
        // literal character.
        assertTrue(dot.isValid(dotted));
        assertFalse(dot.isValid(plain));
        // A tag matches too; an empty filter passes a missing name but no null interview.
        assertTrue(new InterviewPredicate("MOTE").isValid(plain));
        assertTrue(new InterviewPredicate(null).isValid(nameless));
        assertFalse(new InterviewPredicate("").isValid(null));
        assertFalse(new InterviewPredicate("x").isValid(nameless));
        // With a status the status must match as well.
        assertTrue(new InterviewPredicate(Interview.InterviewStatus.INCOMPLETE, "xa").isValid(dotted));
        assertFalse(new InterviewPredicate(Interview.InterviewStatus.COMPLETE, "xa").isValid(dotted));

        Predicate<String> yes = new Predicate<String>() {
            public boolean isValid(String s) {
                return true;
            }
        };
        Predicate<String> no = new Predicate<String>() {
            public boolean isValid(String s) {
                return false;
            }
        };
        // An AND with no parts passes everything and an OR with no parts passes nothing;
        // addPredicate returns the combinator so calls chain.
        assertTrue(new AndPredicate<String>().isValid("x"));
        assertFalse(new AndPredicate<String>().addPredicate(yes).addPredicate(no).isValid("x"));
        assertFalse(new OrPredicate<String>().isValid("x"));
        // The failing part added first does not stop the OR from passing on the later one.
        assertTrue(new OrPredicate<String>().addPredicate(no).addPredicate(yes).isValid("x"));

        // The username must match exactly; each evaluation is judged by its own interview.
        Graph graph = new Graph();
        Evaluation first = evaluation(graph, "kim", "null", "{\"id\": \"x\", \"fullName\": \"Ann Hale\"}");
        Evaluation second = evaluation(graph, "kim", "null", "{\"id\": \"y\", \"fullName\": \"Ben Cole\"}");
        EvaluationPredicate hale = new EvaluationPredicate(graph, "hale", "kim");
        assertTrue(hale.isValid(first));
        assertFalse(hale.isValid(second));
        // The same username with a capital first letter is refused, although the text filter
        // itself ignores case.
        assertFalse(new EvaluationPredicate(graph, "hale", "Kim").isValid(first));
        // Both evaluations share one graph, yet each matches only on its own candidate's name.
        EvaluationPredicate cole = new EvaluationPredicate(graph, "COLE", "kim");
        assertFalse(cole.isValid(first));
        assertTrue(cole.isValid(second));
    }

    /** A sorted list as an interviewer's app makes one: requests are named stand-ins. */
    static class NamedList extends AbstractSortedLists.AbstractSortedList<Interview> {
        /**
         * The data that performLocalSort orders; the test sets it directly before calling
         * localSort.
         */
        List<Interview> local = new ArrayList<>();

        static SyncRequest request(final String name) {
            // A proxy whose toString returns the name and whose every other method returns null,
            // so that Requests can record a readable label for each request.
            return (SyncRequest) Proxy.newProxyInstance(SyncRequest.class.getClassLoader(), new Class[] {SyncRequest.class},
                    (proxy, method, args) -> method.getName().equals("toString") ? name : null);
        }

        /**
         * The key under which save and load keep the list; a second NamedList uses the same key
         * and so finds what the first one saved.
         */
        @Override
        protected String getCacheId() {
            return "interviews";
        }

        @Override
        protected SyncRequest getOnlineSortSyncRequest() {
            // Each label carries goalSortType, so the recorded requests show the sort type each
            // one was made for.
            return request("online " + goalSortType);
        }

        @Override
        protected SyncRequest getOfflineSortSyncRequest(SyncRequester syncRequester) {
            return request("offline " + goalSortType);
        }

        @Override
        protected SyncRequest getOnlineRefreshSyncRequest(SyncRequester syncRequester) {
            return request("refresh " + goalSortType);
        }

        @Override
        protected List<Interview> performLocalSort() {
            // Orders the local data with the comparator for the current goal sort type and no
            // filter.
            return AbstractSortedLists.sort(local, ComparatorUtils.getInterviewComparator(goalSortType), null);
        }
    }

    /**
     * Records each request's label in call order; all three overloads do the same and ignore the
     * flags and callbacks.
     */
    static class Requests extends ArrayList<String> implements SyncRequester {
        public void addSyncRequest(SyncRequest r) {
            add(r.toString());
        }

        public void addSyncRequest(SyncRequest r, boolean on) {
            add(r.toString());
        }

        public void addSyncRequest(SyncRequest child, boolean recursive, SyncResponse onResponse) {
            add(child.toString());
        }
    }

    /** A model with a plain-object array, an enum that has no parser and a concrete list. */
    public static class Drawing extends JSONifiable {
        public static class Point {
            int x;
        }

        public enum Kind { LINE, CURVE }

        /**
         * Point is a plain class, not a JSONifiable, so this field checks that arrays of such
         * objects are still filled from JSON.
         */
        public Point[] points;
        public Kind kind;
        /**
         * Declared as the concrete ArrayList type rather than List.
         */
        public ArrayList<String> labels;

        public Drawing(JSONObject json) {
            super(json);
        }
    }

    @Test
    public void modelsKeepTheirArraysListsEnumsAndRatingsThroughJsonAndTheCache() throws JSONException {
        Drawing drawing = new Drawing(new JSONObject("{\"points\": [{\"x\": 1}, {\"x\": 3}], \"kind\": \"CURVE\", \"labels\": [\"start\", \"end\"]}"));
        // The second point's x of 3 shows that array order is kept.
        assertEquals(3, drawing.points[1].x);
        assertSame(Drawing.Kind.CURVE, drawing.kind);
        assertEquals(Arrays.asList("start", "end"), drawing.labels);

        Context context = RuntimeEnvironment.getApplication();
        // The cache is backed by its own private preferences file.
        NetworkCache cache = new NetworkCache(context, context.getSharedPreferences("models", Context.MODE_PRIVATE));
        new Session(null, new JSONObject("{\"id\": \"s1\", \"participants\": [{\"username\": \"ivy\"}],"
                + " \"questions\": [{\"id\": \"q1\", \"options\": [\"Yes\", \"No\"]}]}")).save(cache);
        // Saved with its indices out of order, 2 before 0.
        new Answer(null, new JSONObject("{\"id\": \"a1\", \"selectedOptionIndices\": [2, 0]}")).save(cache);
        Session session = new Session(null, new JSONObject("{\"id\": \"s1\"}"));
        // The session was rebuilt from its id alone, so its participants and questions can only
        // come from the cache entry saved under that id.
        session.load(cache);
        assertEquals("ivy", session.participants.get(0).username);
        assertArrayEquals(new String[] {"Yes", "No"}, session.getQuestions().get(0).options);
        Answer answer = new Answer(null, new JSONObject("{\"id\": \"a1\"}"));
        answer.load(cache);
        // The indices come back as saved, 2 then 0, not sorted.
        assertArrayEquals(new int[] {2, 0}, answer.selectedOptionIndices);

        // An answer not yet rated gets its own evaluation to hold the rating.
        answer.setRating(4);
        assertEquals(4., answer.getRating(), 0);
    }

    @Test
    public void sortedListsFollowTheirSortModeAndKeepTheirOrderInTheCache() throws JSONException {
        Context context = RuntimeEnvironment.getApplication();
        NetworkCache cache = new NetworkCache(context, context.getSharedPreferences("sorted", Context.MODE_PRIVATE));
        Requests requests = new Requests();
        Interview al = interview("{\"id\": \"al\", \"fullName\": \"Al\"}");
        Interview bo = interview("{\"id\": \"bo\", \"fullName\": \"Bo\"}");

        NamedList list = new NamedList();
        // Until the cache is loaded a request only waits; the load (nothing cached) sends it.
        list.getSortedList(requests, SortMode.ONLINE);
        assertTrue(requests.isEmpty());
        Graph graph = new Graph();
        // load returns false because the cache holds nothing under this list's key; it then sends
        // the waiting request, made for the initial NONE sort type.
        assertFalse(list.load(requests, SortMode.ONLINE, cache, graph.interviews, null));
        assertEquals(Arrays.asList("online NONE"), requests);
        // While the server's answer is awaited nothing more is sent.
        list.getSortedList(requests, SortMode.ONLINE_WITH_REFRESH);
        // The count stays at one while the server's answer is awaited.
        assertEquals(1, requests.size());

        list.addData(Arrays.asList(bo), SortType.NONE);
        list.addData(Arrays.asList(al), SortType.NONE);
        // Data with the list's current sort type is appended in arrival order, bo then al, without
        // sorting.
        assertEquals(Arrays.asList("bo", "al"), ids(list.getResults()));
        // Up to date: only ONLINE_WITH_REFRESH asks again.
        list.getSortedList(requests, SortMode.OFFLINE);
        list.getSortedList(requests, SortMode.ONLINE_WITH_REFRESH);
        // OFFLINE sends nothing for an up-to-date list; ONLINE_WITH_REFRESH adds the single
        // refresh request.
        assertEquals(Arrays.asList("online NONE", "refresh NONE"), requests);

        // A new sort type makes the list out of date; offline it is sorted locally.
        list.setSortType(SortType.RANDOM);
        assertTrue(list.isOutOfDate());
        list.getSortedList(requests, SortMode.OFFLINE);
        // The third request recorded is the offline sort for RANDOM.
        assertEquals("offline RANDOM", requests.get(2));
        list.setSortType(SortType.NAME);
        list.local = Arrays.asList(bo, al);
        // localSort orders the local pair by NAME, al before bo, and so brings the list up to
        // date.
        assertEquals(Arrays.asList("al", "bo"), ids(list.localSort()));
        assertFalse(list.isOutOfDate());
        // Data of another sort type replaces the list instead of adding to it.
        list.addData(Arrays.asList(bo), SortType.DATE);
        // DATE differs from the NAME order in place, so the new data replaces the list.
        assertEquals(Arrays.asList("bo"), ids(list.getResults()));

        // The same sort type again, so al is appended after bo.
        list.addData(Arrays.asList(al), SortType.DATE);
        list.save(cache);
        NamedList restored = new NamedList();
        // Offline and with the saved list present, load returns true; the helper rebuilds each
        // cached entry as an Interview.
        assertTrue(restored.load(requests, SortMode.OFFLINE, cache, graph.interviews, new JSONifiableMap.InstanceHelper<Interview>() {
            public Interview newInstance(JSONObject json) {
                return new Interview(json);
            }

            public Class getInstanceType() {
                return Interview.class;
            }
        }));
        // The saved order bo, al comes back, with DATE as the goal sort type and no pending change
        // of sort type.
        assertEquals(Arrays.asList("bo", "al"), ids(restored.getResults()));
        assertSame(SortType.DATE, restored.getGoalSortType());
        assertFalse(restored.isSortTypeModified());
    }
}
