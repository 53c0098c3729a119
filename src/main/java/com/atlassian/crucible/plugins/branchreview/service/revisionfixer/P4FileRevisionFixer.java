/*
 * Extends the default rules for repositories where branching copies each file. When the index has
 * no ancestor, ancestor lookup falls back to the copy source, so BranchRevisionsFinder can walk
 * from a branch's first revision of a file to the base file it came from. The same copy source
 * decides which revisions are plain copies onto the branch and are left out of the review.
 */
package com.atlassian.crucible.plugins.branchreview.service.revisionfixer;

import com.evbevex.fisheye.cache.RevisionCache;
import com.evbevex.fisheye.rep.Branch;
import com.evbevex.fisheye.rep.FileRevision;
import com.google.common.collect.Iterators;

import java.util.Iterator;
import java.util.Set;

/**
 * A Perforce branch is made by branching each file from the base, so a file's first revision on
 * the branch is a copy whose source lies off the branch.
 */
public class P4FileRevisionFixer extends DefaultFileRevisionFixer {

    public P4FileRevisionFixer(RevisionCache cache) {
        super(cache);
    }

    /**
     * With no ancestor in the index, the file's history goes on at its copy source.
     */
    @Override
    public Iterator<FileRevision> findRevisionAncestors(FileRevision commonFileRevision, String baseBranch, String branchPointCsId) {
        Iterator<FileRevision> ancestors = super.findRevisionAncestors(commonFileRevision, baseBranch, branchPointCsId);
        // Only an empty index result triggers the fallback; indexed ancestors are returned as they
        // are, and a copy source the cache cannot resolve leaves the empty iterator.
        if (!ancestors.hasNext() && commonFileRevision.getCopySource() != null) {
            FileRevision copySource = getCache().getFileRevision(commonFileRevision.getCopySource());
            if (copySource != null) {
                return Iterators.singletonIterator(copySource);
            }
        }
        return ancestors;
    }

    /**
     * An added revision whose copy source's changeset is not on the reviewed branch.
     */
    @Override
    public boolean isBranchCopyRevision(FileRevision commonFileRevision, Set<String> reviewedBranchCsIds, Branch baseBranch) {
        if (!commonFileRevision.isAdded() || commonFileRevision.getCopySource() == null) {
            return false;
        }
        FileRevision copySource = getCache().getFileRevision(commonFileRevision.getCopySource());
        // A copy whose source changeset is on the reviewed branch itself is kept, and so is one
        // whose source the cache cannot find.
        return copySource != null && !reviewedBranchCsIds.contains(copySource.getChangeSetId());
    }
}
