/*
 * Keeps ordered lists of JSONifiable objects and saves each list's sort type and id order to a
 * NetworkCache, so the same order shows after a restart. Subclasses give the cache key, the sync
 * requests and the local sort, and the base class decides when to queue those requests. Each list
 * tracks the sort type its results are in and the one requested, and getSortedList queues a sort
 * when these differ or when the list is empty while more items may exist online. Calls made before
 * load has run, or while an online sort is pending, only set a flag, which load checks to call
 * getSortedList once. Sorted data comes back through addData or refreshDataIfDifferent, and both
 * clear the pending flag.
 */
package com.telvorio.api.model.evaluator.sorted;

import com.telvorio.api.model.JSONifiable;
import com.telvorio.api.model.JSONifiableMap;
import com.telvorio.api.model.evaluator.JsonGraphBase;
import com.telvorio.api.model.evaluator.SyncRequest;
import com.telvorio.api.model.evaluator.SyncRequester;
import com.telvorio.api.model.evaluator.comparators.ComparatorUtils;
import com.telvorio.api.model.evaluator.predicates.Predicate;
import com.telvorio.api.persist.NetworkCache;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

/**
 * A series of classes that represent sorted lists of data that can be saved locally for faster data aggregates.
 */
public abstract class AbstractSortedLists {

    public final static String TAG = "AbstractSortedLists";

    public abstract void load(NetworkCache cache, JsonGraphBase jsonGraph, JSONifiable.OnLinkLoaded onLinkLookup);

    public abstract void save(NetworkCache cache);

    public interface SortedList<T extends JSONifiable> {
        List<T> getSortedList(SyncRequester requester, SortMode sortMode);
        List<T> getLastSortedList();
		List<T> localSort();
    }

    public static abstract class AbstractSortedList<T extends JSONifiable> implements SortedList<T> {
        /**
         * The order results is in now; goalSortType below is the order asked for through
         * setSortType, and isOutOfDate compares the two.
         */
        protected ComparatorUtils.SortType currentSortType = ComparatorUtils.SortType.NONE;
        protected ComparatorUtils.SortType goalSortType = ComparatorUtils.SortType.NONE;
        protected String currentSortedFilter;
        protected String goalSortFilter;
        protected String sortedParentId;
        protected int currentSortedCount = 0; //How many items have been sorted so far
        /**
         * Starts true, so an empty list counts as out of date and the first getSortedList call
         * queues a sort.
         */
        protected boolean hasMoreObjectsOnline = true;
        protected boolean isAwaitingSortResponse = false;
        protected boolean isLoadedFromCache = false;
        /**
         * Set when getSortedList has to wait; postLoad clears it after running the deferred call.
         */
        protected boolean makeRequestsOnLoad = false;
        protected List<T> results = new ArrayList<T>();

        protected int startIndex = 0;
        protected int endIndex = 0;

        public boolean isLoadingForFirstTime(){
            // True only while no results have arrived (endIndex still 0) and the server may still
            // hold items.
            return (endIndex == 0 && hasMoreObjectsOnline);
        }

        public List<T> getResults() {
            return results;
        }

        public int getStartIndex() {
            return startIndex;
        }

        public int getEndIndex() {
            return endIndex;
        }

        public void setHasMoreObjectsOnline(boolean hasMore) {
            hasMoreObjectsOnline = hasMore;
        }

        public boolean hasMoreObjectsOnline() {
            return hasMoreObjectsOnline;
        }

