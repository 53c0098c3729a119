// Stand-in for the host's branch: a name and its head changeset.
package com.evbevex.fisheye.rep;

public class Branch {
    private final String name;
    private final String latestChangeSetId;

    public Branch(String name, String latestChangeSetId) {
        this.name = name;
        this.latestChangeSetId = latestChangeSetId;
    }

    public String getName() {
        return name;
    }

    public String getLatestChangeSetId() {
        return latestChangeSetId;
    }

    @Override
    public String toString() {
        return name + "@" + latestChangeSetId;
    }
}
