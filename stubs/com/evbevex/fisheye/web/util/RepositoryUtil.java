// Stand-in for the host's repository formatting helpers.
package com.evbevex.fisheye.web.util;

import com.evbevex.fisheye.config.RepositoryManager;
import com.evbevex.fisheye.rep.RepositoryHandle;

public final class RepositoryUtil {
    private RepositoryUtil() {
    }

    public static String formatRepository(String repositoryName, RepositoryManager repositoryManager) {
        RepositoryHandle repository = repositoryManager == null ? null : repositoryManager.getRepository(repositoryName);
        return repository == null ? repositoryName : repository.getDisplayName();
    }

    public static String getRepositoryDisplayName(String repositoryName) {
        return formatRepository(repositoryName, RepositoryManager.current());
    }
}
