/*
 * Jackson writes the annotated private fields directly, because there are no getters. The
 * committer is a nested CommitterRest rather than a plain string, so a client gets the display
 * name, avatar and link together. Values are stored exactly as passed, with no checks in the
 * constructor.
 */
package com.atlassian.crucible.plugins.branchreview.rest;

import java.util.Date;

import javax.annotation.Nullable;

import org.codehaus.jackson.annotate.JsonProperty;

/**
 * One commit of a branch. The date goes out as milliseconds since the epoch; the url is null when
 * the server has no changeset pages.
 */
public class CommitRest
{
    @JsonProperty
    private String id;
    @JsonProperty
    private String displayId;
    @JsonProperty
    private CommitterRest committer;
    @JsonProperty
    private Date date;
    @JsonProperty
    private String comment;
    @JsonProperty
    @Nullable
    private String url;

    public CommitRest(String id, String displayId, CommitterRest committer, Date date, String comment, @Nullable String url)
    {
        this.id = id;
        this.displayId = displayId;
        this.committer = committer;
        this.date = date;
        this.comment = comment;
        this.url = url;
    }
}
