// Stand-in for the host's changeset: a commit with its parents and the file revisions it made.
package com.evbevex.fisheye.rep;

import java.util.Date;
import java.util.List;

public class ChangeSet {
    private final String id;
    private final String displayId;
    private final String author;
    private final Date date;
    private final String comment;
    private final List<String> parents;
    private final List<FileRevision> fileRevisions;

    public ChangeSet(String id, String displayId, String author, Date date, String comment, List<String> parents, List<FileRevision> fileRevisions) {
        this.id = id;
        this.displayId = displayId;
        this.author = author;
        this.date = date;
        this.comment = comment;
        this.parents = parents;
        this.fileRevisions = fileRevisions;
    }

    public String getId() {
        return id;
    }

    public String getDisplayId() {
        return displayId;
    }

    public String getAuthor() {
        return author;
    }

    public Date getDate() {
        return date;
    }

    public String getComment() {
        return comment;
    }

    public List<String> getParents() {
        return parents;
    }

    public List<FileRevision> getFileRevisions() {
        return fileRevisions;
    }
}
