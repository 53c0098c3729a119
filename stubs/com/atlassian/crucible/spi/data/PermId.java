// Stand-in for the host's permanent id of a review, such as CR-1.
package com.atlassian.crucible.spi.data;

public class PermId {
    private final String id;

    public PermId(String id) {
        this.id = id;
    }

    public String getId() {
        return id;
    }

    @Override
    public String toString() {
        return id;
    }
}
