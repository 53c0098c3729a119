package com.atlassian.crucible.plugins.branchreview.service.revisionfixer;

import com.evbevex.fisheye.rep.Branch;
import com.evbevex.fisheye.rep.FileRevision;

import java.util.Iterator;
import java.util.Set;

/**
 * The repository type's rules for walking a file's history across branches.
 */
public interface FileRevisionFixer {

    /**
     * The revisions the given one descends from.
     */
    Iterator<FileRevision> findRevisionAncestors(FileRevision commonFileRevision, String baseBranch, String branchPointCsId);

    /**
     * Whether the revision only copies the file onto the reviewed branch, so the review leaves it out.
     */
    boolean isBranchCopyRevision(FileRevision commonFileRevision, Set<String> reviewedBranchCsIds, Branch baseBranch);
}
