// Stand-in for the host's user data carried by events.
package com.atlassian.crucible.spi.data;

public class UserData {
    private final String userName;
    private final String displayName;

    public UserData(String userName, String displayName) {
        this.userName = userName;
        this.displayName = displayName;
    }
}
