// Stand-in for the host's review activity log item.
package com.evbevex.crucible.model;

import com.atlassian.fecru.user.FecruUser;

public class LogItem {
    private final Review review;
    private final FecruUser user;
    private final String action;
    private final String description;

    public LogItem(Review review, FecruUser user, String action, String description) {
        this.review = review;
        this.user = user;
        this.action = action;
        this.description = description;
    }

    public Review getReview() {
        return review;
    }

    public FecruUser getUser() {
        return user;
    }

    public String getAction() {
        return action;
    }

    public String getDescription() {
        return description;
    }
}
