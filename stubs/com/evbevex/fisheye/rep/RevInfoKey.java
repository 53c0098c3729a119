// Stand-in for the host's key of a file revision: a path and a revision of it.
package com.evbevex.fisheye.rep;

import com.evbevex.fisheye.Path;

import java.util.Objects;

public final class RevInfoKey {
    private final Path path;
    private final String revision;

    public RevInfoKey(Path path, String revision) {
        this.path = path;
        this.revision = revision;
    }

    public Path getPath() {
        return path;
    }

    public String getRevision() {
        return revision;
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof RevInfoKey && path.equals(((RevInfoKey) o).path) && revision.equals(((RevInfoKey) o).revision);
    }

    @Override
    public int hashCode() {
        return Objects.hash(path, revision);
    }

    @Override
    public String toString() {
        return path + "@" + revision;
    }
}
