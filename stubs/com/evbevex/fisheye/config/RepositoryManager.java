// Stand-in for the host's repository manager: the configured repositories by name.
package com.evbevex.fisheye.config;

import com.evbevex.fisheye.rep.RepositoryHandle;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class RepositoryManager {
    private static volatile RepositoryManager current;
    private final Map<String, RepositoryHandle> repositories = new ConcurrentHashMap<>();

    public RepositoryManager() {
        current = this;
    }

    /** The host's one repository manager, for its static helpers. */
    public static RepositoryManager current() {
        return current;
    }

    public void addRepository(RepositoryHandle repository) {
        repositories.put(repository.getName(), repository);
    }

    public RepositoryHandle getRepository(String name) {
        return repositories.get(name);
    }
}
