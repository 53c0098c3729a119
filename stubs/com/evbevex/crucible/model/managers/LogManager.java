// Stand-in for the host's review log writers for files, revisions and properties.
package com.evbevex.crucible.model.managers;

import com.atlassian.fecru.user.FecruUser;
import com.evbevex.crucible.model.FRXRevision;
import com.evbevex.crucible.model.FileRevisionExtraInfo;
import com.evbevex.crucible.model.LogItem;
import com.evbevex.crucible.model.Review;

public final class LogManager {
    private LogManager() {
    }

    public static void logReviewFrxAdded(Review review, FecruUser user, FileRevisionExtraInfo frx) {
        review.addLogItem(new LogItem(review, user, "File added", frx.toString()));
    }

    public static void logReviewRevisionAdded(Review review, FecruUser user, FRXRevision frxRevision) {
        review.addLogItem(new LogItem(review, user, "Revision added", frxRevision.toString()));
    }

    public static void logReviewPropertyChanged(ReviewMutableProperties property, Review review, FecruUser user, String oldValue, String newValue) {
        review.addLogItem(new LogItem(review, user, property + " changed", oldValue + " -> " + newValue));
    }
}
