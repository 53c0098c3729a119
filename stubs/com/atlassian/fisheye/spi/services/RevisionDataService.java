// Stand-in for the host's revision data service: a changeset with the branches whose heads reach it.
package com.atlassian.fisheye.spi.services;

import com.atlassian.crucible.spi.services.NotFoundException;
import com.atlassian.fisheye.spi.admin.services.RepositoryStateException;
import com.atlassian.fisheye.spi.data.ChangesetDataFE;
import com.evbevex.fisheye.cache.RevisionCache;
import com.evbevex.fisheye.config.RepositoryManager;
import com.evbevex.fisheye.rep.Branch;
import com.evbevex.fisheye.rep.ChangeSet;
import com.evbevex.fisheye.rep.RepositoryEngine;
import com.evbevex.fisheye.rep.RepositoryHandle;
import com.google.common.base.Function;

import java.util.LinkedHashSet;
import java.util.Set;

public class RevisionDataService {
    private final RepositoryManager repositoryManager;

    public RevisionDataService(RepositoryManager repositoryManager) {
        this.repositoryManager = repositoryManager;
    }

    public ChangesetDataFE getChangeset(final String repositoryName, final String csid) {
        RepositoryHandle repository = repositoryManager.getRepository(repositoryName);
        if (repository == null) {
            throw new NotFoundException("No such repository '" + repositoryName + "'");
        }
        try {
            return repository.withEngine(new Function<RepositoryEngine, ChangesetDataFE>() {
                @Override
                public ChangesetDataFE apply(RepositoryEngine engine) {
                    RevisionCache<? extends ChangeSet> cache = engine.getRevisionCache();
                    if (cache.getChangeSet(csid) == null) {
                        throw new NotFoundException("No changeset '" + csid + "' in repository '" + repositoryName + "'");
                    }
                    Set<String> branches = new LinkedHashSet<>();
                    for (Branch branch : cache.getBranches()) {
                        for (ChangeSet changeSet : cache.getHistory(branch.getLatestChangeSetId())) {
                            if (changeSet.getId().equals(csid)) {
                                branches.add(branch.getName());
                            }
                        }
                    }
                    // Only the repository name and the branches are filled in here, whereas the
                    // host's changeset data also carries the author, date, comment and file
                    // revisions.
                    return new ChangesetDataFE(repositoryName, branches);
                }
            });
        } catch (RepositoryStateException e) {
            throw new IllegalStateException(e);
        }
    }
}
