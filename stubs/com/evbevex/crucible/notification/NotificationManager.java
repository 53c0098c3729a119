// Stand-in for the host's notifications to a review's participants: writes each to the host's log
// and keeps it.
package com.evbevex.crucible.notification;

import com.atlassian.fecru.user.FecruUser;
import com.evbevex.crucible.model.FRXRevision;
import com.evbevex.crucible.model.Review;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class NotificationManager {
    private static final Logger log = LoggerFactory.getLogger(NotificationManager.class);
    private final List<String> sent = new CopyOnWriteArrayList<>();

    public void noteFRXRevisionAdded(Review review, FRXRevision frxRevision, FecruUser user) {
        String note = review.getPermaId() + ": " + user + " added " + frxRevision;
        sent.add(note);
        log.info("notification {}", note);
    }

    public List<String> getSent() {
        return sent;
    }
}
