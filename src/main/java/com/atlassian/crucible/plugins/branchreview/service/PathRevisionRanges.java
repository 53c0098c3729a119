/*
 * Ordered container that BranchRevisionsFinder fills and BranchReviewCreationHelper reads. Because
 * the map is a LinkedHashMap, paths keep the order in which their ranges were started, and each
 * range keeps its revisions in the order they were added. startRange must come before addRevision
 * for a path; addRevision on a path with no range throws a NullPointerException on the missing
 * entry.
 */
package com.atlassian.crucible.plugins.branchreview.service;

import com.evbevex.fisheye.Path;
import com.evbevex.fisheye.rep.FileRevision;

import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.annotation.Nullable;

/**
 * For each path a branch changed: the revision it started from on the base branch (none for a file
 * the branch added) and the branch's revisions of it, oldest first.
 */
public class PathRevisionRanges {
    private final Map<Path, PathRevisionRange> ranges = new LinkedHashMap<>();

    public Collection<PathRevisionRange> getRanges() {
        return ranges.values();
    }

    public boolean hasRange(Path path) {
        return ranges.containsKey(path);
    }

    public void startRange(Path path, @Nullable FileRevision baseRevision) {
        // Replaces any range already stored for the path and drops its revisions; callers test
        // hasRange first to avoid that.
        ranges.put(path, new PathRevisionRange(path, baseRevision));
    }

    public void addRevision(FileRevision revision) {
        ranges.get(revision.getPath()).revisions.add(revision);
    }

    public static class PathRevisionRange {
        private final Path path;
        private final FileRevision baseRevision;
        private final List<FileRevision> revisions = new ArrayList<>();

        private PathRevisionRange(Path path, FileRevision baseRevision) {
            this.path = path;
            this.baseRevision = baseRevision;
        }

        public Path getPath() {
            return path;
        }

        @Nullable
        public FileRevision getBaseRevision() {
            return baseRevision;
        }

        /**
         * Returns the live list, so a caller that adds to it changes the range;
         * BranchReviewCreationHelper works on a copy.
         */
        public List<FileRevision> getRevisions() {
            return revisions;
        }
    }
}
