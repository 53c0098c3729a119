/*
 * Declares the operations for tracking a repository branch in a review, listing a branch's commits
 * and suggesting branches, plus two fixed state sets that split reviews into those kept current
 * and those left alone. Tracked branches are addressed by a review perma id together with a
 * tracked branch id, so a branch id alone does not identify one. Methods that read repository
 * state declare RepositoryStateException, and lookups that may find nothing return Option instead
 * of null.
 */
package com.atlassian.crucible.plugins.branchreview.api;

import com.atlassian.crucible.spi.data.ReviewData;
import com.atlassian.fisheye.spi.admin.services.RepositoryStateException;
import com.atlassian.fugue.Option;
import com.google.common.collect.ImmutableSet;

import java.util.Set;

import javax.annotation.Nullable;

/**
 * Tracks repository branches in reviews and keeps the reviews' files up to date as the branches move.
 */
public interface BranchReviewService {

    /**
     * Reviews in these states are kept up to date when their tracked branches move.
     */
    Set<ReviewData.State> REVIEW_ACTIVE_STATES = ImmutableSet.of(
            ReviewData.State.Draft, ReviewData.State.Approval, ReviewData.State.Review, ReviewData.State.Summarize);

    /**
     * Reviews in these states are left alone until they become active again.
     */
    Set<ReviewData.State> REVIEW_INACTIVE_STATES = ImmutableSet.of(
            ReviewData.State.Closed, ReviewData.State.Dead, ReviewData.State.Rejected);

    Iterable<TrackedBranch> listTrackedBranches(String reviewPermaId);

    TrackedBranch addTrackedBranch(TrackedBranch trackedBranch) throws RepositoryStateException;

    void triggerAutoUpdateForReview(String permaId);

    void triggerAutoUpdateForBranches(String repositoryName, Set<String> changedBranches);

    /**
     * Returns Option, so callers must handle the empty case rather than test for null.
     */
    Option<TrackedBranch> setAutoUpdate(String reviewPermaId, String trackedBranchId, boolean autoUpdate);

    Option<RefreshTrackedBranchResult> updateTrackedBranch(String reviewPermaId, String trackedBranchId) throws RepositoryStateException;

    Iterable<Commit> listBranchCommits(String repositoryName, String branchName, Iterable<String> excludedBranchNames, int limit) throws RepositoryStateException;

    boolean exists(String reviewPermaId, String repositoryName, String reviewedBranch);

    /**
     * This null is what SuggestedBaseBranchRest carries when there is no base to suggest.
     */
    @Nullable
    String suggestBaseBranch(String repositoryName) throws RepositoryStateException;

    String suggestReviewedBranchForChangeset(String repositoryName, String changesetId);
}
