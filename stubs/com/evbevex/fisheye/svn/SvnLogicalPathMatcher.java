// Stand-in for the host's Subversion path matcher: reads "trunk/TAIL", "branches/NAME/TAIL" and
// "tags/NAME/TAIL" physical paths into a branch (or "trunk") and the logical tail.
package com.evbevex.fisheye.svn;

import com.evbevex.fisheye.Path;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class SvnLogicalPathMatcher {
    public static final String TRUNK = "trunk";
    private static final Pattern LAYOUT = Pattern.compile("(?:(trunk)|(?:branches|tags)/([^/]+))(?:/(.*))?");

    public String getBranchOrTrunk(Path path) {
        Matcher matcher = match(path);
        return matcher == null ? null : matcher.group(1) != null ? TRUNK : matcher.group(2);
    }

    public Path getLogicalTail(Path path) {
        Matcher matcher = match(path);
        return matcher == null || matcher.group(3) == null ? null : new Path(matcher.group(3));
    }

    /** The physical paths that a logical tail may have on a branch (or trunk). */
    public Path[] getPhysicalPaths(String branch, Path logicalTail) {
        if (TRUNK.equals(branch)) {
            return new Path[]{new Path(TRUNK + "/" + logicalTail)};
        }
        return new Path[]{new Path("branches/" + branch + "/" + logicalTail), new Path("tags/" + branch + "/" + logicalTail)};
    }

    private static Matcher match(Path path) {
        Matcher matcher = LAYOUT.matcher(path.toString());
        return matcher.matches() ? matcher : null;
    }
}
