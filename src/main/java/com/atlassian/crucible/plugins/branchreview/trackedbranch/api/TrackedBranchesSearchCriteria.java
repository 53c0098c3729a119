/*
 * Holds optional filters for listing tracked branches, set through the nested Builder and fixed by
 * build. A null filter matches everything, so withReview, which sets only the review, matches
 * every branch of that review whatever its repository, name or review state. matches tests only
 * the tracked branch's own fields, and the review state needs matchesReviewState, so a caller that
 * also filters by state has to call both.
 */
package com.atlassian.crucible.plugins.branchreview.trackedbranch.api;

import com.atlassian.crucible.plugins.branchreview.api.TrackedBranch;
import com.atlassian.crucible.spi.data.ReviewData;

import java.util.Set;

import javax.annotation.Nullable;

/**
 * Which tracked branches to list. A criterion left unset matches every tracked branch.
 */
public class TrackedBranchesSearchCriteria {
    private final String reviewPermaId;
    private final String repositoryName;
    /**
     * Checked with contains, so an empty set matches no branch at all, while null matches every
     * one.
     */
    private final Set<String> reviewedBranches;
    private final Set<ReviewData.State> reviewStates;

    /**
     * The builder's sets are taken by reference, not copied, so changing the caller's set after
     * build changes what these criteria match.
     */
    private TrackedBranchesSearchCriteria(Builder builder) {
        this.reviewPermaId = builder.reviewPermaId;
        this.repositoryName = builder.repositoryName;
        this.reviewedBranches = builder.reviewedBranches;
        this.reviewStates = builder.reviewStates;
    }

    public static TrackedBranchesSearchCriteria withReview(String reviewPermaId) {
        return builder().review(reviewPermaId).build();
    }

    public static Builder builder() {
        return new Builder();
    }

    /**
     * Matches the tracked branch itself; the state of its review is matched with
     * {@link #matchesReviewState}.
     */
    public boolean matches(TrackedBranch trackedBranch) {
        // Each part passes when its filter is null; with only repositoryName "repo" set, a branch
        // of repository "repo" matches in any review and under any name. Calling equals on the
        // filter side means a tracked branch with a null field fails the test instead of throwing.
        return (reviewPermaId == null || reviewPermaId.equals(trackedBranch.getReviewPermaId()))
                && (repositoryName == null || repositoryName.equals(trackedBranch.getRepositoryName()))
                && (reviewedBranches == null || reviewedBranches.contains(trackedBranch.getReviewedBranch()));
    }

    public boolean matchesReviewState(@Nullable ReviewData.State state) {
        return reviewStates == null || reviewStates.contains(state);
    }

    public static class Builder {
        private String reviewPermaId;
        private String repositoryName;
        private Set<String> reviewedBranches;
        private Set<ReviewData.State> reviewStates;

        public Builder review(String reviewPermaId) {
            this.reviewPermaId = reviewPermaId;
            return this;
        }

        /**
         * Repository and branch names are set together; a repository with null branches filters by
         * repository only.
         */
        public Builder trackedBranchNames(String repositoryName, Set<String> reviewedBranches) {
            this.repositoryName = repositoryName;
            this.reviewedBranches = reviewedBranches;
            return this;
        }

        public Builder reviewStates(Set<ReviewData.State> reviewStates) {
            this.reviewStates = reviewStates;
            return this;
        }

        public TrackedBranchesSearchCriteria build() {
            return new TrackedBranchesSearchCriteria(this);
        }
    }
}
