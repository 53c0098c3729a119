// Stand-in for the host's builder of review log items.
package com.evbevex.crucible.model.managers;

import com.atlassian.fecru.user.FecruUser;
import com.evbevex.crucible.model.LogItem;
import com.evbevex.crucible.model.Review;

public final class LogItemBuilder {
    private LogItemBuilder() {
    }

    /** An action written by a plug-in; the link, when given, follows the description. */
    public static LogItem buildExternalAction(Review review, FecruUser user, String action, String url, String description) {
        return new LogItem(review, user, action, url == null ? description : description + " " + url);
    }
}
