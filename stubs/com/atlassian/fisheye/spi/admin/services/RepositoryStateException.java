// Stand-in for the host's checked exception for a repository that is not in a usable state.
package com.atlassian.fisheye.spi.admin.services;

public class RepositoryStateException extends Exception {
    public RepositoryStateException(String message) {
        super(message);
    }
}
