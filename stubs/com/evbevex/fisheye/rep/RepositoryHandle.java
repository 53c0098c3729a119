// Stand-in for the host's handle on a configured repository. The stand-in's engine always runs;
// any signed-in user may read the repository.
package com.evbevex.fisheye.rep;

import com.atlassian.fecru.user.FecruUser;
import com.atlassian.fisheye.spi.admin.services.RepositoryStateException;
import com.evbevex.fisheye.config.RepositoryConfig;
import com.google.common.base.Function;

public class RepositoryHandle {
    private final String name;
    private final String displayName;
    private final RepositoryEngine engine;

    public RepositoryHandle(String name, String displayName, RepositoryEngine engine) {
        this.name = name;
        this.displayName = displayName;
        this.engine = engine;
    }

    public String getName() {
        return name;
    }

    public String getDisplayName() {
        return displayName;
    }

    public RepositoryConfig getCfg() {
        return engine.getCfg();
    }

    public boolean canRead(FecruUser user) {
        return user != null;
    }

    public <T> T withEngine(Function<RepositoryEngine, T> function) throws RepositoryStateException {
        return function.apply(engine);
    }
}
