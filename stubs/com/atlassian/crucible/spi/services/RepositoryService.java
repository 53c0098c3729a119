// Stand-in for the host's repository service: repository descriptions from the repository manager.
package com.atlassian.crucible.spi.services;

import com.atlassian.crucible.spi.data.RepositoryData;
import com.evbevex.fisheye.config.RepositoryManager;
import com.evbevex.fisheye.rep.RepositoryHandle;

public class RepositoryService {
    private final RepositoryManager repositoryManager;

    public RepositoryService(RepositoryManager repositoryManager) {
        this.repositoryManager = repositoryManager;
    }

    public RepositoryData getRepository(String name) {
        RepositoryHandle repository = repositoryManager.getRepository(name);
        // Availability is reported as true for every repository the manager returns, without
        // looking at its state, whereas the host reports the repository's actual state.
        return repository == null ? null : new RepositoryData(repository.getDisplayName(),
                repository.getCfg().getRepositoryType().name().toLowerCase(), true);
    }
}
