// Stand-in for the host's repository configuration: the repository type and its SCM settings.
package com.evbevex.fisheye.config;

import com.atlassian.fisheye.scmapi.ScmConfig;
import com.evbevex.fisheye.ScmType;

public class RepositoryConfig {
    private final ScmType repositoryType;
    private final ScmConfig scmConfig;

    public RepositoryConfig(ScmType repositoryType, ScmConfig scmConfig) {
        this.repositoryType = repositoryType;
        this.scmConfig = scmConfig;
    }

    public ScmType getRepositoryType() {
        return repositoryType;
    }

    public ScmConfig getScmConfig() {
        return scmConfig;
    }
}
