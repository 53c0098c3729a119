/*
 * Drives the plug-in end to end. Each test builds a fresh git repository, starts an ExampleHost
 * over it under the key "repo", and works the plug-in through HTTP calls to its REST resources and
 * servlet, through the exported BranchReviewService, and through events published on the host.
 * Tests call host.scan after committing and before checking what a push did. The status field
 * holds the last response code for the error-case assertions, and most checks read the review back
 * from host.reviewManager or search the JSON as plain text.
 */
package com.atlassian.crucible.plugins.branchreview;

import com.atlassian.crucible.event.ReviewItemRevisionDataChangedEventImpl;
import com.atlassian.crucible.event.ReviewStateChangedEvent;
import com.atlassian.crucible.plugins.branchreview.api.BranchReviewService;
import com.atlassian.crucible.spi.data.ReviewData;
import com.atlassian.event.api.EventListener;
import com.atlassian.fecru.user.FecruUser;
import com.evbevex.crucible.model.FRXRevision;
import com.evbevex.crucible.model.FileRevisionExtraInfo;
import com.evbevex.crucible.model.LogItem;
import com.evbevex.crucible.model.Project;
import com.evbevex.crucible.model.Review;

import examplehost.ExampleHost;

import java.io.File;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.eclipse.jgit.api.Git;
import org.eclipse.jgit.lib.Constants;
import org.eclipse.jgit.lib.RefUpdate;
import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/**
 * Runs the jobs through the example host as the server joins the plug-in, on a git repository
 * where feature has three commits over master, one of them a merge from master.
 */
public class BranchReviewHostTest {
    /**
     * Every test expects review CR-1 to exist without creating it.
     */
    private static final String TRACK = "/rest/branchreview/1.0/trackedbranch/CR-1";

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();
    private Git git;
    private ExampleHost host;
    /**
     * Overwritten by every call, so an assertion on it reads the latest request only.
     */
    private int status;
    /**
     * The only commit unique to feature before the merge; it changes a.txt, so it is a.txt's
     * reviewed revision and the changeset the branch page and suggestion tests start from.
     */
    private String featureOnlyCommit;

    @Before
    public void setUp() throws Exception {
        // The folder name "shown" is what the assertions expect as the repository's display name,
        // while "repo" is the key the host is given below.
        git = Git.init().setDirectory(folder.newFolder("shown")).call();
        commit("a.txt", "a", "initial");
        commit("b.txt", "b", "initial b");
        git.checkout().setCreateBranch(true).setName("feature").call();
        featureOnlyCommit = commit("a.txt", "a2", "feature: change a");
        git.checkout().setName("master").call();
        commit("m.txt", "m", "master: add m");
        git.checkout().setName("feature").call();
        // Merging master brings m.txt into feature, yet the first test's file list holds only
        // a.txt and new.txt, since m.txt is also on master.
        git.merge().include(git.getRepository().resolve("master")).setMessage("merge master").call();
        commit("new.txt", "n", "feature: add new");
        // Runnable::run runs each task handed to it at once on the calling thread, so such work
        // has finished before the call that caused it returns.
        host = new ExampleHost(0, Runnable::run, Collections.singletonMap("repo", git.getRepository().getWorkTree()));
    }

    @After
    public void tearDown() throws Exception {
        host.stop();
        git.close();
    }

    @Test
    public void addsTrackedBranchWithItsFilesAndRefusesDuplicatesAndEmptyFields() throws Exception {
        RevisionEvents events = new RevisionEvents();
        host.eventPublisher.register(events);
        String added = track(false);
        assertTrue(added, added.contains("\"id\":\"1\"") && added.contains(head("feature")));

        Review review = host.reviewManager.getReviewByPermaId("CR-1");
        assertEquals("[repo:a.txt, repo:new.txt]", review.getFrxs().toString());
        // a.txt has two revisions: its base master~2, the initial commit where a.txt was last
        // changed on master, then the feature commit; master's later commit never touched a.txt.
        assertEquals(2, revisions(review, "a.txt").size());
        assertEquals(head("master~2"), revisions(review, "a.txt").get(0).getRevision().getRevision());
        assertEquals(featureOnlyCommit, revisions(review, "a.txt").get(1).getRevision().getRevision());
        assertEquals(1, revisions(review, "new.txt").size());
        // Two files plus the tracking entry make three log items; the events carry three revisions
        // too, a.txt's two and new.txt's one.
        assertEquals("[File added, File added, Tracked branch added]", actions(review).toString());
        assertEquals("Branch feature of repository shown, compared with master; auto-update off", review.getLogItems().get(2).getDescription());
        assertEquals(2, host.notificationManager.getSent().size());
        assertEquals(3, events.added.size());

        // A second tracked branch in the same review is refused with 409 even under another branch
        // name.
        call("POST", TRACK, "{\"repositoryName\":\"repo\",\"reviewedBranch\":\"other\",\"baseBranch\":\"master\"}");
        assertEquals(409, status);
        call("POST", TRACK, "{\"repositoryName\":\"repo\",\"reviewedBranch\":\"\",\"baseBranch\":\"master\"}");
        assertEquals(400, status);
        // Still three log items, so neither refused request wrote to the log.
        assertEquals(3, review.getLogItems().size());
    }

