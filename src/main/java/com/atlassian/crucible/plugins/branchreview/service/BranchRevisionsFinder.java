/*
 * Works out a branch's contents by set difference over changeset histories from the revision
 * cache. Every id reachable from the excluded or base heads is collected first; then the reviewed
 * head's history is walked and those ids are skipped. getBranchChangeSets uses this to list
 * commits up to a limit. findPathRevisionRanges also drops changesets already reachable from an
 * old head, groups the new file revisions by path, oldest first, and asks the FileRevisionFixer to
 * skip branch copies and to walk each path back to its base revision. Nothing is kept between
 * calls.
 */
package com.atlassian.crucible.plugins.branchreview.service;

import com.atlassian.crucible.plugins.branchreview.service.revisionfixer.FileRevisionFixer;
import com.evbevex.fisheye.cache.RevisionCache;
import com.evbevex.fisheye.rep.Branch;
import com.evbevex.fisheye.rep.ChangeSet;
import com.evbevex.fisheye.rep.FileRevision;
import com.google.common.collect.Lists;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

import javax.annotation.Nullable;

/**
 * Finds the changesets of a branch, that is those reachable from its head and not from the heads
 * it is compared with, and the revision ranges of the paths they changed.
 */
public class BranchRevisionsFinder {
    private final RevisionCache<? extends ChangeSet> cache;
    private final FileRevisionFixer fixer;

    public BranchRevisionsFinder(RevisionCache<? extends ChangeSet> cache, FileRevisionFixer fixer) {
        this.cache = cache;
        this.fixer = fixer;
    }

    /**
     * The changesets reachable from headCsId and from no excluded branch's head, newest first, at
     * most limit of them.
     */
    public Iterable<ChangeSet> getBranchChangeSets(String headCsId, Iterable<Branch> excludedBranches, int limit) {
        Set<String> excludedCsIds = new HashSet<>();
        for (Branch excludedBranch : excludedBranches) {
            excludedCsIds.addAll(getHistoryIds(excludedBranch.getLatestChangeSetId()));
        }
        List<ChangeSet> changeSets = new ArrayList<>();
        // The limit is checked before each add, so a limit of 0 returns nothing, and excluded
        // changesets do not count toward it. Example: history C, B, A, with A reachable from an
        // excluded head, gives [C, B] for limit 5 and [C] for limit 1.
        for (ChangeSet changeSet : cache.getHistory(headCsId)) {
            if (changeSets.size() >= limit) {
                break;
            }
            if (!excludedCsIds.contains(changeSet.getId())) {
                changeSets.add(changeSet);
            }
        }
        return changeSets;
    }

    /**
     * The ranges of the paths changed by the branch's changesets that are new since oldHeadCsId
     * (all of them when it is null). Branch copy revisions are left out; each range starts at the
     * path's revision off the branch that its earliest new revision descends from.
     */
    public PathRevisionRanges findPathRevisionRanges(String reviewedHeadCsId, @Nullable String oldHeadCsId, Branch baseBranch) {
        Set<String> baseCsIds = getHistoryIds(baseBranch.getLatestChangeSetId());
        // Without an old head, every changeset on the branch counts as new.
        Set<String> oldCsIds = oldHeadCsId == null ? Collections.<String>emptySet() : getHistoryIds(oldHeadCsId);
        Set<String> branchCsIds = new HashSet<>();
        List<ChangeSet> newChangeSets = new ArrayList<>();
        String branchPointCsId = null;
        // Example: base history {B, A}, reviewed history D, C, B, A and old head C give branch ids
        // {D, C}; only D is new, and B, the newest changeset shared with the base, becomes the
        // branch point.
        for (ChangeSet changeSet : cache.getHistory(reviewedHeadCsId)) {
            if (!baseCsIds.contains(changeSet.getId())) {
                // Old branch changesets also go into branchCsIds, so the copy check and the base
                // walk look past the whole branch, not only its new part.
                branchCsIds.add(changeSet.getId());
                if (!oldCsIds.contains(changeSet.getId())) {
                    newChangeSets.add(changeSet);
                }
            } else if (branchPointCsId == null) {
                branchPointCsId = changeSet.getId();
            }
        }

        PathRevisionRanges ranges = new PathRevisionRanges();
        // Reversed so that the first revision seen for each path is its earliest new one; that is
        // where the base is looked up and where the range's revisions start.
        for (ChangeSet changeSet : Lists.reverse(newChangeSets)) {
            for (FileRevision revision : changeSet.getFileRevisions()) {
                // A path whose only new revisions are branch copies never gets a range.
                if (fixer.isBranchCopyRevision(revision, branchCsIds, baseBranch)) {
                    continue;
                }
                if (!ranges.hasRange(revision.getPath())) {
                    // startRange replaces an existing range, so the hasRange test keeps it to one
                    // call per path.
                    ranges.startRange(revision.getPath(), findBaseRevision(revision, branchCsIds, baseBranch.getName(), branchPointCsId));
                }
                ranges.addRevision(revision);
            }
        }
        return ranges;
    }

    /**
     * Walks the revision's ancestors back until one lies off the branch. None when the walk ends
     * on the branch or at a deletion, as for a file the branch added.
     */
    @Nullable
    private FileRevision findBaseRevision(FileRevision revision, Set<String> branchCsIds, String baseBranchName, String branchPointCsId) {
        FileRevision current = revision;
        // Only the first on-branch ancestor is carried into the next round, and an off-branch
        // ancestor anywhere in the current list wins at once; an empty list leaves current null
        // and ends the walk. Example: r3 on the branch has on-branch ancestor r2, whose ancestor
        // r1 is off the branch, so the result is r1.
        while (current != null) {
            Iterator<FileRevision> ancestors = fixer.findRevisionAncestors(current, baseBranchName, branchPointCsId);
            current = null;
            while (ancestors.hasNext()) {
                FileRevision ancestor = ancestors.next();
                if (!branchCsIds.contains(ancestor.getChangeSetId())) {
                    // An off-branch deletion means the file had no base there, so the file starts
                    // fresh in the review.
                    return ancestor.isDeleted() ? null : ancestor;
                }
                if (current == null) {
                    current = ancestor;
                }
            }
        }
        return null;
    }

    /**
     * Everything reachable from the head, used only for membership tests; it is rebuilt on each
     * call, and its cost grows with the whole history.
     */
    private Set<String> getHistoryIds(String headCsId) {
        Set<String> ids = new HashSet<>();
        for (ChangeSet changeSet : cache.getHistory(headCsId)) {
            ids.add(changeSet.getId());
        }
        return ids;
    }
}
