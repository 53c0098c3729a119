/*
 * Immutable value for one tracked branch; it changes only by copying through TrackedBranchBuilder.
 * The public constructor leaves the review perma id null, while the package-private one, reached
 * from the builder, sets every field, so a branch gets its review through
 * builder(...).reviewPermaId(...).build(). A null id marks a branch not yet stored, and
 * DefaultTrackedBranchesManager assigns one when it saves it.
 */
package com.atlassian.crucible.plugins.branchreview.api;

import com.google.common.base.MoreObjects;

import javax.annotation.Nullable;

/**
 * A repository branch tracked by a review, diffed against a base branch. The last changeset id is
 * the reviewed branch's head when the review was last brought up to date.
 */
public class TrackedBranch
{
    private final String id;
    private final String reviewPermaId;
    private final String repositoryName;
    private final String reviewedBranch;
    private final String baseBranch;
    /**
     * DefaultTrackedBranchesManager compares this flag before and after a save and logs an update
     * only when it differs.
     */
    private final boolean autoUpdate;
    private final String lastChangesetId;

    public TrackedBranch(@Nullable String id, String repositoryName, String reviewedBranch, String baseBranch,
                         boolean autoUpdate, @Nullable String lastChangesetId)
    {
        this(id, null, repositoryName, reviewedBranch, baseBranch, autoUpdate, lastChangesetId);
    }

    TrackedBranch(String id, String reviewPermaId, String repositoryName, String reviewedBranch, String baseBranch,
                  boolean autoUpdate, String lastChangesetId)
    {
        this.id = id;
        this.reviewPermaId = reviewPermaId;
        this.repositoryName = repositoryName;
        this.reviewedBranch = reviewedBranch;
        this.baseBranch = baseBranch;
        this.autoUpdate = autoUpdate;
        this.lastChangesetId = lastChangesetId;
    }

    public static TrackedBranchBuilder builder(TrackedBranch trackedBranch)
    {
        return new TrackedBranchBuilder(trackedBranch);
    }

    @Nullable
    public String getId()
    {
        return id;
    }

    public String getReviewPermaId()
    {
        return reviewPermaId;
    }

    public String getRepositoryName()
    {
        return repositoryName;
    }

    public String getReviewedBranch()
    {
        return reviewedBranch;
    }

    public String getBaseBranch()
    {
        return baseBranch;
    }

    public boolean isAutoUpdate()
    {
        return autoUpdate;
    }

    @Nullable
    public String getLastChangesetId()
    {
        return lastChangesetId;
    }

    @Override
    public String toString()
    {
        // The review perma id is printed under the label "review", not under its field name.
        return MoreObjects.toStringHelper(this).add("id", id).add("review", reviewPermaId).add("repository", repositoryName)
                .add("reviewedBranch", reviewedBranch).add("baseBranch", baseBranch).add("autoUpdate", autoUpdate)
                .add("lastChangesetId", lastChangesetId).toString();
    }
}
