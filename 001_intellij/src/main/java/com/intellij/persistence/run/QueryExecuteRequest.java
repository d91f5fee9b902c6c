/*
 * Describes a batch of queries run one at a time. nextQuery advances the batch and getCurrentQuery
 * returns the active query or null. The start and end callbacks bracket each execution, and
 * getDataHandler supplies the handler for its results. The nested classes carry paging, filter and
 * sort constraints and timing counts.
 */
package com.intellij.persistence.run;

import java.util.ArrayList;
import java.util.List;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public interface QueryExecuteRequest {
    @Nullable
    QueryInfo getCurrentQuery();
    boolean nextQuery();

    void onExecuteStarted(@NotNull QueryInfo query);
    void onExecuteEnded(@NotNull QueryInfo query, QueryStatistics stats);
    @NotNull
    TabularDataHandler getDataHandler(@NotNull QueryInfo query, final int freezeColumns);

    void reportError(@NotNull Throwable error);

    public static interface QueryInfo {
        int getQueryIndex();
        @NotNull String getQueryText();
        @NotNull QueryConstraints getQueryConstraints();
    }

    public static class QueryConstraints {
        public int offset;
        public int limit;
        public String filter;
        public int resultSetNumber;
        /**
         * The list is final, so callers change the sort order by editing it in place.
         */
        public final List<ColumnOrder> orders = new ArrayList<ColumnOrder>();
    }

    public static class QueryStatistics {
        /**
         * Each figure stays at -1 until it has been measured.
         */
        public long executionTime = -1;
        public long fetchTime = -1;
        public long totalTime = -1;
        public long rowCount = -1;
        public long updateCount = -1;
    }

    public static class ColumnOrder {
        public String name;
        public boolean descending;
    }
}
