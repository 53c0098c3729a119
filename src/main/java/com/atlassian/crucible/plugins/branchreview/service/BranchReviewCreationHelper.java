/*
 * Merges revision ranges, such as BranchRevisionsFinder builds, into a review. Each range's path
 * maps to one review file, which is created when missing, and every revision of the range is added
 * to that file. A new file first gets the path's base revision so the review can diff from it; an
 * existing file keeps what it has, and the base is ignored. One log entry covers the whole batch,
 * and the returned count includes the base revisions that were added.
 */
package com.atlassian.crucible.plugins.branchreview.service;

import com.atlassian.fecru.user.EffectiveUserProvider;
import com.atlassian.plugin.spring.scanner.annotation.imports.ComponentImport;
import com.evbevex.crucible.model.FRXRevision;
import com.evbevex.crucible.model.FileRevisionExtraInfo;
import com.evbevex.crucible.model.Review;
import com.evbevex.fisheye.rep.FileRevision;

import java.util.ArrayList;
import java.util.List;

import javax.inject.Inject;
import javax.inject.Named;

/**
 * Puts a branch's revisions into a review's files. The caller holds the review lock.
 */
@Named
public class BranchReviewCreationHelper {
    private final BranchReviewLogManager logManager;
    private final EffectiveUserProvider effectiveUserProvider;

    @Inject
    public BranchReviewCreationHelper(BranchReviewLogManager logManager,
                                      @ComponentImport EffectiveUserProvider effectiveUserProvider) {
        this.logManager = logManager;
        this.effectiveUserProvider = effectiveUserProvider;
    }

    /**
     * Adds each range's revisions to the review's file for its path, creating the file from the
     * range's base revision when the review has none yet. Revisions the file already holds are
     * skipped. Returns how many revisions were added.
     */
    public int addRevisionsToReview(Review review, String repositoryName, PathRevisionRanges pathRevisionRanges) {
        List<FileRevisionExtraInfo> newFrxs = new ArrayList<>();
        List<FRXRevision> newFrxRevisions = new ArrayList<>();
        for (PathRevisionRanges.PathRevisionRange range : pathRevisionRanges.getRanges()) {
            // Copied so that putting the base revision in front below does not change the range's
            // own list.
            List<FileRevision> revisions = new ArrayList<>(range.getRevisions());
            FileRevisionExtraInfo frx = review.getFrx(repositoryName, range.getPath());
            if (frx == null) {
                frx = review.addFrx(repositoryName, range.getPath());
                newFrxs.add(frx);
                // With a null base, as for a file the branch added, the new file starts at the
                // branch's first revision.
                if (range.getBaseRevision() != null) {
                    // Index 0 puts the base ahead of the branch revisions. Example: a new path
                    // with a base and two branch revisions adds three revisions.
                    revisions.add(0, range.getBaseRevision());
                }
            }
            for (FileRevision revision : revisions) {
                FRXRevision frxRevision = frx.addRevision(revision);
                // A null result is left out of both the log and the returned count.
                if (frxRevision != null) {
                    newFrxRevisions.add(frxRevision);
                }
            }
        }
        // Files created in this call are logged only with a batch that added at least one
        // revision.
        if (!newFrxRevisions.isEmpty()) {
            logManager.logRevisionsWereAdded(review, effectiveUserProvider.getEffectiveUser(), newFrxs, newFrxRevisions);
        }
        return newFrxRevisions.size();
    }
}
