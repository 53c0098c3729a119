// Stand-in for the host's exception for a review that cannot take more content.
package com.atlassian.crucible.spi.services;

public class ReviewContentTooLargeException extends RuntimeException {
    public ReviewContentTooLargeException(String message) {
        super(message);
    }
}
