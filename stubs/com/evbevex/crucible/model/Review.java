// Stand-in for the host's review: its project, author, state, files with their revisions, and
// activity log. Any signed-in user reads it; its author and the system user edit it.
package com.evbevex.crucible.model;

import com.atlassian.crucible.spi.data.PermId;
import com.atlassian.crucible.spi.data.ReviewData;
import com.atlassian.crucible.spi.services.ReviewContentTooLargeException;
import com.atlassian.fecru.user.FecruUser;
import com.evbevex.fisheye.Path;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class Review {
    /** The host's limit on the revisions one review holds. */
    public static final int MAX_REVISIONS = 5000;
    private static final Logger log = LoggerFactory.getLogger(Review.class);

    private final PermId permId;
    private final Project project;
    private final FecruUser author;
    private volatile ReviewData.State state;
    private final List<FileRevisionExtraInfo> frxs = new CopyOnWriteArrayList<>();
    private final List<LogItem> logItems = new CopyOnWriteArrayList<>();

    public Review(String permaId, Project project, FecruUser author, ReviewData.State state) {
        this.permId = new PermId(permaId);
        this.project = project;
        this.author = author;
        this.state = state;
    }

    public PermId getPermId() {
        return permId;
    }

    public String getPermaId() {
        return permId.getId();
    }

    public Project getProject() {
        return project;
    }

    public ReviewData.State getState() {
        return state;
    }

    public void setState(ReviewData.State state) {
        this.state = state;
    }

    /**
     * In this stub any non-null user may read, and only the author or the system user may edit,
     * whereas the host decides both from the project's permission scheme and the users' review
     * roles.
     */
    public boolean canRead(FecruUser user) {
        return user != null;
    }

    public boolean canEdit(FecruUser user) {
        return user == FecruUser.SYSTEM || user == author;
    }

    public void checkRoomForMoreContentExists() throws ReviewContentTooLargeException {
        int revisions = 0;
        for (FileRevisionExtraInfo frx : frxs) {
            revisions += frx.getRevisions().size();
        }
        if (revisions >= MAX_REVISIONS) {
            throw new ReviewContentTooLargeException("Review " + getPermaId() + " already holds " + revisions + " revisions");
        }
    }

    public List<FileRevisionExtraInfo> getFrxs() {
        return frxs;
    }

    public FileRevisionExtraInfo getFrx(String repositoryName, Path path) {
        for (FileRevisionExtraInfo frx : frxs) {
            if (frx.getRepositoryName().equals(repositoryName) && frx.getPath().equals(path)) {
                return frx;
            }
        }
        return null;
    }

    public synchronized FileRevisionExtraInfo addFrx(String repositoryName, Path path) {
        FileRevisionExtraInfo frx = new FileRevisionExtraInfo(frxs.size() + 1, repositoryName, path);
        frxs.add(frx);
        return frx;
    }

    public List<LogItem> getLogItems() {
        return logItems;
    }

    public void addLogItem(LogItem logItem) {
        logItems.add(logItem);
        log.info("{} log: {} {} {}", getPermaId(), logItem.getUser(), logItem.getAction(), logItem.getDescription());
    }
}
