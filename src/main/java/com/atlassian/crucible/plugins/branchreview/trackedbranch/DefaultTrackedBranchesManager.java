/*
 * Stores tracked branches in the global plugin settings under string keys that share one prefix: a
 * list of ids, a counter for the next id, and, for each id, a map of string values that toMap
 * writes and load reads back. The methods that touch settings are synchronized on the manager, so
 * id allocation and the read-modify-write of the id list do not interleave within this instance.
 * Saving a branch also writes to its review's log: an added entry for a new id, and an updated
 * entry only when the auto-update flag changed. Searches load and filter every stored branch, so
 * their cost grows with the number of branches stored.
 */
package com.atlassian.crucible.plugins.branchreview.trackedbranch;

import com.atlassian.crucible.plugins.branchreview.api.TrackedBranch;
import com.atlassian.crucible.plugins.branchreview.service.BranchReviewLogManager;
import com.atlassian.crucible.plugins.branchreview.trackedbranch.api.TrackedBranchesManager;
import com.atlassian.crucible.plugins.branchreview.trackedbranch.api.TrackedBranchesSearchCriteria;
import com.atlassian.fecru.user.EffectiveUserProvider;
import com.atlassian.fugue.Option;
import com.atlassian.plugin.spring.scanner.annotation.imports.ComponentImport;
import com.atlassian.sal.api.pluginsettings.PluginSettings;
import com.atlassian.sal.api.pluginsettings.PluginSettingsFactory;
import com.evbevex.crucible.model.Review;
import com.evbevex.crucible.model.managers.ReviewManager;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.Iterables;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.inject.Inject;
import javax.inject.Named;

/**
 * Keeps tracked branches in the global plugin settings: a list of their ids, and one map of values
 * per id. A new tracked branch gets the next number as its id.
 */
@Named
public class DefaultTrackedBranchesManager implements TrackedBranchesManager {
    /**
     * Per-branch keys append the id, so id 3 becomes KEY_PREFIX + "3"; numeric ids cannot clash
     * with the "ids" and "nextId" keys under the same prefix.
     */
    private static final String KEY_PREFIX = "com.atlassian.crucible.plugins.crucible-branch-review-plugin:trackedbranch.";
    private static final String IDS_KEY = KEY_PREFIX + "ids";
    private static final String NEXT_ID_KEY = KEY_PREFIX + "nextId";

    private final PluginSettings pluginSettings;
    private final ReviewManager reviewManager;
    private final BranchReviewLogManager logManager;
    private final EffectiveUserProvider effectiveUserProvider;

    @Inject
    public DefaultTrackedBranchesManager(@ComponentImport PluginSettingsFactory pluginSettingsFactory,
                                         @ComponentImport ReviewManager reviewManager,
                                         BranchReviewLogManager logManager,
                                         @ComponentImport EffectiveUserProvider effectiveUserProvider) {
        // Global settings, so every review's tracked branches share one id list and one counter.
        this.pluginSettings = pluginSettingsFactory.createGlobalSettings();
        this.reviewManager = reviewManager;
        this.logManager = logManager;
        this.effectiveUserProvider = effectiveUserProvider;
    }

    @Override
    public synchronized Iterable<TrackedBranch> list(TrackedBranchesSearchCriteria criteria) {
        // A review is fetched only for a branch that passes the first criteria check; a missing
        // review is passed on as a null state, and the criteria decide what that means.
        ImmutableList.Builder<TrackedBranch> result = ImmutableList.builder();
        for (String id : getIds()) {
            TrackedBranch trackedBranch = load(id);
            if (criteria.matches(trackedBranch)) {
                Review review = reviewManager.getReviewByPermaId(trackedBranch.getReviewPermaId());
                if (criteria.matchesReviewState(review == null ? null : review.getState())) {
                    result.add(trackedBranch);
                }
            }
        }
        return result.build();
    }

    @Override
    public synchronized Option<TrackedBranch> getTrackedBranch(String reviewPermaId, String trackedBranchId) {
        TrackedBranch trackedBranch = find(trackedBranchId);
        // A branch that exists but belongs to another review is reported as absent, so this method
        // never returns another review's branch.
        if (trackedBranch == null || !trackedBranch.getReviewPermaId().equals(reviewPermaId)) {
            return Option.none();
        }
        return Option.option(trackedBranch);
    }

