// Stand-in for the host's revision of a review file.
package com.evbevex.crucible.model;

import com.evbevex.fisheye.rep.FileRevision;

public class FRXRevision {
    private final FileRevisionExtraInfo frx;
    private final FileRevision revision;

    public FRXRevision(FileRevisionExtraInfo frx, FileRevision revision) {
        this.frx = frx;
        this.revision = revision;
    }

    public FileRevisionExtraInfo getFrx() {
        return frx;
    }

    public FileRevision getRevision() {
        return revision;
    }

    @Override
    public String toString() {
        return frx.getRepositoryName() + ":" + revision;
    }
}
