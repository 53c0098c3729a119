// Stand-in for the host's user. The system user runs privileged actions and may do anything.
package com.atlassian.fecru.user;

public class FecruUser {
    public static final FecruUser SYSTEM = new FecruUser("system", "System", "");
    private final String username;
    private final String displayName;
    private final String email;

    public FecruUser(String username, String displayName, String email) {
        this.username = username;
        this.displayName = displayName;
        this.email = email;
    }

    public String getUsername() {
        return username;
    }

    public String getDisplayName() {
        return displayName;
    }

    public String getEmail() {
        return email;
    }

    @Override
    public String toString() {
        return username;
    }
}
