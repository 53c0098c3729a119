/*
 * A one-field wrapper, so the suggestion is sent as a JSON object with a baseBranch property
 * rather than as a bare string.
 */
package com.atlassian.crucible.plugins.branchreview.rest;

import javax.annotation.Nullable;

import org.codehaus.jackson.annotate.JsonProperty;

/**
 * The branch suggested as the base of a review; null when the repository has none.
 */
public class SuggestedBaseBranchRest
{
    @JsonProperty
    @Nullable
    private String baseBranch;

    public SuggestedBaseBranchRest(@Nullable String baseBranch)
    {
        this.baseBranch = baseBranch;
    }
}