    @Test
    public void refusesTrackingInAReviewTheUserCannotEdit() throws Exception {
        // CR-2 is created with another author, and tracking in it answers 403.
        host.reviewManager.addReview(new Review("CR-2", new Project("CR", "repo"), new FecruUser("bob", "Bob", ""), ReviewData.State.Review));
        call("POST", TRACK.replace("CR-1", "CR-2"), "{\"repositoryName\":\"repo\",\"reviewedBranch\":\"feature\",\"baseBranch\":\"master\"}");
        assertEquals(403, status);
    }

    @Test
    public void listsTrackedBranchesWithRepositoryNameAndType() throws Exception {
        track(true);
        String list = call("GET", TRACK, null);
        assertTrue(list, list.startsWith("[{") && list.contains("\"repositoryDisplayName\":\"shown\"") && list.contains("\"repositoryType\":\"git\""));
    }

    @Test
    public void refreshAddsOnlyNewRevisions() throws Exception {
        track(false);
        commit("b.txt", "b2", "feature: change b");
        git.rm().addFilepattern("new.txt").call();
        git.commit().setMessage("feature: delete new").call();
        host.scan();
        // Three new revisions: b.txt enters the review with its base, the "initial b" commit, plus
        // its change, and new.txt gets a deleted revision; the second refresh finds nothing new.
        assertTrue(call("PUT", TRACK + "/1/refresh", null).contains("\"revisionsAdded\":3"));
        assertTrue(call("PUT", TRACK + "/1/refresh", null).contains("\"revisionsAdded\":0"));
        call("PUT", TRACK + "/9/refresh", null);
        assertEquals(404, status);
        // Index 1 is the revision after the one from tracking, that is, the deletion.
        assertTrue(revisions(host.reviewManager.getReviewByPermaId("CR-1"), "new.txt").get(1).getRevision().isDeleted());
    }

    @Test
    public void switchingAutoUpdateOnRefreshesAndOffStopsPushes() throws Exception {
        track(false);
        // Switching on refreshes the branch; the switch back to off is what the rest of the test
        // checks.
        call("PUT", TRACK + "/1", "{\"autoUpdate\":true}");
        call("PUT", TRACK + "/1", "{\"autoUpdate\":false}");
        assertTrue(call("GET", TRACK, null).contains("\"autoUpdate\":false"));
        String pushed = commit("b.txt", "b2", "feature: change b");
        host.scan();
        // With auto-update off, the scan leaves the pushed commit out of the listed branch.
        assertFalse(call("GET", TRACK, null).contains(pushed));
        // Switching on again returns the updated branch and pulls in the commit pushed while it
        // was off.
        assertTrue(call("PUT", TRACK + "/1", "{\"autoUpdate\":true}").contains("\"autoUpdate\":true"));
        assertTrue(call("GET", TRACK, null).contains(pushed));
        call("PUT", TRACK + "/7", "{\"autoUpdate\":true}");
        assertEquals(404, status);
    }

    @Test
    public void pushRefreshesAutoUpdateBranchesOfActiveReviewsOnly() throws Exception {
        track(true);
        String pushed = commit("b.txt", "b2", "feature: change b");
        host.scan();
        assertTrue(call("GET", TRACK, null).contains(pushed));

        // The state is set without an event, so only the state at the next scan keeps the closed
        // review from refreshing.
        host.reviewManager.getReviewByPermaId("CR-1").setState(ReviewData.State.Closed);
        String whileClosed = commit("b.txt", "b3", "feature: change b again");
        host.scan();
        assertFalse(call("GET", TRACK, null).contains(whileClosed));
    }

