package com.telvorio.api.model.evaluator.sorted;

/**
 * How AbstractSortedList.getSortedList brings an out-of-date list up to date: OFFLINE sorts the
 * data held locally; ONLINE asks the server for the sorted list; ONLINE_WITH_REFRESH does the
 * same and, when the list is not out of date, asks the server to refresh it.
 */
public enum SortMode {
    OFFLINE,
    ONLINE,
    ONLINE_WITH_REFRESH
}
