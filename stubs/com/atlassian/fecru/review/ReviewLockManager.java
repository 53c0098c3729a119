// Stand-in for the host's review lock: one caller at a time changes a review's content.
package com.atlassian.fecru.review;

import com.evbevex.crucible.model.Review;

import java.util.concurrent.Callable;

public class ReviewLockManager {
    public <T> T withReviewLock(Review review, Callable<T> callable) throws Exception {
        synchronized (review) {
            return callable.call();
        }
    }
}
