/*
 * Builds URL strings for the beta REST API. The feature URLs are plain format strings. The
 * interview URLs go through Builder, which collects a path, includes, filters, paging, a sort and
 * a product, then writes them into a query string in a fixed order. baseInterviewUrl holds the
 * include and filter set shared by the list and single-interview URLs. Each public method then
 * adds its own filters or paging before build().
 */
package com.telvorio.api.utils;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.telvorio.api.model.evaluator.comparators.ComparatorUtils.SortType;

public class BetaEndpoints {

    static public String accountFeaturesUrl(@NonNull String host, @NonNull String accountId) {
        return String.format("%1$s/api/beta/features/account-%2$s/", host, accountId);
    }

    static public String teamFeaturesUrl(@NonNull String host, @NonNull String teamId) {
        return String.format("%1$s/api/beta/features/team-%2$s/", host, teamId);
    }

    static public String positionFeaturesUrl(@NonNull String host, @NonNull String positionId) {
        return String.format("%1$s/api/beta/features/position-%2$s/", host, positionId);
    }

    /**
     * Passed to max(), so URLs that use it carry qr=-1.
     */
    public static int MAX_ALL = -1;

    /**
     * For host "h" this yields "h/api/beta/interviews/actions/?qf=[id:in:<ids>]&qr=-1". The ids
     * string is inserted verbatim.
     */
    public static String interviewActionUrl(@NonNull String host, String ids) {
        return new Builder(host)
                .path("api/beta/interviews/actions/")
                .max(MAX_ALL)
                .filter("id", "in", ids)
                .build();
    }

    /**
     * Produces "<host>/api/beta/interviews/<interviewId>/assessments/scores/?include=assessment",
     * with no filter, count or sort.
     */
    public static String thirdPartyAssessmentsUrl(@NonNull String host, @NonNull String interviewId) {
        return new Builder(host)
                .path(String.format("api/beta/interviews/%1$s/assessments/scores/", interviewId))
                .include("assessment")
                .build();
    }

    /**
     * The two filters are joined with no separator:
     * qf=[status:inenum:not-started,in-progress][position.interviewType:inenum:live-recorded,live-non-recorded].
     */
    static public String liveInterviewJoinableUrl(@NonNull String host) {
        return new Builder(host)
                .path("api/beta/interviews/")
                .max(MAX_ALL)
                .include("basic")
                .filter("status", "inenum", "not-started,in-progress")
                .filter("position.interviewType", "inenum", "live-recorded,live-non-recorded")
                .build();
    }

    /**
     * max(maxResults) replaces the MAX_ALL set by the base builder. The status filter is added on
     * top of the base filters, so this list also includes not-started and in-progress interviews.
     */
    static public String liveInterviewUrl(@NonNull String host, @Nullable String positionId, int startIndex, int maxResults, SortType sortType, boolean shouldIncludeTags) {
        return baseInterviewUrl(host, positionId, shouldIncludeTags)
                .filter("status", "inenum", "complete,not-started,in-progress")
                .index(startIndex)
                .max(maxResults)
                .sort(sortType)
                .build();
    }

    /**
     * Same as the live variant except that the status filter only allows complete. index and max
     * replace the base builder's paging.
     */
    static public String interviewUrl(@NonNull String host, @Nullable String positionId, int startIndex, int maxResults, SortType sortType, boolean shouldIncludeTags) {
        return baseInterviewUrlWithStatusFilter(host, positionId, shouldIncludeTags)
                .index(startIndex)
                .max(maxResults)
                .sort(sortType)
                .build();
    }

    static private Builder baseInterviewUrlWithStatusFilter(@NonNull String host, @Nullable String positionId, boolean shouldIncludeTags) {
        return baseInterviewUrl(host, positionId, shouldIncludeTags)
                .filter("status", "enum", "complete");
    }

    /**
     * Selects a single interview by id. It keeps qr=-1 from the base builder and sets no index or
     * sort.
     */
    static public String interviewUrl(@NonNull String host, @Nullable String positionId, String interviewId, boolean shouldIncludeTags) {
        return baseInterviewUrl(host, positionId, shouldIncludeTags)
                .filter("id", "eq", interviewId)
                .build();
    }

    /**
     * One-argument filters are raw expressions placed in brackets, such as [!isArchived]. Includes
     * are comma-joined in call order, with tags last when requested.
     */
    static private Builder baseInterviewUrl(@NonNull String host, @Nullable String positionId, boolean shouldIncludeTags) {
        Builder builder = new Builder(host)
                .path("api/beta/interviews/")
                .max(MAX_ALL)
                .product("accelerate")
                .include("basic")
                .include("customState")
                .include("documents")
                .include("extended")
                .include("myEvaluation")
                .include("hasShakerIntegration")
                .include("results")
                .include("evaluation_info")
                .filter("!?customState.isHidden")
                .filter("!isArchived");

        // without a position filter, request the position data as well
        if (positionId != null) {
            // With a position filter, the position data is not included.
            builder.filter("position.id", "eq", positionId);
        } else {
            builder.include("position");
        }

        if (shouldIncludeTags) {
            builder.include("tags");
        }
        return builder;
    }

