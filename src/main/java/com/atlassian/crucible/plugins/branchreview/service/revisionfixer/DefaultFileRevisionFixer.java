/*
 * The general rules: ancestors come straight from RevisionCache.getAncestors, based only on the
 * revision itself, and isBranchCopyRevision always answers false, so BranchRevisionsFinder keeps
 * every revision. getCache is public so that subclasses such as P4FileRevisionFixer can look up
 * copy sources in the same cache.
 */
package com.atlassian.crucible.plugins.branchreview.service.revisionfixer;

import com.evbevex.fisheye.cache.RevisionCache;
import com.evbevex.fisheye.rep.Branch;
import com.evbevex.fisheye.rep.FileRevision;

import java.util.Iterator;
import java.util.Set;

/**
 * Takes ancestors from the cache's index; branches are not made by copying files, so no revision
 * is a branch copy. Used for git and every type without its own fixer.
 */
public class DefaultFileRevisionFixer implements FileRevisionFixer {

    private final RevisionCache cache;

    public DefaultFileRevisionFixer(RevisionCache cache) {
        this.cache = cache;
    }

    @Override
    public Iterator<FileRevision> findRevisionAncestors(FileRevision commonFileRevision, String baseBranch, String branchPointCsId) {
        return getCache().getAncestors(commonFileRevision);
    }

    @Override
    public boolean isBranchCopyRevision(FileRevision commonFileRevision, Set<String> reviewedBranchCsIds, Branch baseBranch) {
        return false;
    }

    public RevisionCache getCache() {
        return cache;
    }
}
