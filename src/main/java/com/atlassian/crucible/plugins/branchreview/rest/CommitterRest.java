/*
 * Jackson serializes the three annotated fields; only url is marked nullable, unlike displayName
 * and avatarUrl.
 */
package com.atlassian.crucible.plugins.branchreview.rest;

import javax.annotation.Nullable;

import org.codehaus.jackson.annotate.JsonProperty;

/**
 * The committer of a commit: the mapped user's name, or the raw committer string, with an avatar.
 */
public class CommitterRest
{
    @JsonProperty
    private String displayName;
    @JsonProperty
    private String avatarUrl;
    @JsonProperty
    @Nullable
    private String url;

    public CommitterRest(String displayName, String avatarUrl, @Nullable String url)
    {
        this.displayName = displayName;
        this.avatarUrl = avatarUrl;
        this.url = url;
    }
}
