// Part of the example host: fills a revision cache from a local git repository with JGit, as the
// host's repository scanner does, and tells which branches each scan found changed. A merge
// records the paths that differ from every parent, as git shows a merge.
package examplehost;

import com.evbevex.fisheye.Path;
import com.evbevex.fisheye.cache.RevisionCache;
import com.evbevex.fisheye.rep.Branch;
import com.evbevex.fisheye.rep.BranchChange;
import com.evbevex.fisheye.rep.ChangeSet;
import com.evbevex.fisheye.rep.FileRevision;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import org.eclipse.jgit.api.Git;
import org.eclipse.jgit.lib.Constants;
import org.eclipse.jgit.lib.PersonIdent;
import org.eclipse.jgit.lib.Ref;
import org.eclipse.jgit.lib.Repository;
import org.eclipse.jgit.revwalk.RevCommit;
import org.eclipse.jgit.revwalk.RevWalk;
import org.eclipse.jgit.treewalk.EmptyTreeIterator;
import org.eclipse.jgit.treewalk.TreeWalk;
import org.eclipse.jgit.treewalk.filter.TreeFilter;

public class GitScanner {
    private final File directory;
    private final RevisionCache<ChangeSet> cache;

    public GitScanner(File directory, RevisionCache<ChangeSet> cache) {
        this.directory = directory;
        this.cache = cache;
    }

    public List<BranchChange> scan() throws IOException {
        try (Git git = Git.open(directory); RevWalk walk = new RevWalk(git.getRepository())) {
            Repository repository = git.getRepository();
            Map<String, String> heads = new TreeMap<>();
            for (Ref ref : repository.getRefDatabase().getRefsByPrefix(Constants.R_HEADS)) {
                heads.put(Repository.shortenRefName(ref.getName()), ref.getObjectId().name());
                walk.markStart(walk.parseCommit(ref.getObjectId()));
            }
            for (RevCommit commit : walk) {
                if (cache.getChangeSet(commit.name()) == null) {
                    cache.addChangeSet(toChangeSet(repository, walk, commit));
                }
            }

            List<BranchChange> changes = new ArrayList<>();
            for (Branch branch : cache.getBranches()) {
                if (!heads.containsKey(branch.getName())) {
                    cache.setBranch(branch.getName(), null);
                    changes.add(new BranchChange(branch.getName(), BranchChange.ChangeType.DELETED));
                }
            }
            for (Map.Entry<String, String> head : heads.entrySet()) {
                Branch branch = cache.getBranch(head.getKey());
                if (branch == null || !branch.getLatestChangeSetId().equals(head.getValue())) {
                    cache.setBranch(head.getKey(), head.getValue());
                    changes.add(new BranchChange(head.getKey(), branch == null ? BranchChange.ChangeType.ADDED : BranchChange.ChangeType.MODIFIED));
                }
            }
            Ref defaultHead = repository.exactRef(Constants.HEAD);
            cache.setDefaultBranch(defaultHead != null && defaultHead.isSymbolic() && defaultHead.getObjectId() != null
                    ? Repository.shortenRefName(defaultHead.getTarget().getName()) : null);
            return changes;
        }
    }

    private static ChangeSet toChangeSet(Repository repository, RevWalk walk, RevCommit commit) throws IOException {
        List<FileRevision> fileRevisions = new ArrayList<>();
        List<String> parents = new ArrayList<>();
        try (TreeWalk tree = new TreeWalk(repository)) {
            tree.setRecursive(true);
            tree.setFilter(TreeFilter.ANY_DIFF);
            tree.addTree(commit.getTree());
            for (RevCommit parent : commit.getParents()) {
                parents.add(parent.name());
                tree.addTree(walk.parseCommit(parent).getTree());
            }
            if (parents.isEmpty()) {
                tree.addTree(new EmptyTreeIterator());
            }
            while (tree.next()) {
                boolean differsFromAll = true;
                boolean inNoParent = true;
                for (int i = 1; i < tree.getTreeCount(); i++) {
                    differsFromAll &= !tree.idEqual(0, i);
                    inNoParent &= tree.getRawMode(i) == 0;
                }
                if (differsFromAll) {
                    boolean deleted = tree.getRawMode(0) == 0;
                    fileRevisions.add(new FileRevision(new Path(tree.getPathString()), commit.name(), commit.name(),
                            inNoParent && !deleted, deleted, null));
                }
            }
        }
        PersonIdent author = commit.getAuthorIdent();
        return new ChangeSet(commit.name(), commit.abbreviate(7).name(), author.getName() + " <" + author.getEmailAddress() + ">",
                new Date(commit.getCommitTime() * 1000L), commit.getFullMessage().trim(), parents, fileRevisions);
    }
}
