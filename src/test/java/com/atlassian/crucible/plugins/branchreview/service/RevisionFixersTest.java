/*
 * Checks how BranchRevisionsFinder and the fixers from ScmFileRevisionFixerFactory pick a branch's
 * reviewable revisions from Subversion and Perforce histories built in memory. Each test fills a
 * revision cache with changesets through add and marks the base branch's head with setBranch. It
 * then asks for path revision ranges, ancestors or branch-copy decisions and compares text from
 * describe or toString. Copy sources are written as "path@revision" and turned into keys by key.
 */
package com.atlassian.crucible.plugins.branchreview.service;

import com.atlassian.crucible.plugins.branchreview.service.revisionfixer.FileRevisionFixer;
import com.atlassian.crucible.plugins.branchreview.service.revisionfixer.ScmFileRevisionFixerFactory;
import com.atlassian.fisheye.svn.Svn2Cache;
import com.evbevex.fisheye.Path;
import com.evbevex.fisheye.ScmType;
import com.evbevex.fisheye.cache.RevisionCache;
import com.evbevex.fisheye.rep.ChangeSet;
import com.evbevex.fisheye.rep.FileRevision;
import com.evbevex.fisheye.rep.RevInfoKey;
import com.evbevex.fisheye.svn.SvnLogicalPathMatcher;
import com.evbevex.fisheye.svn.SvnScmConfig;
import com.evbevex.fisheye.svn.db.SvnRevInfo;
import com.google.common.collect.ImmutableSet;
import com.google.common.collect.Lists;

import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.Set;

import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/**
 * The revision ranges and fixer rules for Subversion and Perforce data, with the fixer the factory
 * picks for the repository type.
 */
public class RevisionFixersTest {
    private final SvnLogicalPathMatcher matcher = new SvnLogicalPathMatcher();
    private final Svn2Cache svn = new Svn2Cache("svn", matcher);
    /**
     * The factory chooses the fixer from the cache and its config; the Perforce test gets its own
     * fixer with no config.
     */
    private final FileRevisionFixer svnFixer = new ScmFileRevisionFixerFactory().createFixer(null, svn, new SvnScmConfig(matcher));

    @Test
    public void svnBranchSkipsCopiesFromTrunkAndStartsAtTheCopySource() {
        // Changesets: 1 adds A and B on trunk, 2 copies both into branches/b1, 3 changes trunk's
        // A, and 4 changes the branch's A.
        add(svn, 1, 0, svn("trunk/src/A.java", 1, true, null), svn("trunk/src/B.java", 1, true, null));
        add(svn, 2, 1, svn("branches/b1/src/A.java", 2, true, "trunk/src/A.java@1"), svn("branches/b1/src/B.java", 2, true, "trunk/src/B.java@1"));
        add(svn, 3, 1, svn("trunk/src/A.java", 3, false, null));
        add(svn, 4, 2, svn("branches/b1/src/A.java", 4, false, null));
        svn.setBranch("trunk", "3");
        BranchRevisionsFinder finder = new BranchRevisionsFinder(svn, svnFixer);

        // B was only copied, so it is left out; A's range is based on its copy source trunk@1, not
        // on the copy in 2, and holds only the change at 4, while trunk's change at 3 is not on
        // the branch.
        assertEquals("[branches/b1/src/A.java from trunk/src/A.java@1: [branches/b1/src/A.java@4]]",
                describe(finder.findPathRevisionRanges("4", null, svn.getBranch("trunk"))));

        add(svn, 5, 4, svn("branches/b1/src/B.java", 5, false, null));
        // With 4 as the second argument, A's change at 4 is left out and only B's change at 5 is
        // found, again based on its copy source.
        assertEquals("[branches/b1/src/B.java from trunk/src/B.java@1: [branches/b1/src/B.java@5]]",
                describe(finder.findPathRevisionRanges("5", "4", svn.getBranch("trunk"))));
    }

    @Test
    public void svnAncestorsFallBackToPhysicalThenLogicalPath() {
        add(svn, 7, 0, svn("trunk/src/D.java", 7, true, null), svn("trunk/src/E.java", 7, true, null));
        SvnRevInfo laterD = svn("trunk/src/D.java", 9, false, null);
        add(svn, 9, 0, laterD);
        // D was changed at 9 on trunk, so its ancestor at 7 is found on the same physical path.
        assertEquals("[trunk/src/D.java@7]", Lists.newArrayList(svnFixer.findRevisionAncestors(laterD, "trunk", "7")).toString());

        SvnRevInfo branchE = svn("branches/b1/src/E.java", 11, false, null);
        add(svn, 11, 0, branchE);
        // E at 11 on branches/b1 has no copy source, so trunk/src/E.java, added at 7, is found
        // through the logical path; at 6 that file does not exist yet and nothing comes back.
        assertEquals("[trunk/src/E.java@7]", Lists.newArrayList(svnFixer.findRevisionAncestors(branchE, "trunk", "10")).toString());
        assertFalse(svnFixer.findRevisionAncestors(branchE, "trunk", "6").hasNext());
    }