    @Test
    public void switchingAutoUpdateOffWhileAPushRefreshesIsKept() throws Exception {
        track(true);
        // The listener runs during the refresh the scan starts, since revision events are
        // published from inside it; the list must then show both the new commit and auto-update
        // off, so the refresh's save may not undo the switch.
        host.eventPublisher.register(new AutoUpdateSwitchedOff(host.getComponent(BranchReviewService.class)));
        String pushed = commit("b.txt", "b2", "feature: change b");
        host.scan();
        String list = call("GET", TRACK, null);
        assertTrue(list, list.contains(pushed) && list.contains("\"autoUpdate\":false"));
    }

    @Test
    public void reopeningAReviewRefreshesItsAutoUpdateBranches() throws Exception {
        track(true);
        Review review = host.reviewManager.getReviewByPermaId("CR-1");
        // Closed without an event, so the push that follows is not taken in.
        review.setState(ReviewData.State.Closed);
        String pushed = commit("b.txt", "b2", "feature: change b");
        host.scan();
        // The review is already in Review, so only the event's old state differs between the two
        // calls: Approval to Review refreshes nothing, while Closed to Review brings in the commit
        // pushed while closed.
        changeState(review, ReviewData.State.Approval, ReviewData.State.Review);
        assertFalse(call("GET", TRACK, null).contains(pushed));
        changeState(review, ReviewData.State.Closed, ReviewData.State.Review);
        assertTrue(call("GET", TRACK, null).contains(pushed));
    }

    @Test
    public void listsBranchCommitsAndSuggestsBaseBranch() throws Exception {
        // Feature's commits not on master come newest first; limit 2 keeps "feature: add new" and
        // the merge, and moreAvailable reports that a third exists.
        String two = call("GET", "/rest/branchreview/1.0/commits/repo?branch=feature&exclude=master&limit=2", null);
        assertTrue(two, two.contains("\"comment\":\"feature: add new\"") && two.contains("\"moreAvailable\":true"));
        // Splitting on the key and subtracting one counts its occurrences, one per commit.
        assertEquals(2, two.split("\"displayId\"").length - 1);
        String all = call("GET", "/rest/branchreview/1.0/commits/repo?branch=feature&exclude=master&limit=20", null);
        // With limit 20 all three come back, the merge before the older feature commit, and
        // nothing more is available.
        assertTrue(all, all.indexOf("merge master") < all.indexOf("feature: change a") && all.contains("\"moreAvailable\":false"));
        assertEquals(3, all.split("\"displayId\"").length - 1);
        // An unknown branch answers 404, and a missing branch parameter 400.
        call("GET", "/rest/branchreview/1.0/commits/repo?branch=nope", null);
        assertEquals(404, status);
        call("GET", "/rest/branchreview/1.0/commits/repo", null);
        assertEquals(400, status);
        pointHeadAt("refs/heads/none"); // no default branch: git falls back to master
        assertEquals("{\"baseBranch\":\"master\"}", call("GET", "/rest/branchreview/1.0/repo/suggestedBaseBranch", null));
    }

    @Test
    public void servesAddContentFromBranchPage() throws Exception {
        // The page is opened from feature's own commit, so the form comes filled with repository
        // "repo" and reviewed branch "feature".
        String page = call("GET", "/plugins/servlet/branchreview?reviewId=CR-1&repositoryName=repo&changesetId=" + featureOnlyCommit, null);
        assertTrue(page, page.contains("name=\"repositoryName\" value=\"repo\"") && page.contains("name=\"reviewedBranch\" value=\"feature\"")
                && page.contains("dialog-resources/branchreview.js"));
        // No parameters at all answers 500, and an unknown review 404.
        call("GET", "/plugins/servlet/branchreview", null);
        assertEquals(500, status);
        call("GET", "/plugins/servlet/branchreview?reviewId=CR-99", null);
        assertEquals(404, status);
    }

