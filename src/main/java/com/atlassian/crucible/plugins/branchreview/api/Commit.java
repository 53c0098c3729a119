/*
 * Immutable description of one commit as the service returns it, filled once by the constructor
 * and never changed. The Date passed in is kept and returned as the same object, so a caller that
 * mutates it changes this commit too.
 */
package com.atlassian.crucible.plugins.branchreview.api;

import java.util.Date;

/**
 * A commit of a branch as the service lists it.
 */
public class Commit
{
    private final String id;
    private final String displayId;
    private final String author;
    private final String comment;
    private final Date date;

    public Commit(String id, String displayId, String author, String comment, Date date)
    {
        this.id = id;
        this.displayId = displayId;
        this.author = author;
        this.comment = comment;
        this.date = date;
    }

    public String getId()
    {
        return id;
    }

    public String getDisplayId()
    {
        return displayId;
    }

    public String getAuthor()
    {
        return author;
    }

    public String getComment()
    {
        return comment;
    }

    public Date getDate()
    {
        return date;
    }
}
