/*
 * Declares the store through which tracked branches are read and written: listing by search
 * criteria, lookup by review perma id and tracked-branch id, saving, switching auto-update, and an
 * existence check by repository and reviewed-branch name.
 */
package com.atlassian.crucible.plugins.branchreview.trackedbranch.api;

import com.atlassian.crucible.plugins.branchreview.api.TrackedBranch;
import com.atlassian.fugue.Option;

/**
 * Stores the tracked branches of all reviews.
 */
public interface TrackedBranchesManager {

    Iterable<TrackedBranch> list(TrackedBranchesSearchCriteria criteria);

    /**
     * Answers with an Option, so a missing branch is told apart without null.
     */
    Option<TrackedBranch> getTrackedBranch(String reviewPermaId, String trackedBranchId);

    /**
     * Stores the tracked branch, giving it an id when it has none, and returns what was stored.
     */
    TrackedBranch setTrackedBranch(TrackedBranch trackedBranch);

    /**
     * False when the review has no such tracked branch.
     */
    boolean setAutoUpdate(String reviewPermaId, String trackedBranchId, boolean autoUpdate);

    boolean existsTrackedBranch(String reviewPermaId, String repositoryName, String reviewedBranch);
}