    @Override
    public synchronized TrackedBranch setTrackedBranch(TrackedBranch trackedBranch) {
        // find returns null for a null id and for an id that is not in the list, so both count as
        // a new branch below.
        TrackedBranch previous = find(trackedBranch.getId());
        TrackedBranch stored = trackedBranch;
        if (trackedBranch.getId() == null) {
            // Example: with no counter yet, the id is "1" and "2" is stored; a counter of "7"
            // gives id "7" and stores "8". The counter only increases here.
            Object nextId = pluginSettings.get(NEXT_ID_KEY);
            String id = nextId == null ? "1" : (String) nextId;
            pluginSettings.put(NEXT_ID_KEY, String.valueOf(Long.parseLong(id) + 1));
            stored = TrackedBranch.builder(trackedBranch).id(id).build();
        }
        // A caller-supplied id that is not yet in the list is appended as well, so list can find
        // it.
        if (previous == null) {
            // Adds to a copy rather than to the list object the settings returned, then writes the
            // whole list back.
            List<String> ids = new ArrayList<>(getIds());
            ids.add(stored.getId());
            pluginSettings.put(IDS_KEY, ids);
        }
        // Written for new and existing branches alike, replacing any map already stored for the
        // id.
        pluginSettings.put(KEY_PREFIX + stored.getId(), toMap(stored));

        Review review = reviewManager.getReviewByPermaId(stored.getReviewPermaId());
        // A save that changes only lastChangesetId is stored without a log entry.
        if (previous == null) {
            logManager.logTrackedBranchWasAdded(review, effectiveUserProvider.getEffectiveUser(), stored);
        } else if (previous.isAutoUpdate() != stored.isAutoUpdate()) {
            logManager.logTrackedBranchWasUpdated(review, effectiveUserProvider.getEffectiveUser(), stored);
        }
        return stored;
    }

    @Override
    public synchronized boolean setAutoUpdate(String reviewPermaId, String trackedBranchId, boolean autoUpdate) {
        // Uses the review check of getTrackedBranch, so a branch of another review is left
        // unchanged and false is returned; the nested synchronized calls are reentrant.
        Option<TrackedBranch> trackedBranch = getTrackedBranch(reviewPermaId, trackedBranchId);
        if (trackedBranch.isEmpty()) {
            return false;
        }
        setTrackedBranch(TrackedBranch.builder(trackedBranch.get()).autoUpdate(autoUpdate).build());
        return true;
    }

    /**
     * Not synchronized itself, but list is; it builds criteria for this review and the single
     * branch name and reports whether list finds any match.
     */
    @Override
    public boolean existsTrackedBranch(String reviewPermaId, String repositoryName, String reviewedBranch) {
        TrackedBranchesSearchCriteria criteria = TrackedBranchesSearchCriteria.builder().review(reviewPermaId)
                .trackedBranchNames(repositoryName, Collections.singleton(reviewedBranch)).build();
        return !Iterables.isEmpty(list(criteria));
    }

    @SuppressWarnings("unchecked")
    private List<String> getIds() {
        Object ids = pluginSettings.get(IDS_KEY);
        // With nothing stored, a fresh empty list is returned; otherwise the stored object itself
        // comes back, which is why setTrackedBranch adds to a copy.
        return ids == null ? new ArrayList<String>() : (List<String>) ids;
    }

    private TrackedBranch find(String id) {
        return id != null && getIds().contains(id) ? load(id) : null;
    }

    /**
     * The seven-argument TrackedBranch constructor is package-private to the api package, so the
     * review perma id is added through the builder after the public constructor.
     */
    @SuppressWarnings("unchecked")
    private TrackedBranch load(String id) {
        Map<String, String> values = (Map<String, String>) pluginSettings.get(KEY_PREFIX + id);
        // parseBoolean yields false for a missing value and for anything other than "true" in any
        // letter case.
        return TrackedBranch.builder(new TrackedBranch(id, values.get("repositoryName"), values.get("reviewedBranch"),
                values.get("baseBranch"), Boolean.parseBoolean(values.get("autoUpdate")), values.get("lastChangesetId")))
                .reviewPermaId(values.get("reviewPermaId")).build();
    }

    /**
     * Every field is stored as a string; a null last changeset id goes in as a null value in the
     * map.
     */
    private static Map<String, String> toMap(TrackedBranch trackedBranch) {
        Map<String, String> values = new HashMap<>();
        values.put("reviewPermaId", trackedBranch.getReviewPermaId());
        values.put("repositoryName", trackedBranch.getRepositoryName());
        values.put("reviewedBranch", trackedBranch.getReviewedBranch());
        values.put("baseBranch", trackedBranch.getBaseBranch());
        values.put("autoUpdate", String.valueOf(trackedBranch.isAutoUpdate()));
        values.put("lastChangesetId", trackedBranch.getLastChangesetId());
        return values;
    }
}
