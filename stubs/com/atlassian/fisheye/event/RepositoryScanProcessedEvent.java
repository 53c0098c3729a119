// Stand-in for the host's event published after a repository scan, with the branches it changed.
package com.atlassian.fisheye.event;

import com.evbevex.fisheye.rep.BranchChange;

import java.util.List;

public class RepositoryScanProcessedEvent {
    private final String repository;
    private final List<BranchChange> branchChanges;

    public RepositoryScanProcessedEvent(String repository, List<BranchChange> branchChanges) {
        this.repository = repository;
        this.branchChanges = branchChanges;
    }

    public String getRepository() {
        return repository;
    }

    public List<BranchChange> getBranchChanges() {
        return branchChanges;
    }
}