    @Test
    public void svnBranchCopyRules() {
        Set<String> reviewed = ImmutableSet.of("20", "21");
        svn.setBranch("trunk", "1");
        // copied from another branch: the ancestor link decides, else whether the source is reviewed
        assertTrue(svnFixer.isBranchCopyRevision(svnLinked(true), reviewed, svn.getBranch("trunk")));
        assertFalse(svnFixer.isBranchCopyRevision(svnLinked(false), reviewed, svn.getBranch("trunk")));
        // Copied from another branch at 3, which is not among the reviewed 20 and 21, so it counts
        // as a branch copy.
        assertTrue(svnFixer.isBranchCopyRevision(svn("branches/b1/F.java", 21, true, "branches/b2/F.java@3"), reviewed, svn.getBranch("trunk")));
        // The source revision 20 is reviewed, so this copy is not a branch copy.
        assertFalse(svnFixer.isBranchCopyRevision(svn("branches/b1/F.java", 21, true, "branches/b1/G.java@20"), reviewed, svn.getBranch("trunk")));
        // A plain change with no copy source is not a branch copy.
        assertFalse(svnFixer.isBranchCopyRevision(svn("branches/b1/F.java", 21, false, null), reviewed, svn.getBranch("trunk")));
    }

    @Test
    public void perforceBranchSkipsBranchedFilesAndFollowsCopySources() {
        RevisionCache<ChangeSet> p4 = new RevisionCache<>("p4", ScmType.P4);
        // Changesets: 1 adds main's a and b, 2 branches both into dev, 3 changes dev/a.c and adds
        // dev/n.c, 4 changes main's a, and 5 copies dev/a.c@2 to dev/c.c.
        add(p4, 1, 0, p4("main/a.c", 1, 1, null), p4("main/b.c", 1, 1, null));
        add(p4, 2, 1, p4("dev/a.c", 1, 2, "main/a.c@1"), p4("dev/b.c", 1, 2, "main/b.c@1"));
        add(p4, 3, 2, p4("dev/a.c", 2, 3, null), p4("dev/n.c", 1, 3, null));
        add(p4, 4, 1, p4("main/a.c", 2, 4, null));
        add(p4, 5, 3, p4("dev/c.c", 1, 5, "dev/a.c@2"));
        p4.setBranch("main", "4");
        BranchRevisionsFinder finder = new BranchRevisionsFinder(p4, new ScmFileRevisionFixerFactory().createFixer(null, p4, null));

        // b.c, only branched, is left out; n.c was new on dev, so it has no base; c.c was copied
        // from a file on the branch itself, so its base is followed back to that file's source,
        // main/a.c@1.
        assertEquals("[dev/a.c from main/a.c@1: [dev/a.c@2], dev/n.c from null: [dev/n.c@1], dev/c.c from main/a.c@1: [dev/c.c@1]]",
                describe(finder.findPathRevisionRanges("5", null, p4.getBranch("main"))));
    }

    private SvnRevInfo svn(String path, long revision, boolean added, String copySource) {
        // The trailing null leaves the revision without an ancestor link.
        return new SvnRevInfo(matcher, new Path(path), revision, added, false, key(copySource), null);
    }

    private SvnRevInfo svnLinked(boolean branchPoint) {
        return new SvnRevInfo(matcher, new Path("branches/b1/F.java"), 21, true, false, key("branches/b2/F.java@3"),
                new SvnRevInfo.AncestorLink(branchPoint));
    }

    private static FileRevision p4(String path, int revision, int change, String copySource) {
        // A revision counts as added when its number is 1.
        return new FileRevision(new Path(path), String.valueOf(revision), String.valueOf(change), revision == 1, false, key(copySource));
    }

    private static RevInfoKey key(String pathAtRevision) {
        if (pathAtRevision == null) {
            return null;
        }
        String[] parts = pathAtRevision.split("@");
        // Splits "path@revision" at the @; null gives no copy source.
        return new RevInfoKey(new Path(parts[0]), parts[1]);
    }

    private static void add(RevisionCache<ChangeSet> cache, int id, int parent, FileRevision... revisions) {
        // Parent 0 means an empty parent list, and the date grows with the id by one second per
        // step.
        cache.addChangeSet(new ChangeSet(String.valueOf(id), String.valueOf(id), "dev", new Date(id * 1000L), "change " + id,
                parent == 0 ? Collections.<String>emptyList() : Collections.singletonList(String.valueOf(parent)), Arrays.asList(revisions)));
    }

    private static String describe(PathRevisionRanges ranges) {
        StringBuilder result = new StringBuilder();
        for (PathRevisionRanges.PathRevisionRange range : ranges.getRanges()) {
            // Each range prints as "path from base: revisions", comma-separated, as the expected
            // strings spell out.
            result.append(result.length() == 0 ? "" : ", ").append(range.getPath()).append(" from ").append(range.getBaseRevision())
                    .append(": ").append(range.getRevisions());
        }
        return "[" + result + "]";
    }
}
