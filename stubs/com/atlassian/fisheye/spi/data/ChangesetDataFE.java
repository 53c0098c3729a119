// Stand-in for the host's changeset data: the repository and the branches the changeset is on.
package com.atlassian.fisheye.spi.data;

import java.util.Set;

public class ChangesetDataFE {
    private final String repositoryName;
    private final Set<String> branches;

    public ChangesetDataFE(String repositoryName, Set<String> branches) {
        this.repositoryName = repositoryName;
        this.branches = branches;
    }

    public String getRepositoryName() {
        return repositoryName;
    }

    public Set<String> getBranches() {
        return branches;
    }
}
