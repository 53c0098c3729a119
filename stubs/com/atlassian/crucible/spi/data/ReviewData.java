// Stand-in for the host's review data: the review states.
package com.atlassian.crucible.spi.data;

public class ReviewData {
    public enum State { Draft, Approval, Review, Summarize, Closed, Dead, Rejected }
}
