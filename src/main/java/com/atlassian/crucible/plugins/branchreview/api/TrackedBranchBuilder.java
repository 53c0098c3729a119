/*
 * Takes a snapshot of a TrackedBranch's values when constructed; before build, the id, review
 * perma id, auto-update flag and last changeset id can be replaced. Repository, reviewed branch
 * and base branch are final, so every copy keeps them, and a branch that needs other values there
 * must be made as a new TrackedBranch. The constructor is package-private, so builders come only
 * from TrackedBranch.builder.
 */
package com.atlassian.crucible.plugins.branchreview.api;

/**
 * Copies a tracked branch with some of its values changed.
 */
public class TrackedBranchBuilder
{
    private String id;
    private String reviewPermaId;
    private final String repositoryName;
    private final String reviewedBranch;
    private final String baseBranch;
    private boolean autoUpdate;
    private String lastChangesetId;

    TrackedBranchBuilder(TrackedBranch trackedBranch)
    {
        this.id = trackedBranch.getId();
        this.reviewPermaId = trackedBranch.getReviewPermaId();
        this.repositoryName = trackedBranch.getRepositoryName();
        this.reviewedBranch = trackedBranch.getReviewedBranch();
        this.baseBranch = trackedBranch.getBaseBranch();
        this.autoUpdate = trackedBranch.isAutoUpdate();
        this.lastChangesetId = trackedBranch.getLastChangesetId();
    }

    public TrackedBranchBuilder id(String id)
    {
        this.id = id;
        return this;
    }

    public TrackedBranchBuilder reviewPermaId(String reviewPermaId)
    {
        this.reviewPermaId = reviewPermaId;
        return this;
    }

    public TrackedBranchBuilder autoUpdate(boolean autoUpdate)
    {
        this.autoUpdate = autoUpdate;
        return this;
    }

    public TrackedBranchBuilder lastChangesetId(String lastChangesetId)
    {
        this.lastChangesetId = lastChangesetId;
        return this;
    }

    /**
     * Each call makes a new TrackedBranch from the current values, so one builder can produce
     * several copies.
     */
    public TrackedBranch build()
    {
        return new TrackedBranch(id, reviewPermaId, repositoryName, reviewedBranch, baseBranch, autoUpdate, lastChangesetId);
    }
}
