// Stand-in for the host's changeset data: the repository and the branches the changeset is on.
package com.atlassian.fisheye.spi.data;

import java.util.Set;

public class ChangesetDataFE {
    private final String repositoryName;
    private final String csid;
    private final Set<String> branches;

    public ChangesetDataFE(String repositoryName, String csid, Set<String> branches) {
        this.repositoryName = repositoryName;
        this.csid = csid;
        this.branches = branches;
    }

    public String getRepositoryName() {
        return repositoryName;
    }

    public String getCsid() {
        return csid;
    }

    public Set<String> getBranches() {
        return branches;
    }
}