    @Test
    public void exportedServiceAnswersExistsAndSuggestsReviewedBranch() throws Exception {
        BranchReviewService service = host.getComponent(BranchReviewService.class);
        track(false);
        assertTrue(service.exists("CR-1", "repo", "feature"));
        assertFalse(service.exists("CR-1", "repo", "master"));
        // featureOnlyCommit lies only on feature, so feature is suggested.
        assertEquals("feature", service.suggestReviewedBranchForChangeset("repo", featureOnlyCommit));
        pointHeadAt("refs/heads/master");
        // Even with HEAD on master, the initial commit, which both branches contain, still gets
        // feature suggested.
        assertEquals("feature", service.suggestReviewedBranchForChangeset("repo", head("master~2")));
    }

    /**
     * Collects the revisions of every revision-data event, so the first test can count all
     * revisions that tracking added.
     */
    public static class RevisionEvents {
        private final List<FRXRevision> added = new ArrayList<>();

        @EventListener
        public void onRevisionsAdded(ReviewItemRevisionDataChangedEventImpl event) {
            added.addAll(event.getAddedRevisions());
        }
    }

    /** Switches auto-update off while the refresh that publishes the revision event still runs. */
    public static class AutoUpdateSwitchedOff {
        private final BranchReviewService service;

        AutoUpdateSwitchedOff(BranchReviewService service) {
            this.service = service;
        }

        @EventListener
        public void onRevisionsAdded(ReviewItemRevisionDataChangedEventImpl event) {
            // "CR-1" and "1" name the branch each test tracks first, which the first test shows
            // gets id 1.
            service.setAutoUpdate("CR-1", "1", false);
        }
    }

    /**
     * The state is set before publishing, so listeners reading the review see the new state
     * alongside the event's old and new states.
     */
    private void changeState(Review review, ReviewData.State from, ReviewData.State to) {
        review.setState(to);
        host.eventPublisher.publish(new ReviewStateChangedEvent(review.getPermId(), from, to));
    }

    /**
     * HEAD becomes a symbolic ref to the given branch, even one that does not exist, and then the
     * host rescans.
     */
    private void pointHeadAt(String ref) throws Exception {
        RefUpdate head = git.getRepository().updateRef(Constants.HEAD);
        head.disableRefLog();
        head.link(ref);
        host.scan();
    }

    /**
     * Tracks feature against master in CR-1, building the JSON by concatenating the flag.
     */
    private String track(boolean autoUpdate) throws Exception {
        return call("POST", TRACK, "{\"repositoryName\":\"repo\",\"reviewedBranch\":\"feature\",\"baseBranch\":\"master\",\"autoUpdate\":" + autoUpdate + "}");
    }

    /**
     * Resolves any revision expression, such as a branch name or master~2, to its full commit id.
     */
    private String head(String revision) throws Exception {
        return git.getRepository().resolve(revision).name();
    }

    /**
     * Writes the file into the work tree, stages it and commits on the current branch, returning
     * the commit id.
     */
    private String commit(String file, String content, String message) throws Exception {
        Files.write(new File(git.getRepository().getWorkTree(), file).toPath(), content.getBytes(StandardCharsets.UTF_8));
        git.add().addFilepattern(file).call();
        return git.commit().setMessage(message).call().name();
    }

    private static List<FRXRevision> revisions(Review review, String path) {
        for (FileRevisionExtraInfo frx : review.getFrxs()) {
            if (frx.getPath().toString().equals(path)) {
                return frx.getRevisions();
            }
        }
        // An AssertionError turns a missing file into a test failure with its path.
        throw new AssertionError("no file " + path);
    }

    private static List<String> actions(Review review) {
        List<String> actions = new ArrayList<>();
        for (LogItem item : review.getLogItems()) {
            actions.add(item.getAction());
        }
        return actions;
    }

    /**
     * Content-Type is sent on every request, even one without a body.
     */
    private String call(String method, String path, String body) throws Exception {
        HttpURLConnection connection = (HttpURLConnection) new URL("http://localhost:" + host.getPort() + path).openConnection();
        connection.setRequestMethod(method);
        connection.setRequestProperty("Content-Type", "application/json");
        if (body != null) {
            connection.setDoOutput(true);
            try (OutputStream out = connection.getOutputStream()) {
                out.write(body.getBytes(StandardCharsets.UTF_8));
            }
        }
        status = connection.getResponseCode();
        // Responses of 400 and above are read from the error stream, which can be null and then
        // gives an empty string.
        try (InputStream in = status < 400 ? connection.getInputStream() : connection.getErrorStream()) {
            return in == null ? "" : new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
    }
}
