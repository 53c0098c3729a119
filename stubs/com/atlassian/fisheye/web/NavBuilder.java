// Stand-in for the host's builder of links to its own pages.
package com.atlassian.fisheye.web;

import com.atlassian.fecru.user.FecruUser;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

import javax.servlet.http.HttpServletRequest;

public final class NavBuilder {
    private NavBuilder() {
    }

    public static String changeset(HttpServletRequest request, String repositoryName, String csid) {
        return request.getContextPath() + "/changelog/" + encode(repositoryName) + "?cs=" + encode(csid);
    }

    public static String user(HttpServletRequest request, FecruUser user) {
        return request.getContextPath() + "/user/" + encode(user.getUsername());
    }

    public static String committer(HttpServletRequest request, String repositoryName, String committer) {
        return request.getContextPath() + "/committer/" + encode(repositoryName) + "/" + encode(committer);
    }

    private static String encode(String value) {
        try {
            return URLEncoder.encode(value, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            throw new IllegalStateException(e);
        }
    }
}