        /**
         * <p>
         *     This will save away the sort type and the order of the listed objects. That allows consistency across launches
         * </p>
         */
        public void save(NetworkCache cache){
            // The sort type uses a "sortType_" prefix so it does not clash with the id list, which
            // is stored under the bare cache id.
            cache.putString("sortType_" + getCacheId(), currentSortType.name());
            final List<T> lastEvaluations = new ArrayList<T>(getLastSortedList());
            // An empty list stores an empty id string, which load reads as nothing cached.
            if(lastEvaluations != null && lastEvaluations.size() > 0){
                final StringBuilder ids = new StringBuilder();
                for (JSONifiable t : lastEvaluations) {
                    ids.append(t.getId()).append(",");
                }
                // Drops the trailing comma, so ids a and b are stored as "a,b".
                ids.deleteCharAt(ids.length() - 1);
                cache.putString(getCacheId(), ids.toString());
            } else {
                cache.putString(getCacheId(), "");
            }
            // Both keys are written before apply, so they are committed together.
            cache.apply();
        }

        /**
         * <p>
         *     This will load the sort type and the order of the listed objects so there can be consistency across launches
         * </p>
         */
        public boolean load(SyncRequester syncRequester, SortMode sortMode, NetworkCache cache, JsonGraphBase jsonGraph, JSONifiableMap.InstanceHelper<T> instanceHelper) {
            // Finds the map that holds objects of the helper's instance type, then uses the
            // overload below.
            return load(syncRequester, sortMode, cache, jsonGraph.getMapForClass(instanceHelper.getInstanceType()), instanceHelper);
        }

        public boolean load(SyncRequester syncRequester, SortMode sortMode, NetworkCache cache, JSONifiableMap map, JSONifiableMap.InstanceHelper<T> instanceHelper) {
            // A missing key reads as NONE.
            String sortName = cache.getPrefs().getString("sortType_" + getCacheId(), ComparatorUtils.SortType.NONE.name());
            try {
                goalSortType = currentSortType = ComparatorUtils.SortType.valueOf(sortName);
            } catch (IllegalArgumentException e) {
                goalSortType = currentSortType = ComparatorUtils.SortType.NONE;
            }
            final String[] ids = cache.getPrefs().getString(getCacheId(), "").split(",");
            // Nothing usable stored: postLoad still runs, so requests deferred before loading
            // still go out, and false tells the caller that no order was restored.
            if (ids.length == 0 || ids[0].isEmpty()) {
                postLoad(syncRequester, sortMode);
                return false;
            }

            final List<T> loadedEvaluations = new ArrayList<T>();
            for (final String id : ids) {
                // Each id gets the object already in the map, or an empty one, so the saved order
                // is rebuilt before the object data arrives.
                final T eval = (T) map.getOrCreateEmpty(id, instanceHelper);
                eval.setId(id);
                loadedEvaluations.add(eval);
            }
            results = loadedEvaluations;
            // Matching endIndex to the restored size means isLoadingForFirstTime is false once
            // cached items exist.
            endIndex = loadedEvaluations.size();
            currentSortedCount = loadedEvaluations.size();
            postLoad(syncRequester, sortMode);
            return true;
        }

        private void postLoad(SyncRequester syncRequester, SortMode sortMode) {
            isLoadedFromCache = true;
            if(makeRequestsOnLoad){
                // Runs the getSortedList call that was deferred before loading finished; the flag
                // is reset afterwards so it runs only once.
                getSortedList(syncRequester, sortMode);
                makeRequestsOnLoad = false;
            }
        }

        protected abstract String getCacheId();

        public void resetData() {
            results.clear();
        }

        public void addData(List<T> data, ComparatorUtils.SortType sortType){
            // Pages with the same sort type are appended, so 20 items plus 20 more give endIndex
            // 40; a new sort type clears the old items first.
            if (sortType != currentSortType) {
                resetData();
                currentSortType = sortType;
            }
            results.addAll(data);
            endIndex = results.size();
            isAwaitingSortResponse = false;
        }

        public void onNetworkRefreshFailed() {
            isAwaitingSortResponse = false;
        }

