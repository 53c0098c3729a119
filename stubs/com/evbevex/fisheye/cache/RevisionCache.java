// Stand-in for the host's revision cache of one repository: its changesets, branches and default
// branch, and the index of file revisions with their ancestors. The example host fills it from a
// git repository; tests fill it directly.
package com.evbevex.fisheye.cache;

import com.evbevex.fisheye.ScmType;
import com.evbevex.fisheye.rep.Branch;
import com.evbevex.fisheye.rep.ChangeSet;
import com.evbevex.fisheye.rep.FileRevision;
import com.evbevex.fisheye.rep.RevInfoKey;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.Deque;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.PriorityQueue;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentSkipListMap;

public class RevisionCache<T extends ChangeSet> {
    private final String repositoryName;
    private final ScmType repositoryType;
    private final Map<String, T> changeSets = new ConcurrentHashMap<>();
    private final Map<RevInfoKey, FileRevision> fileRevisions = new ConcurrentHashMap<>();
    private final Map<String, Branch> branches = new ConcurrentSkipListMap<>();
    private volatile String defaultBranch;

    public RevisionCache(String repositoryName, ScmType repositoryType) {
        this.repositoryName = repositoryName;
        this.repositoryType = repositoryType;
    }

    public String getRepositoryName() {
        return repositoryName;
    }

    public ScmType getRepositoryType() {
        return repositoryType;
    }

    public void addChangeSet(T changeSet) {
        for (FileRevision fileRevision : changeSet.getFileRevisions()) {
            fileRevisions.put(fileRevision.getKey(), fileRevision);
        }
        changeSets.put(changeSet.getId(), changeSet);
    }

    public T getChangeSet(String id) {
        return changeSets.get(id);
    }

    public void setBranch(String name, String headChangeSetId) {
        if (headChangeSetId == null) {
            branches.remove(name);
        } else {
            branches.put(name, new Branch(name, headChangeSetId));
        }
    }

    public Branch getBranch(String name) {
        return branches.get(name);
    }

    public Iterable<Branch> getBranches() {
        return branches.values();
    }

    public void setDefaultBranch(String defaultBranch) {
        this.defaultBranch = defaultBranch;
    }

    public String getDefaultBranch() {
        return defaultBranch;
    }

    public FileRevision getFileRevision(RevInfoKey key) {
        return fileRevisions.get(key);
    }

    protected Iterable<FileRevision> getFileRevisions() {
        return fileRevisions.values();
    }

    /**
     * The changesets reachable from the given one, itself included, children before their parents
     * and otherwise newest first.
     */
    public List<T> getHistory(String changeSetId) {
        Map<String, Integer> childCount = new HashMap<>();
        Deque<String> toVisit = new ArrayDeque<>();
        if (changeSets.containsKey(changeSetId)) {
            toVisit.add(changeSetId);
            childCount.put(changeSetId, 0);
        }
        while (!toVisit.isEmpty()) {
            for (String parent : changeSets.get(toVisit.pop()).getParents()) {
                if (changeSets.containsKey(parent) && childCount.merge(parent, 1, Integer::sum) == 1) {
                    toVisit.add(parent);
                }
            }
        }
        PriorityQueue<T> ready = new PriorityQueue<>(Comparator.comparing(ChangeSet::getDate).reversed());
        List<T> history = new ArrayList<>();
        if (!childCount.isEmpty()) {
            ready.add(changeSets.get(changeSetId));
        }
        while (!ready.isEmpty()) {
            T changeSet = ready.poll();
            history.add(changeSet);
            for (String parent : changeSet.getParents()) {
                if (childCount.containsKey(parent) && childCount.merge(parent, -1, Integer::sum) == 0) {
                    ready.add(changeSets.get(parent));
                }
            }
        }
        return history;
    }

    /**
     * The index's ancestors of a file revision: its path's latest revision in the history of each
     * parent of its changeset.
     */
    public Iterator<FileRevision> getAncestors(FileRevision fileRevision) {
        List<FileRevision> ancestors = new ArrayList<>();
        ChangeSet changeSet = changeSets.get(fileRevision.getChangeSetId());
        if (changeSet == null) {
            return ancestors.iterator();
        }
        for (String parent : changeSet.getParents()) {
            for (T older : getHistory(parent)) {
                FileRevision ancestor = findRevisionOfPath(older, fileRevision);
                if (ancestor != null) {
                    if (!ancestors.contains(ancestor)) {
                        ancestors.add(ancestor);
                    }
                    break;
                }
            }
        }
        return ancestors.iterator();
    }

    private static FileRevision findRevisionOfPath(ChangeSet changeSet, FileRevision fileRevision) {
        for (FileRevision candidate : changeSet.getFileRevisions()) {
            if (candidate.getPath().equals(fileRevision.getPath())) {
                return candidate;
            }
        }
        return null;
    }
}
