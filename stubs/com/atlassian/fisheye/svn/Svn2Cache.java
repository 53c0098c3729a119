// Stand-in for the host's Subversion revision cache: adds the lookups by path and revision number
// (it serves as its own file revision DAO) and the mapping of logical paths onto a branch.
package com.atlassian.fisheye.svn;

import com.evbevex.fisheye.Path;
import com.evbevex.fisheye.ScmType;
import com.evbevex.fisheye.cache.RevisionCache;
import com.evbevex.fisheye.rep.ChangeSet;
import com.evbevex.fisheye.rep.FileRevision;
import com.evbevex.fisheye.rep.RevInfoKey;
import com.evbevex.fisheye.svn.SvnLogicalPathMatcher;
import com.evbevex.fisheye.svn.db.SvnRevInfo;

import java.util.ArrayList;
import java.util.List;

public class Svn2Cache extends RevisionCache<ChangeSet> {
    private final SvnLogicalPathMatcher pathMatcher;

    public Svn2Cache(String repositoryName, SvnLogicalPathMatcher pathMatcher) {
        super(repositoryName, ScmType.SVN);
        this.pathMatcher = pathMatcher;
    }

    public Svn2Cache getFileRevisionDAO() {
        return this;
    }

    /** The revision number of the path's latest change at or before uptoRevision, or -1. */
    public long getLatestPathChangeUpto(Path path, long uptoRevision, boolean includeDeletes) {
        long latest = -1;
        for (FileRevision fileRevision : getFileRevisions()) {
            long revision = ((SvnRevInfo) fileRevision).getSvnRevision();
            if (fileRevision.getPath().equals(path) && revision <= uptoRevision && revision > latest
                    && (includeDeletes || !fileRevision.isDeleted())) {
                latest = revision;
            }
        }
        return latest;
    }

    /** The path's revision in effect at the given revision number: its latest change up to it. */
    public FileRevision findFileRevision(Path path, String revision) {
        long found = getLatestPathChangeUpto(path, Long.parseLong(revision), true);
        return found == -1 ? null : getFileRevision(new RevInfoKey(path, String.valueOf(found)));
    }

    public Iterable<Path> getPhysicalPathsAtBranch(String branch, Path logicalPath) {
        List<Path> paths = new ArrayList<>();
        for (Path physicalPath : pathMatcher.getPhysicalPaths(branch, logicalPath)) {
            if (getLatestPathChangeUpto(physicalPath, Long.MAX_VALUE, true) != -1) {
                paths.add(physicalPath);
            }
        }
        return paths;
    }
}
