/*
 * Defines the JSON shape of a tracked branch, read from request bodies and written in responses by
 * BranchReviewResource. Jackson binds the annotated private fields directly and uses the private
 * no-argument constructor when reading; the public constructor and getters serve Java callers. The
 * revisionsAdded field is written only when it is not null.
 */
package com.atlassian.crucible.plugins.branchreview.rest;

import javax.annotation.Nullable;

import org.codehaus.jackson.annotate.JsonProperty;
import org.codehaus.jackson.map.annotate.JsonSerialize;

public class TrackedBranchRest
{
    @JsonProperty
    private String id;
    @JsonProperty
    private String repositoryName;
    @JsonProperty
    private String repositoryDisplayName;
    @JsonProperty
    private String repositoryType;
    @JsonProperty
    private String reviewedBranch;
    @JsonProperty
    private String baseBranch;
    @JsonProperty
    private boolean autoUpdate;
    @JsonProperty
    private String lastChangesetId;
    /**
     * Set only by the refresh conversion; the other responses pass null, so NON_NULL leaves the
     * key out of their JSON.
     */
    @JsonProperty
    @Nullable
    @JsonSerialize(include = JsonSerialize.Inclusion.NON_NULL)
    private Integer revisionsAdded;

    private TrackedBranchRest(){
    }

    /**
     * Arguments are positional and mostly Strings, so a swap goes unnoticed by the compiler.
     * Callers pass "" for an unknown repository display name or type and null for revisionsAdded
     * when there was no refresh.
     */
    public TrackedBranchRest(String id, String repositoryName, String repositoryDisplayName, String repositoryType,
    						 String reviewedBranch, String baseBranch, boolean autoUpdate,
                             String lastChangesetId, @Nullable Integer revisionsAdded)
    {
        this.id = id;
        this.repositoryName = repositoryName;
        this.repositoryDisplayName = repositoryDisplayName;
        this.repositoryType = repositoryType;
        this.reviewedBranch = reviewedBranch;
        this.baseBranch = baseBranch;
        this.autoUpdate = autoUpdate;
        this.lastChangesetId = lastChangesetId;
        this.revisionsAdded = revisionsAdded;
    }

    public String getId()
    {
        return id;
    }

    public String getRepositoryName()
    {
        return repositoryName;
    }

    public String getReviewedBranch()
    {
        return reviewedBranch;
    }

    public String getBaseBranch()
    {
        return baseBranch;
    }

    public boolean isAutoUpdate()
    {
        return autoUpdate;
    }

    @Nullable
    public Integer getRevisionsAdded()
    {
        return revisionsAdded;
    }

    public String getLastChangesetId()
    {
        return lastChangesetId;
    }

    public String getRepositoryType()
    {
        return repositoryType;
    }

    public String getRepositoryDisplayName()
    {
        return repositoryDisplayName;
    }
}
