// Stand-in for the host's event for a review that moved from one state to another.
package com.atlassian.crucible.event;

import com.atlassian.crucible.spi.data.PermId;
import com.atlassian.crucible.spi.data.ReviewData;

public class ReviewStateChangedEvent {
    private final PermId reviewId;
    private final ReviewData.State oldState;
    private final ReviewData.State newState;

    public ReviewStateChangedEvent(PermId reviewId, ReviewData.State oldState, ReviewData.State newState) {
        this.reviewId = reviewId;
        this.oldState = oldState;
        this.newState = newState;
    }

    public PermId getReviewId() {
        return reviewId;
    }

    public ReviewData.State getOldState() {
        return oldState;
    }

    public ReviewData.State getNewState() {
        return newState;
    }
}