    /**
     * A mutable, single-use accumulator. Includes are comma-joined, filters are bracketed and
     * concatenated, and a null count or index leaves that parameter out. Nothing is URL-encoded.
     * Calls do not reset earlier values.
     */
    static public class Builder {
        String host;
        String path;
        String product;
        StringBuilder includes = new StringBuilder();
        StringBuilder filters = new StringBuilder();
        Integer maxCount = null;
        Integer startIndex = null;
        SortType sortType = SortType.NONE;

        public Builder(String host) {
            this.host = host;
        }

        public Builder path(String path) {
            this.path = path;
            return this;
        }

        public Builder index(int index) {
            this.startIndex = index;
            return this;
        }

        public Builder max(int max) {
            this.maxCount = max;
            return this;
        }

        public Builder sort(SortType sort) {
            this.sortType = sort;
            return this;
        }

        /**
         * The first include has no comma, so include("a").include("b") gives "a,b". Duplicates are
         * appended again.
         */
        public Builder include(String include) {
            if (includes.length() != 0) {
                includes.append(",");
            }
            includes.append(include);
            return this;
        }

        public Builder product(String product) {
            this.product = product;
            return this;
        }

        public Builder filter(String filterExpression) {
            filters.append('[');
            filters.append(filterExpression);
            filters.append(']');
            return this;
        }

        /**
         * filter("id", "eq", "5") appends "[id:eq:5]"; the parts are written verbatim.
         */
        public Builder filter(String field, String comparison, String value) {
            filters.append('[');
            filters.append(field);
            filters.append(':');
            filters.append(comparison);
            filters.append(':');
            filters.append(value);
            filters.append(']');
            return this;
        }

        @Override
        public String toString() {
            // Returns the full URL, so it has the same preconditions as build().
            return this.build();
        }

        /**
         * NONE and types not listed here give an empty string. COMPLETED and DATE map to the same
         * key.
         */
        private String getSortTypeString(SortType sortType) {
            String sort = "";
            switch (sortType) {
                case TITLE:
                    sort = "title";
                    break;
                case NAME:
                    sort = "firstName";
                    break;
                case MY_RATING_OR_RECOMMENDATION:
                    sort = "-myEvaluation.decision";
                    break;
                case MY_RATING:
                    sort = "-myEvaluation.averageRating";
                    break;
                case SCORE:
                    sort = "-results.averageCodevueScore";
                    break;
                case ASSESSMENT:
                    sort = "myEvaluation.customAssessmentEvaluations.customAssessmentOptionId";
                    break;
                case INSIGHTS_SCORE:
                    sort = "-evaluationInfo.insightsRanking";
                    break;
                case COMPLETED:
                case DATE:
                    sort = "-lastStatusChangeDate";
                    break;
                case START_DATE:
                    sort = "-startDate";
                    break;
                default:
                    break;
            }
            return sort;
        }

        /**
         * host and path must be non-null and non-empty, because their last character is read.
         * Parameters always appear in this order: include, qf, qr, qi, qo, product.
         */
        public String build() {
            StringBuilder baseBuilder = new StringBuilder();
            baseBuilder.append(host);

            // A slash is added only when missing, so host "h" and "h/" both give "h/" before the
            // path.
            if (host.charAt(host.length() - 1) != '/') {
                baseBuilder.append('/');
            }

            baseBuilder.append(path);

            if (path.charAt(path.length() - 1) != '/') {
                baseBuilder.append('/');
            }

            // The query is built apart from the base URL so that appendQueryParams' empty check
            // puts '?' before the first parameter.
            StringBuilder queryParameterBuilder = new StringBuilder();

            if (includes.length() != 0) {
                appendQueryParams(queryParameterBuilder, "include", includes);
            }

            if (filters.length() != 0) {
                appendQueryParams(queryParameterBuilder, "qf", filters);
            }

            if (maxCount != null) {
                appendQueryParams(queryParameterBuilder, "qr", maxCount.toString());
            }

            if (startIndex != null) {
                appendQueryParams(queryParameterBuilder, "qi", startIndex.toString());
            }

            // A null sort is also skipped; the first comparison passes for null and the null check
            // then stops it.
            if (sortType != SortType.NONE && sortType != null) {
                appendQueryParams(queryParameterBuilder, "qo", getSortTypeString(sortType));
            }

            if (product != null) {
                // Product is added last, using the same '?'-or-'&' rule as appendQueryParams.
                queryParameterBuilder.append(queryParameterBuilder.length() == 0 ? '?' : '&');
                queryParameterBuilder.append("product");
                queryParameterBuilder.append('=');
                queryParameterBuilder.append(product);
            }

            baseBuilder.append(queryParameterBuilder);

            return baseBuilder.toString();
        }

        /**
         * Writes '?' when the builder is empty and '&' otherwise, so the builder must hold only
         * query text and not the base URL.
         */
        public void appendQueryParams(StringBuilder builder, String var, String value) {
            builder.append(builder.length() == 0 ? '?' : '&');
            builder.append(var);
            builder.append('=');
            builder.append(value);
        }

        public void appendQueryParams(StringBuilder builder, String var, StringBuilder value) {
            builder.append(builder.length() == 0 ? '?' : '&');
            builder.append(var);
            builder.append('=');
            builder.append(value);
        }
    }
}
