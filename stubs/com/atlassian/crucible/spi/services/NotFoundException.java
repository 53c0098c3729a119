// Stand-in for the host's exception for an unknown review, repository, branch or changeset.
package com.atlassian.crucible.spi.services;

public class NotFoundException extends RuntimeException {
    public NotFoundException(String message) {
        super(message);
    }
}
