// Stand-in for the host's Subversion repository settings: how paths name trunk, branches and tags.
package com.evbevex.fisheye.svn;

import com.atlassian.fisheye.scmapi.ScmConfig;

public class SvnScmConfig implements ScmConfig {
    private final SvnLogicalPathMatcher pathMatcher;

    public SvnScmConfig(SvnLogicalPathMatcher pathMatcher) {
        this.pathMatcher = pathMatcher;
    }

    public SvnLogicalPathMatcher getPathMatcher() {
        return pathMatcher;
    }
}
