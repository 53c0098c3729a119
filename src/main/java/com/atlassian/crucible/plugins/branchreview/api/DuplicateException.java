/*
 * Unchecked, so callers need not declare it and it travels up to whatever handles runtime errors.
 */
package com.atlassian.crucible.plugins.branchreview.api;

/**
 * Thrown when a review already tracks a branch of the same repository.
 */
public class DuplicateException extends RuntimeException
{
    public DuplicateException(String message)
    {
        super(message);
    }
}
