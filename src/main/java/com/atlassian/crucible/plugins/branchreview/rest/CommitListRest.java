/*
 * Jackson serializes the annotated private fields directly, because the class has no getters; the
 * list is kept as given, not copied.
 */
package com.atlassian.crucible.plugins.branchreview.rest;

import java.util.List;

import org.codehaus.jackson.annotate.JsonProperty;

/**
 * A page of a branch's commits, newest first; moreAvailable tells whether the branch holds more.
 */
public class CommitListRest
{
    @JsonProperty
    private List<CommitRest> commits;
    @JsonProperty
    private boolean moreAvailable;

    public CommitListRest(List<CommitRest> commits, boolean moreAvailable)
    {
        this.commits = commits;
        this.moreAvailable = moreAvailable;
    }
}
