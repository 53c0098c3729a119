package com.atlassian.crucible.plugins.branchreview.service.revisionfixer;

import com.atlassian.fisheye.svn.Svn2Cache;
import com.evbevex.fisheye.Path;
import com.evbevex.fisheye.cache.RevisionCache;
import com.evbevex.fisheye.config.RepositoryManager;
import com.evbevex.fisheye.rep.Branch;
import com.evbevex.fisheye.rep.FileRevision;
import com.evbevex.fisheye.rep.RevInfoKey;
import com.evbevex.fisheye.svn.SvnLogicalPathMatcher;
import com.evbevex.fisheye.svn.db.SvnRevInfo;
import com.evbevex.fisheye.web.util.RepositoryUtil;
import com.google.common.base.Optional;
import com.google.common.base.Preconditions;
import com.google.common.collect.Iterables;
import com.google.common.collect.Iterators;

import java.util.Iterator;
import java.util.Set;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * An implementation of {@link FileRevisionFixer} for Subversion (SVN) repositories
 */
public class SvnFileRevisionFixer extends DefaultFileRevisionFixer {

    private static final Logger log = LoggerFactory.getLogger(SvnFileRevisionFixer.class);

    private RepositoryManager repositoryManager;
    private final SvnLogicalPathMatcher svnLogicalPathMatcher;

    public SvnFileRevisionFixer(RepositoryManager repositoryManager, RevisionCache cache, SvnLogicalPathMatcher svnLogicalPathMatcher) {
        super(cache);
        this.repositoryManager = repositoryManager;
        this.svnLogicalPathMatcher = svnLogicalPathMatcher;
    }

    @Override
    public Iterator<FileRevision> findRevisionAncestors(FileRevision commonFileRevision, String baseBranch, String branchPointCsId) {

        // Throws IllegalStateException for any revision that is not an SvnRevInfo.
        final SvnRevInfo fileRevision = toSvnRevInfo(commonFileRevision);

        Iterator<FileRevision> ancestors;

        // Strategies are tried in order and the first non-null result wins. Null means "try the
        // next one". If all four give null, the result is an empty iterator rather than null.
        if ((ancestors = findRevisionAncestorsFromIndex(fileRevision, baseBranch, branchPointCsId)) != null)
            return ancestors;

        if ((ancestors = findRevisionAncestorsFromCopySource(fileRevision)) != null)
            return ancestors;

        if ((ancestors = findRevisionAncestorsFromPhysicalPath(fileRevision)) != null)
            return ancestors;

        if ((ancestors = findRevisionAncestorsFromLogicalPath(fileRevision, baseBranch, branchPointCsId)) != null)
            return ancestors;

        return Iterators.emptyIterator();
    }

    /**
     * Lookup the file revision in the index. But if it's not found, then check to see if a correct result requires the
     * file copy source to be followed.
     */
    private Iterator<FileRevision> findRevisionAncestorsFromIndex(SvnRevInfo fileRevision, String baseBranch, String branchPointCsId){
        Iterator<FileRevision> ancestors = super.findRevisionAncestors(fileRevision, baseBranch, branchPointCsId);
        // An empty index result is accepted as final only for a plain add with no copy source
        // (copy source revision -1). In every other empty case, null passes control to the
        // copy-source lookup.
        if (!ancestors.hasNext() && !(fileRevision.isAdded() && fileRevision.getCopySourceRevision() == -1))
            return null;

        return ancestors;
    }

    /**
     * For files that don't have a matching common revision, repeat lookup on the copy source revision, if
     * available.
     */
    private Iterator<FileRevision> findRevisionAncestorsFromCopySource(final SvnRevInfo fileRevision) {
        // Both a copy source path and a revision are required; -1 marks a revision with no copy
        // source.
        if (fileRevision.getCopySourcePath() != null && fileRevision.getCopySourceRevision() != -1) {

            // The revision key is the decimal SVN revision, e.g. copy source revision 1234 is
            // looked up as "1234".
            final FileRevision copiedFileRevision = getCache().findFileRevision(fileRevision.getCopySourcePath(),
                    String.valueOf(fileRevision.getCopySourceRevision()));

            if (copiedFileRevision != null) {
                return Iterators.singletonIterator(copiedFileRevision);
            }
        }

        return null;
    }

    /**
     * Find the latest file revision for the physical path
     */
    private Iterator<FileRevision> findRevisionAncestorsFromPhysicalPath(SvnRevInfo fileRevision) {
        // Searching up to the previous revision keeps the file's own change out of the result. For
        // example, a file at revision 500 is searched up to 499.
        final FileRevision previousFileRevision = getLatestPhysicalPathChangeUpto(
                fileRevision.getPath(), fileRevision.getSvnRevision() - 1);

        if (previousFileRevision != null)
            return Iterators.singletonIterator(previousFileRevision);

        return null;
    }

