/*
 * Immutable pair of a refreshed tracked branch and how many revisions the refresh added; a count
 * of zero means nothing new was added to the review.
 */
package com.atlassian.crucible.plugins.branchreview.api;

/**
 * A tracked branch after a refresh, with the number of revisions the refresh added to the review.
 */
public class RefreshTrackedBranchResult
{
    private final TrackedBranch trackedBranch;
    private final int revisionsAdded;

    public RefreshTrackedBranchResult(TrackedBranch trackedBranch, int revisionsAdded)
    {
        this.trackedBranch = trackedBranch;
        this.revisionsAdded = revisionsAdded;
    }

    public TrackedBranch getTrackedBranch()
    {
        return trackedBranch;
    }

    public int getRevisionsAdded()
    {
        return revisionsAdded;
    }
}
