// Stand-in for the host's file revision: one change of one path in one changeset, with the
// revision it was copied from, if any.
package com.evbevex.fisheye.rep;

import com.evbevex.fisheye.Path;

public class FileRevision {
    private final RevInfoKey key;
    private final String changeSetId;
    private final boolean added;
    private final boolean deleted;
    private final RevInfoKey copySource;

    public FileRevision(Path path, String revision, String changeSetId, boolean added, boolean deleted, RevInfoKey copySource) {
        this.key = new RevInfoKey(path, revision);
        this.changeSetId = changeSetId;
        this.added = added;
        this.deleted = deleted;
        this.copySource = copySource;
    }

    public RevInfoKey getKey() {
        return key;
    }

    public Path getPath() {
        return key.getPath();
    }

    public String getRevision() {
        return key.getRevision();
    }

    public String getChangeSetId() {
        return changeSetId;
    }

    public boolean isAdded() {
        return added;
    }

    public boolean isDeleted() {
        return deleted;
    }

    public RevInfoKey getCopySource() {
        return copySource;
    }

    @Override
    public String toString() {
        return key.toString();
    }
}
