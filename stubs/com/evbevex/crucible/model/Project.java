// Stand-in for the host's project, with its default repository.
package com.evbevex.crucible.model;

public class Project {
    private final String key;
    private final String defaultRepositoryName;

    public Project(String key, String defaultRepositoryName) {
        this.key = key;
        this.defaultRepositoryName = defaultRepositoryName;
    }

    public String getDefaultRepositoryName() {
        return defaultRepositoryName;
    }
}
