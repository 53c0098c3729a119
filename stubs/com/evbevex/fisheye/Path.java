// Stand-in for the host's repository path type: a slash-separated path inside a repository.
package com.evbevex.fisheye;

public final class Path {
    private final String path;

    public Path(String path) {
        this.path = path;
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof Path && path.equals(((Path) o).path);
    }

    @Override
    public int hashCode() {
        return path.hashCode();
    }

    @Override
    public String toString() {
        return path;
    }
}
