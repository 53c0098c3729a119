// Stand-in for the host's Subversion file revision: the revision number is the changeset id, the
// copy source is a path at a revision number, and the logical path comes from the path matcher.
package com.evbevex.fisheye.svn.db;

import com.evbevex.fisheye.Path;
import com.evbevex.fisheye.rep.FileRevision;
import com.evbevex.fisheye.rep.RevInfoKey;
import com.evbevex.fisheye.svn.SvnLogicalPathMatcher;

public class SvnRevInfo extends FileRevision {
    private final Path logicalPath;
    private final AncestorLink ancestorLink;

    /** The index's link to an ancestor, kept when the revision has no match on the common commit. */
    public static class AncestorLink {
        private final boolean branchPoint;

        public AncestorLink(boolean branchPoint) {
            this.branchPoint = branchPoint;
        }

        public boolean isBranchPoint() {
            return branchPoint;
        }
    }

    public SvnRevInfo(SvnLogicalPathMatcher matcher, Path path, long svnRevision, boolean added, boolean deleted,
                      RevInfoKey copySource, AncestorLink ancestorLink) {
        super(path, String.valueOf(svnRevision), String.valueOf(svnRevision), added, deleted, copySource);
        this.logicalPath = matcher.getLogicalTail(path);
        this.ancestorLink = ancestorLink;
    }

    public long getSvnRevision() {
        return Long.parseLong(getRevision());
    }

    public Path getLogicalPath() {
        return logicalPath;
    }

    public Path getCopySourcePath() {
        return getCopySource() == null ? null : getCopySource().getPath();
    }

    public long getCopySourceRevision() {
        return getCopySource() == null ? -1 : Long.parseLong(getCopySource().getRevision());
    }

    public AncestorLink getAncestorLink() {
        return ancestorLink;
    }
}
