/*
 * Immutable carrier of the two ids needed to find a tracked branch again, since tracked branch ids
 * are looked up within a review. toString shows both ids for log output.
 */
package com.atlassian.crucible.plugins.branchreview.service;

/**
 * Asks for one tracked branch of a review to be refreshed, away from the caller's thread.
 */
public class UpdateTrackedBranchEvent {
    private final String reviewPermaId;
    private final String trackedBranchId;

    public UpdateTrackedBranchEvent(String reviewPermaId, String trackedBranchId) {
        this.reviewPermaId = reviewPermaId;
        this.trackedBranchId = trackedBranchId;
    }

    public String getReviewPermaId() {
        return reviewPermaId;
    }

    public String getTrackedBranchId() {
        return trackedBranchId;
    }

    @Override
    public String toString() {
        return "UpdateTrackedBranchEvent(" + reviewPermaId + ", " + trackedBranchId + ")";
    }
}