        public boolean refreshDataIfDifferent(List<T> data, ComparatorUtils.SortType sortType){
            // Cheap checks come first, sort type and size; if both match, ids are compared by
            // position, so [a,b] against [a,c] differs at index 1 and the data is replaced.
            boolean updatingData = sortType != currentSortType || data.size() != results.size();
            if (!updatingData) {
                for (int i = 0; i < data.size(); i++) {
                    if (!data.get(i).getId().equals(results.get(i).getId())) {
                        updatingData = true;
                        break;
                    }
                }
            }
            if(updatingData){
                resetData();
                addData(data, sortType);
            }
            return updatingData;
        }

        @Override
        public List<T> getLastSortedList() {
            return results;
        }

        public void setSortType(ComparatorUtils.SortType sortType) {
            goalSortType = sortType;
        }

        public ComparatorUtils.SortType getGoalSortType() {
            return goalSortType;
        }

        public boolean isSortTypeModified(){
            return goalSortType != currentSortType;
        }

        public void setSortFilter(String newFilter){
            goalSortFilter = newFilter;
        }

        public String getSortFilter() {
            return goalSortFilter;
        }

        public boolean isOutOfDate(){
            return (hasMoreObjectsOnline && results.size() == 0) || currentSortType != goalSortType;
        }

        public List<T> sort(SyncRequester syncRequester, SortMode sortMode){
            // Online sorts mark the list as waiting, so later getSortedList calls defer until
            // addData or onNetworkRefreshFailed clears the mark.
            if (sortMode == SortMode.ONLINE || sortMode == SortMode.ONLINE_WITH_REFRESH) {
                makeRequest(syncRequester, getOnlineSortSyncRequest());
                isAwaitingSortResponse = true;
            } else {
                makeRequest(syncRequester, getOfflineSortSyncRequest(syncRequester));
            }
            // Returns the current list; queuing a request does not change results here.
            return results;
        }

        public List<T> getSortedList(SyncRequester syncRequester, SortMode sortMode){
            // Defers until the cache load is done and any pending online sort has answered,
            // returning whatever is held now.
            if (isAwaitingSortResponse || !isLoadedFromCache) {
                makeRequestsOnLoad = true;
                return results;
            }
            final boolean isOutOfDate = isOutOfDate();
            if(isOutOfDate){
                results = sort(syncRequester, sortMode);
            }
            else if (!isOutOfDate && sortMode == SortMode.ONLINE_WITH_REFRESH) {
                // An up-to-date list still asks for fresh data in ONLINE_WITH_REFRESH mode,
                // without changing the sort.
                makeRequest(syncRequester, getOnlineRefreshSyncRequest(syncRequester));
            }
            return results;
        }

        public List<T> localSort(){
            final List<T> data = performLocalSort();
            // Passing goalSortType makes a local sort adopt the requested type as current, so
            // isOutOfDate turns false for the sort type.
            refreshDataIfDifferent(data, goalSortType);
            return results;
        }

        private void makeRequest(SyncRequester syncRequester, SyncRequest syncRequest) {
            // Subclasses may return null from the request getters to mean there is nothing to
            // send.
            if (syncRequest != null) {
                syncRequester.addSyncRequest(syncRequest);
            }
        }

        protected abstract SyncRequest getOnlineSortSyncRequest();
        protected abstract SyncRequest getOfflineSortSyncRequest(final SyncRequester syncRequester);
        protected abstract SyncRequest getOnlineRefreshSyncRequest(SyncRequester syncRequester);
        protected abstract List<T> performLocalSort();
    }

////////////////////////////////////////////////////
// Helpers
////////////////////////////////////////////////////

    public static <T> List<T> sort(final Collection<T> collection, final Comparator<T> comparator, final Predicate<T> validityTest) {
        // Keeps items that pass validityTest (all of them if it is null), then sorts them if a
        // comparator is given; with no comparator the collection's iteration order is kept.
        final List<T> sortedList = new ArrayList<T>();
        for (T item : collection) {
            if (validityTest == null || validityTest.isValid(item)) {
                sortedList.add(item);
            }
        }
        if (comparator != null) {
            Collections.sort(sortedList, comparator);
        }
        return sortedList;
    }
}
