/*
 * Each method records one kind of change in a review's activity log and takes the acting user as
 * an argument; the callers in this code pass the effective user. BranchReviewCreationHelper calls
 * logRevisionsWereAdded only for a batch with at least one revision. DefaultTrackedBranchesManager
 * writes the added or the updated entry when it saves a tracked branch.
 */
package com.atlassian.crucible.plugins.branchreview.service;

import com.atlassian.crucible.plugins.branchreview.api.TrackedBranch;
import com.atlassian.fecru.user.FecruUser;
import com.evbevex.crucible.model.FRXRevision;
import com.evbevex.crucible.model.FileRevisionExtraInfo;
import com.evbevex.crucible.model.Review;
import com.evbevex.crucible.model.managers.ReviewMutableProperties;

/**
 * Writes what the plug-in changes in a review to the review's activity log.
 */
public interface BranchReviewLogManager {

    void logTrackedBranchWasAdded(Review review, FecruUser currentUser, TrackedBranch trackedBranch);

    void logTrackedBranchWasUpdated(Review review, FecruUser currentUser, TrackedBranch trackedBranch);

    void logRevisionsWereAdded(Review review, FecruUser currentUser, Iterable<FileRevisionExtraInfo> newFrxs, Iterable<FRXRevision> newFrxRevisions);

    void logReviewPropertyWasChanged(ReviewMutableProperties property, Review review, FecruUser currentUser, String oldValue, String newValue);
}
