// Stand-in for the host's review store, in memory.
package com.evbevex.crucible.model.managers;

import com.evbevex.crucible.model.Review;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class ReviewManager {
    private final Map<String, Review> reviews = new ConcurrentHashMap<>();

    public void addReview(Review review) {
        reviews.put(review.getPermaId(), review);
    }

    public Review getReviewByPermaId(String permaId) {
        return reviews.get(permaId);
    }
}
