// Stand-in for the host's running repository engine: its configuration and revision cache.
package com.evbevex.fisheye.rep;

import com.evbevex.fisheye.cache.RevisionCache;
import com.evbevex.fisheye.config.RepositoryConfig;

public class RepositoryEngine {
    private final RepositoryConfig cfg;
    private final RevisionCache<? extends ChangeSet> revisionCache;

    public RepositoryEngine(RepositoryConfig cfg, RevisionCache<? extends ChangeSet> revisionCache) {
        this.cfg = cfg;
        this.revisionCache = revisionCache;
    }

    public RepositoryConfig getCfg() {
        return cfg;
    }

    public RevisionCache<? extends ChangeSet> getRevisionCache() {
        return revisionCache;
    }
}
