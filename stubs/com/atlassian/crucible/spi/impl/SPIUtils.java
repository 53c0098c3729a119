// Stand-in for the host's converters between its model and the data types of its events.
package com.atlassian.crucible.spi.impl;

import com.atlassian.crucible.spi.data.UserData;
import com.atlassian.fecru.user.FecruUser;

public class SPIUtils {
    public UserData createUserData(FecruUser user) {
        return user == null ? null : new UserData(user.getUsername(), user.getDisplayName());
    }
}