    private FileRevision getLatestPhysicalPathChangeUpto(Path physicalPath, long uptoSvnRevision) {
        final long foundSvnRevision = getCache().getFileRevisionDAO().getLatestPathChangeUpto(
                physicalPath,
                uptoSvnRevision,
                false);

        // The DAO returns -1 when the path has no change at or below the limit.
        if (foundSvnRevision != -1) {
            final FileRevision foundFileRevision = getCache().getFileRevision(
                    new RevInfoKey(physicalPath, String.valueOf(foundSvnRevision)));

            if (foundFileRevision != null) {
                return foundFileRevision;
            }
        }

        return null;
    }

    /**
     * Find the latest file revision that corresponds to the logical path
     */
    private Iterator<FileRevision> findRevisionAncestorsFromLogicalPath(SvnRevInfo fileRevision, String baseBranch, String branchPointCsId) {
        final Path logicalPath = fileRevision.getLogicalPath();
        // Only the first physical path mapped to the logical path on the base branch is used; any
        // others are ignored.
        final Path physicalPath = Iterables.getFirst(getCache().getPhysicalPathsAtBranch(baseBranch, logicalPath), null);

        if (physicalPath != null) {
            // The branch point changeset id must be a numeric SVN revision. Otherwise
            // Long.parseLong throws NumberFormatException.
            final FileRevision branchPointRevision = getLatestPhysicalPathChangeUpto(physicalPath, Long.parseLong(branchPointCsId));
            if (branchPointRevision != null) {
                return Iterators.singletonIterator(branchPointRevision);
            } else if (log.isDebugEnabled()) {
                log.debug(String.format("Unable to find revision path for repository %s branch %s and physical path %s",
                        RepositoryUtil.formatRepository(getCache().getRepositoryName(), repositoryManager), baseBranch, physicalPath));
            }
        } else if (log.isDebugEnabled()) {
            log.debug(String.format("Cannot find physical path for repository %s branch %s and logical path %s",
                    RepositoryUtil.formatRepository(getCache().getRepositoryName(), repositoryManager), baseBranch, logicalPath));
        }

        return null;
    }

    /**
     * For SVN the definition of a branch copy revision is:
     *
     * 1. The revision has a copy 'source'
     * 2. AND either:
     *    2a. The revision was copied from the base branch to the same logical path
     *    2b. The revision does not exist on the common commit and its ancestor is a branch point
     *    2c. The copy source does not exist on the branch in review
     */
    @Override
    public boolean isBranchCopyRevision(FileRevision commonFileRevision, Set<String> reviewedBranchCsIds, Branch baseBranch) {
        final SvnRevInfo fileRevision = toSvnRevInfo(commonFileRevision);

        // A revision without a copy source (-1) is never a branch copy, so rules 2a to 2c are not
        // checked.
        if (fileRevision.getCopySourceRevision() == -1)
            return false;

        if (isFileRevisionACopyFromBaseBranch(fileRevision, baseBranch))
            return true;

        if (fileRevision.getAncestorLink() != null) { //Only set if there were no matches on the common commit (2b.)
            return fileRevision.getAncestorLink().isBranchPoint();
        }

        // The copy source revision is compared as a decimal string against the reviewed changeset
        // ids.
        return !reviewedBranchCsIds.contains(String.valueOf(fileRevision.getCopySourceRevision())); //2c.
    }

    /**
     * Checks whether the revision was copied from the base branch to the same logical path (the logical tails of the
     * copy source and the revision path are equal).
     */
    private boolean isFileRevisionACopyFromBaseBranch(FileRevision fileRevision, Branch baseBranch) {
        if (fileRevision.getCopySource() != null) {
            final Path copySourcePath = fileRevision.getCopySource().getPath();
            final Path path = fileRevision.getPath();

            // Either logical tail may be null. Requiring copySourcePathTail to be present keeps
            // two absent tails from comparing equal.
            final Optional<Path> copySourcePathTail = Optional.fromNullable(svnLogicalPathMatcher.getLogicalTail(copySourcePath));
            final Optional<Path> pathTail = Optional.fromNullable(svnLogicalPathMatcher.getLogicalTail(path));

            final Optional<String> copiedFromBranch = Optional.fromNullable(svnLogicalPathMatcher.getBranchOrTrunk(copySourcePath));

            return copySourcePathTail.isPresent() && (pathTail.equals(copySourcePathTail)) && baseBranch.getName().equals(copiedFromBranch.get());
        }
        return false;
    }

    private SvnRevInfo toSvnRevInfo(FileRevision commonFileRevision) {
        Preconditions.checkState(commonFileRevision instanceof SvnRevInfo,
                "file revision must be instance of SvnRevInfo");
        return (SvnRevInfo) commonFileRevision;
    }

    /**
     * Narrows the cache type for the SVN-specific lookups. The cast throws ClassCastException if
     * the cache passed to the constructor is not an Svn2Cache.
     */
    @Override
    public Svn2Cache getCache() {
        return (Svn2Cache) super.getCache();
    }

}
