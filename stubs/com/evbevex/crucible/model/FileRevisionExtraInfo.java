// Stand-in for the host's review file: one path of one repository in a review, with the revisions
// the review shows of it.
package com.evbevex.crucible.model;

import com.evbevex.fisheye.Path;
import com.evbevex.fisheye.rep.FileRevision;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class FileRevisionExtraInfo {
    private final Integer id;
    private final String repositoryName;
    private final Path path;
    private final List<FRXRevision> revisions = new CopyOnWriteArrayList<>();

    public FileRevisionExtraInfo(Integer id, String repositoryName, Path path) {
        this.id = id;
        this.repositoryName = repositoryName;
        this.path = path;
    }

    public Integer getId() {
        return id;
    }

    public String getRepositoryName() {
        return repositoryName;
    }

    public Path getPath() {
        return path;
    }

    public List<FRXRevision> getRevisions() {
        return revisions;
    }

    /** Adds the revision unless the file already has it; null when it had. */
    public synchronized FRXRevision addRevision(FileRevision revision) {
        for (FRXRevision existing : revisions) {
            if (existing.getRevision().getKey().equals(revision.getKey())) {
                return null;
            }
        }
        FRXRevision frxRevision = new FRXRevision(this, revision);
        revisions.add(frxRevision);
        return frxRevision;
    }

    @Override
    public String toString() {
        return repositoryName + ":" + path;
    }
}
