/*
 * Chooses a file revision fixer from the repository type reported by the revision cache and builds
 * a new fixer on each call.
 */
package com.atlassian.crucible.plugins.branchreview.service.revisionfixer;

import com.atlassian.fisheye.scmapi.ScmConfig;
import com.evbevex.fisheye.cache.RevisionCache;
import com.evbevex.fisheye.config.RepositoryManager;
import com.evbevex.fisheye.svn.SvnLogicalPathMatcher;
import com.evbevex.fisheye.svn.SvnScmConfig;

/**
 * Factory class resolving the correct implementation of {@link FileRevisionFixer} based on the type of SCM
 */
public class ScmFileRevisionFixerFactory {

    public FileRevisionFixer createFixer(RepositoryManager repositoryManager, RevisionCache cache, ScmConfig scmConfig) {
        switch (cache.getRepositoryType()) {
            case SVN:
                // The config is cast to the Subversion config to obtain its path matcher, so an
                // SVN cache must be paired with an SvnScmConfig or the cast throws
                // ClassCastException.
                SvnLogicalPathMatcher svnLogicalPathMatcher = ((SvnScmConfig)scmConfig).getPathMatcher();
                return new SvnFileRevisionFixer(repositoryManager, cache, svnLogicalPathMatcher);
            case P4:
                return new P4FileRevisionFixer(cache);
            // Any repository type other than SVN and P4 falls back to the default fixer, which is
            // built from the cache alone.
            default:
                return new DefaultFileRevisionFixer(cache);
        }
    }
}
