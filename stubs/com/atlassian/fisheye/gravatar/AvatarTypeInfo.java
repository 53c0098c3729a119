// Stand-in for the host's avatar lookup: a Gravatar address from the user's e-mail address, the
// default picture when there is no user.
package com.atlassian.fisheye.gravatar;

import com.atlassian.fecru.user.FecruUser;
import com.google.common.hash.Hashing;

import java.nio.charset.StandardCharsets;

public final class AvatarTypeInfo {
    private AvatarTypeInfo() {
    }

    public static String getAvatarUrl(FecruUser user, int size) {
        String email = user == null ? "" : user.getEmail().trim().toLowerCase();
        return "https://www.gravatar.com/avatar/" + Hashing.md5().hashString(email, StandardCharsets.UTF_8) + "?s=" + size + "&d=mm";
    }
}
