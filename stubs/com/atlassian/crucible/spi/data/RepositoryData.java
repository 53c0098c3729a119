// Stand-in for the host's description of a repository as its services hand it out.
package com.atlassian.crucible.spi.data;

public class RepositoryData {
    private final String displayName;
    private final String type;
    private final boolean available;

    public RepositoryData(String displayName, String type, boolean available) {
        this.displayName = displayName;
        this.type = type;
        this.available = available;
    }

    public String getDisplayName() {
        return displayName;
    }

    public String getType() {
        return type;
    }

    public boolean isAvailable() {
        return available;
    }
}
