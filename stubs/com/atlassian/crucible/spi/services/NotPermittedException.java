// Stand-in for the host's exception for an action the user may not take.
package com.atlassian.crucible.spi.services;

public class NotPermittedException extends RuntimeException {
    public NotPermittedException(String message) {
        super(message);
    }
}
