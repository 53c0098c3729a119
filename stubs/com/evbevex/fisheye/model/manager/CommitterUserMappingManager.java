// Stand-in for the host's mapping of committers to users: a committer "Name <email>" maps to the
// user with that e-mail address.
package com.evbevex.fisheye.model.manager;

import com.atlassian.fecru.user.FecruUser;

import java.util.Collection;

public class CommitterUserMappingManager {
    private final Collection<FecruUser> users;

    public CommitterUserMappingManager(Collection<FecruUser> users) {
        this.users = users;
    }

    public FecruUser getUserForCommitter(String repositoryName, String committer) {
        for (FecruUser user : users) {
            if (!user.getEmail().isEmpty() && committer.endsWith("<" + user.getEmail() + ">")) {
                return user;
            }
        }
        return null;
    }
}
