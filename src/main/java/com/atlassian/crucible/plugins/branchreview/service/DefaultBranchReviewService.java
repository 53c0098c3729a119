/*
 * Links reviews to repository branches as tracked branches: each public method validates its
 * arguments, checks read or edit permission through the permission manager, and then reads or
 * stores tracked branches through the tracked branches manager. Adding or refreshing a branch goes
 * through updateTrackedBranchRevisions. A first transaction pre-checks the review. The repository
 * engine's revision cache then resolves the branches and computes path revision ranges. A second
 * transaction, holding the review lock, checks again, adds the revisions and moves the stored last
 * changeset id. Auto-update does not refresh directly; it publishes an UpdateTrackedBranchEvent
 * for each matching branch that has auto-update on.
 */
package com.atlassian.crucible.plugins.branchreview.service;

import com.atlassian.crucible.plugins.branchreview.api.BranchReviewService;
import com.atlassian.crucible.plugins.branchreview.api.Commit;
import com.atlassian.crucible.plugins.branchreview.api.DuplicateException;
import com.atlassian.crucible.plugins.branchreview.api.RefreshTrackedBranchResult;
import com.atlassian.crucible.plugins.branchreview.api.TrackedBranch;
import com.atlassian.crucible.plugins.branchreview.api.TrackedBranchBuilder;
import com.atlassian.crucible.plugins.branchreview.service.revisionfixer.ScmFileRevisionFixerFactory;
import com.atlassian.crucible.plugins.branchreview.trackedbranch.api.TrackedBranchesManager;
import com.atlassian.crucible.plugins.branchreview.trackedbranch.api.TrackedBranchesSearchCriteria;
import com.atlassian.crucible.spi.TxCallback;
import com.atlassian.crucible.spi.services.NotFoundException;
import com.atlassian.crucible.spi.services.ReviewContentTooLargeException;
import com.atlassian.event.api.EventPublisher;
import com.atlassian.fecru.review.ReviewLockManager;
import com.atlassian.fisheye.spi.TxTemplate;
import com.atlassian.fisheye.spi.admin.services.RepositoryStateException;
import com.atlassian.fisheye.spi.data.ChangesetDataFE;
import com.atlassian.fisheye.spi.services.RevisionDataService;
import com.atlassian.fugue.Option;
import com.atlassian.plugin.spring.scanner.annotation.export.ExportAsService;
import com.atlassian.plugin.spring.scanner.annotation.imports.ComponentImport;
import com.evbevex.crucible.model.Review;
import com.evbevex.crucible.model.managers.ReviewManager;
import com.evbevex.fisheye.ScmType;
import com.evbevex.fisheye.cache.RevisionCache;
import com.evbevex.fisheye.config.RepositoryManager;
import com.evbevex.fisheye.rep.Branch;
import com.evbevex.fisheye.rep.ChangeSet;
import com.evbevex.fisheye.rep.RepositoryEngine;
import com.evbevex.fisheye.rep.RepositoryHandle;
import com.evbevex.fisheye.util.Timer;
import com.evbevex.fisheye.web.util.RepositoryUtil;
import com.google.common.base.Function;
import com.google.common.base.Preconditions;
import com.google.common.base.Predicate;
import com.google.common.base.Strings;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.Iterables;

import java.util.Collection;
import java.util.Collections;
import java.util.Set;
import java.util.concurrent.Callable;

import javax.annotation.Nullable;
import javax.inject.Inject;
import javax.inject.Named;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.transaction.TransactionStatus;

/**
 * All fields are final collaborators set by the constructor, so any per-call state lives in locals
 * and in the anonymous callbacks that each method creates.
 */
@ExportAsService
@Named
public class DefaultBranchReviewService implements BranchReviewService {
    private static final Logger log = LoggerFactory.getLogger(DefaultBranchReviewService.class);

    private final ReviewManager reviewManager;
    private final RepositoryManager repositoryManager;
    private final RevisionDataService revisionDataService;

    private final BranchReviewCreationHelper reviewCreationHelper;
    private final TxTemplate txTemplate;
    private final TrackedBranchesManager trackedBranchesManager;
    private final EventPublisher eventPublisher;
    private final BranchReviewPermissionManager permissionManager;
    private final ReviewLockManager reviewLockManager;


    @Inject
    public DefaultBranchReviewService(@ComponentImport ReviewManager reviewManager,
                                      @ComponentImport RepositoryManager repositoryManager,
                                      @ComponentImport TxTemplate transactionTemplate,
                                      @ComponentImport EventPublisher eventPublisher,
                                      @ComponentImport ReviewLockManager reviewLockManager,
                                      BranchReviewCreationHelper reviewCreationHelper,
                                      TrackedBranchesManager trackedBranchesManager,
                                      BranchReviewPermissionManager permissionManager,
                                      @ComponentImport RevisionDataService revisionDataService) {
        this.reviewManager = reviewManager;
        this.repositoryManager = repositoryManager;
        this.reviewCreationHelper = reviewCreationHelper;
        this.txTemplate = transactionTemplate;
        this.trackedBranchesManager = trackedBranchesManager;
        this.permissionManager = permissionManager;
        this.eventPublisher = eventPublisher;
        this.reviewLockManager = reviewLockManager;
        this.revisionDataService = revisionDataService;
    }

    /**
     * The argument check and the read-permission check run inside the transaction callback, so
     * their exceptions come out of txTemplate.execute rather than before it.
     */
    @Override
    public Iterable<TrackedBranch> listTrackedBranches(final String reviewPermaId) {
        return txTemplate.execute(new TxCallback<Iterable<TrackedBranch>>() {
            @Override
            public Iterable<TrackedBranch> doInTransaction(TransactionStatus transactionStatus) throws Exception {
                checkReviewPermaIdNotEmpty(reviewPermaId);
                permissionManager.checkUserCanReadReview(reviewPermaId);
                return trackedBranchesManager.list(TrackedBranchesSearchCriteria.withReview(reviewPermaId));
            }
        });
    }

    /**
     * Validation and permission checks run before any transaction is opened. An empty review id,
     * repository, reviewed branch or base branch fails with IllegalArgumentException, and no
     * repository work is done.
     */
    @Override
    public TrackedBranch addTrackedBranch(final TrackedBranch trackedBranch) throws RepositoryStateException {
        checkTrackedBranchNotNull(trackedBranch);
        checkReviewPermaIdNotEmpty(trackedBranch.getReviewPermaId());
        checkRepositoryNameNotEmpty(trackedBranch.getRepositoryName());
        checkReviewedBranchNotEmpty(trackedBranch.getReviewedBranch());
        checkBaseBranchNotEmpty(trackedBranch.getBaseBranch());
        permissionManager.checkUserCanEditReview(trackedBranch.getReviewPermaId());
        permissionManager.checkUserCanReadRepository(trackedBranch.getRepositoryName());

        TrackedBranchBuilder newTrackedBranch = TrackedBranch.builder(trackedBranch);
        // Clearing the id makes checkTrackedBranchDoesntExist treat the branch as new, so a second
        // tracked branch from the same repository in this review is rejected with
        // DuplicateException.
        RefreshTrackedBranchResult refreshResult = updateTrackedBranchRevisions(newTrackedBranch.id(null).build());

        return refreshResult.getTrackedBranch();
    }

    /**
     * Returns null in three cases: the branch is null or has no repository name, the repository
     * manager has no such repository, or the repository has no config. Otherwise it returns the
     * configured repository type.
     */
    @Nullable
    private ScmType getScmType(TrackedBranch trackedBranch) {
        if (trackedBranch == null || trackedBranch.getRepositoryName() == null)
            return null;
        RepositoryHandle repository = repositoryManager.getRepository(trackedBranch.getRepositoryName());
        if (repository != null && repository.getCfg() != null) {
            return repository.getCfg().getRepositoryType();
        }
        return null;
    }

    /**
     * Looks at every tracked branch of the review, whatever the review's state, but only needs
     * read permission on the review; triggerAutoUpdate still checks edit permission for each
     * branch it triggers.
     */
    @Override
    public void triggerAutoUpdateForReview(final String permaId) {
        txTemplate.execute(new TxCallback<Void>() {
            @Override
            public Void doInTransaction(TransactionStatus transactionStatus) throws Exception {
                checkReviewPermaIdNotEmpty(permaId);
                permissionManager.checkUserCanReadReview(permaId);
                triggerAutoUpdate(TrackedBranchesSearchCriteria.withReview(permaId));
                return null;
            }
        });
    }

    /**
     * An empty set returns before the repository permission check, so it does nothing even for a
     * user without read access. Otherwise only branches with those names in that repository, and
     * in reviews whose state is in REVIEW_ACTIVE_STATES, are matched.
     */
    @Override
    public void triggerAutoUpdateForBranches(final String repositoryName, final Set<String> changedBranches) {
        txTemplate.execute(new TxCallback<Void>() {
            @Override
            public Void doInTransaction(TransactionStatus transactionStatus) throws Exception {
                checkRepositoryNameNotEmpty(repositoryName);
                checkChangedBranchesNotNull(changedBranches);
                if (changedBranches.isEmpty()) {
                    return null;
                }
                permissionManager.checkUserCanReadRepository(repositoryName);
                TrackedBranchesSearchCriteria criteria = TrackedBranchesSearchCriteria.builder()
                        .trackedBranchNames(repositoryName, changedBranches)
                        .reviewStates(REVIEW_ACTIVE_STATES)
                        .build();
                triggerAutoUpdate(criteria);
                return null;
            }
        });
    }


    /**
     * Runs inside the caller's transaction. Each branch has its own try block, so a failed
     * edit-permission check or publish is logged and the loop goes on to the next branch. Branches
     * with auto-update off are skipped silently.
     */
    private void triggerAutoUpdate(final TrackedBranchesSearchCriteria matchingCriteria) {
        Iterable<TrackedBranch> activeTrackedBranches = trackedBranchesManager.list(matchingCriteria);
        for (TrackedBranch activeTrackedBranch : activeTrackedBranches) {
            try {
                if (activeTrackedBranch.isAutoUpdate()) {
                    permissionManager.checkUserCanEditReview(activeTrackedBranch.getReviewPermaId());
                    triggerUpdateTrackedBranch(activeTrackedBranch.getReviewPermaId(), activeTrackedBranch.getId());
                }
            } catch (Exception e) {
                log.error("triggerRefresh processing error for " + activeTrackedBranch, e);
            }
        }
    }

    /**
     * Only publishes the event; the refresh happens wherever UpdateTrackedBranchEvent is handled.
     * Both triggerAutoUpdate and setAutoUpdate come through here, so a subclass can change how an
     * update is requested.
     */
    protected void triggerUpdateTrackedBranch(String reviewPermaId, String trackedBranchId) {
        eventPublisher.publish(new UpdateTrackedBranchEvent(reviewPermaId, trackedBranchId));
    }

    /**
     * The returned branch is read again after the flag change, so it reflects the stored value.
     * Switching auto-update on also requests an update at once; switching it off publishes
     * nothing.
     */
    @Override
    public Option<TrackedBranch> setAutoUpdate(final String reviewPermaId, final String trackedBranchId, final boolean autoUpdate) {
        return txTemplate.execute(new TxCallback<Option<TrackedBranch>>() {
            @Override
            public Option<TrackedBranch> doInTransaction(TransactionStatus transactionStatus) throws Exception {
                checkReviewPermaIdNotEmpty(reviewPermaId);
                checkTrackedBranchIdNotEmpty(trackedBranchId);
                permissionManager.checkUserCanEditReview(reviewPermaId);
                // A false result from the manager ends the call with none, and no event is
                // published even when autoUpdate is true.
                if (!trackedBranchesManager.setAutoUpdate(reviewPermaId, trackedBranchId, autoUpdate)) {
                    return Option.none();
                }
                if (autoUpdate) {
                    triggerUpdateTrackedBranch(reviewPermaId, trackedBranchId);
                }

                return trackedBranchesManager.getTrackedBranch(reviewPermaId, trackedBranchId);
            }
        });
    }


    /**
     * Not wrapped in a transaction here, because updateTrackedBranchRevisions opens its own.
     * Repository read permission can only be checked after the stored branch is found, since the
     * repository name comes from it; a missing branch returns none after only the edit check.
     */
    @Override
    public Option<RefreshTrackedBranchResult> updateTrackedBranch(String reviewPermaId, String trackedBranchId) throws RepositoryStateException {
        checkReviewPermaIdNotEmpty(reviewPermaId);
        checkTrackedBranchIdNotEmpty(trackedBranchId);
        permissionManager.checkUserCanEditReview(reviewPermaId);
        Option<TrackedBranch> trackedBranchOpt = trackedBranchesManager.getTrackedBranch(reviewPermaId, trackedBranchId);

        if (trackedBranchOpt.isEmpty()) {
            log.debug("There is no tracked branch for review {} and tracked branch {}", reviewPermaId, trackedBranchId);
            return Option.none();
        }
        TrackedBranch trackedBranch = trackedBranchOpt.get();
        permissionManager.checkUserCanReadRepository(trackedBranch.getRepositoryName());
        RefreshTrackedBranchResult result = updateTrackedBranchRevisions(trackedBranch);
        log.debug("Tracked branch {} updated with revisions added {}", result.getTrackedBranch(), result.getRevisionsAdded());
        return Option.option(result);
    }


    /**
     * Resolves the branch head from the revision cache and then asks the finder for that head's
     * change sets, excluding the listed branches. The finder is given limit + 1, so for limit 20
     * it may return 21 commits; nothing here trims the result to limit.
     */
    @Override
    public Iterable<Commit> listBranchCommits(final String repositoryName, final String branchName, final Iterable<String> excludedBranchNames, final int limit) throws RepositoryStateException {
        checkRepositoryNameNotEmpty(repositoryName);
        Preconditions.checkArgument(!Strings.isNullOrEmpty(branchName), "Branch cannot be null");
        permissionManager.checkUserCanReadRepository(repositoryName);

        final RepositoryHandle repo = getRequiredRepository(repositoryName);
        return repo.withEngine(new Function<RepositoryEngine, Iterable<Commit>>() {
            @Override
            public Iterable<Commit> apply(RepositoryEngine engine) {
                final RevisionCache<? extends ChangeSet> cache = engine.getRevisionCache();
                Branch branch = getRequiredBranch(cache, branchName);
                String branchCsId = getLatestChangeSetId(branch);
                // A null exclusion list means no exclusions. Iterables.transform is lazy, so an
                // unknown excluded branch name raises NotFoundException only when the finder
                // iterates it, not here.
                Iterable<Branch> excludedBranches = excludedBranchNames == null ?
                        Collections.<Branch>emptyList() :
                        Iterables.transform(excludedBranchNames, new Function<String, Branch>() {
                            @Override
                            public Branch apply(String branchName) {
                                return getRequiredBranch(cache, branchName);
                            }
                        });

                BranchRevisionsFinder branchRevisionsFinder = new BranchRevisionsFinder(cache,
                        new ScmFileRevisionFixerFactory().createFixer(repositoryManager, cache, repo.getCfg().getScmConfig()));
                Iterable<ChangeSet> changeSets = branchRevisionsFinder.getBranchChangeSets(branchCsId, excludedBranches, limit + 1);

                // The lazy transform is copied into an immutable list before apply returns, so
                // every change set is read inside withEngine rather than later, when the caller
                // iterates.
                return ImmutableList.copyOf(Iterables.transform(changeSets, new Function<ChangeSet, Commit>() {
                    @Override
                    public Commit apply(ChangeSet changeSet) {
                        return new Commit(changeSet.getId(), changeSet.getDisplayId(), changeSet.getAuthor(), changeSet.getComment(), changeSet.getDate());
                    }
                }));
            }
        });

    }

    /**
     * Needs only read permission on the review, and the answer comes from the tracked branches
     * manager alone; the repository is not consulted.
     */
    @Override
    public boolean exists(final String reviewPermaId, final String repositoryName, final String reviewedBranch) {
        return txTemplate.execute(new TxCallback<Boolean>() {
            @Override
            public Boolean doInTransaction(TransactionStatus transactionStatus) throws Exception {
                checkReviewPermaIdNotEmpty(reviewPermaId);
                checkRepositoryNameNotEmpty(repositoryName);
                checkReviewedBranchNotEmpty(reviewedBranch);

                permissionManager.checkUserCanReadReview(reviewPermaId);

                return trackedBranchesManager.existsTrackedBranch(reviewPermaId, repositoryName, reviewedBranch);
            }
        });
    }

    /**
     * Can return null when the repository's revision cache has no default branch and the Git
     * fallback to master does not apply.
     */
    @Override
    @Nullable
    public String suggestBaseBranch(String repositoryName) throws RepositoryStateException {
        checkRepositoryNameNotEmpty(repositoryName);
        permissionManager.checkUserCanReadRepository(repositoryName);
        return getDefaultBranchForRepository(repositoryName);
    }


    /**
     * An unknown repository throws NotFoundException instead of returning null. Both
     * suggestBaseBranch and suggestReviewedBranchForChangeset use this method.
     */
    private String getDefaultBranchForRepository(String repositoryName) throws RepositoryStateException {
        RepositoryHandle repository = repositoryManager.getRepository(repositoryName);
        if (null == repository)
            throw new NotFoundException("No such repository '" + repositoryName + "'");
        return repository.withEngine(GET_ENGINE_DEFAULT_BRANCH_FUNCTION);
    }

    /**
     * The first transaction fails fast, before the costly scan, if the review is missing or full,
     * or if a new branch would duplicate a repository. The scan then runs inside withEngine,
     * outside any transaction opened here. Its results are written by addRevisionsToReview, which
     * repeats both checks under the review lock because the review can change during the scan.
     */
    private RefreshTrackedBranchResult updateTrackedBranchRevisions(final TrackedBranch trackedBranch) throws RepositoryStateException, ReviewContentTooLargeException, DuplicateException {
        txTemplate.execute(new TxCallback<Void>() {
            @Override
            public Void doInTransaction(TransactionStatus transactionStatus) throws Exception {
                // just check that we do not exceed maximum number of commits and do not try to add second tracked branch with same repo
                Review review = getRequiredReviewByPermaId(trackedBranch.getReviewPermaId());
                review.checkRoomForMoreContentExists();
                checkTrackedBranchDoesntExist(trackedBranch);
                return null;
            }
        });

        final RepositoryHandle repo = getRequiredRepository(trackedBranch.getRepositoryName());
        return repo.withEngine(new Function<RepositoryEngine, RefreshTrackedBranchResult>() {
            @Override
            public RefreshTrackedBranchResult apply(RepositoryEngine repositoryEngine) {
                // The timer is marked after ranges are found and after revisions are added, and it
                // is ended before returning; an exception on the way skips timer.end().
                Timer timer = new Timer(this.getClass().getName(), "updateTrackedBranchRevisions(" + trackedBranch + ")");

                RevisionCache<? extends ChangeSet> cache = repositoryEngine.getRevisionCache();
                Branch reviewedBranch = getRequiredBranch(cache, trackedBranch.getReviewedBranch());
                Branch baseBranch = getRequiredBranch(cache, trackedBranch.getBaseBranch());
                log.debug("reviewdBranch=" + reviewedBranch + ", baseBranch=" + baseBranch);

                // The finder gets the branch's current head, the head stored by the previous
                // refresh and the base branch, and from these works out which path revisions to
                // import.
                String reviewedBranchCsId = getLatestChangeSetId(reviewedBranch);
                String oldHeadCsId = trackedBranch.getLastChangesetId();

                // do the actual import of files into the review
                timer.mark("start finding revision ranges");
                BranchRevisionsFinder branchRevisionsFinder = new BranchRevisionsFinder(cache,
                        new ScmFileRevisionFixerFactory().createFixer(repositoryManager, cache, repo.getCfg().getScmConfig()));
                PathRevisionRanges pathRevisionRanges = branchRevisionsFinder.findPathRevisionRanges(reviewedBranchCsId, oldHeadCsId, baseBranch);

                timer.mark("paths revisions were found");
                RefreshTrackedBranchResult result = addRevisionsToReview(timer, reviewedBranchCsId, pathRevisionRanges, trackedBranch);

                timer.end();
                return result;
            }
        });
    }


    /**
     * Branches from getRequiredBranch had a non-null latest id when they were checked; this reads
     * the id again and throws IllegalStateException, not NotFoundException, if it is now null.
     */
    private String getLatestChangeSetId(Branch branch) {
        String latestChangeSetId = branch.getLatestChangeSetId();
        Preconditions.checkState(latestChangeSetId != null, "Branch '%s' doesn't have last changeset set. Branch was deleted?", branch);
        return latestChangeSetId;
    }

    /**
     * Runs in a fresh transaction and loads the review again instead of reusing the one from the
     * pre-check. The lock is taken on that reloaded review, and all content changes happen while
     * it is held.
     */
    private RefreshTrackedBranchResult addRevisionsToReview(final Timer timer, final String reviewedBranchCsId, final PathRevisionRanges pathRevisionRanges, final TrackedBranch trackedBranch) {
        return txTemplate.execute(new TxCallback<RefreshTrackedBranchResult>() {
            @Override
            public RefreshTrackedBranchResult doInTransaction(TransactionStatus transactionStatus) throws Exception {
                final Review review = getRequiredReviewByPermaId(trackedBranch.getReviewPermaId());
                return reviewLockManager.withReviewLock(review, new Callable<RefreshTrackedBranchResult>() {
                    @Override
                    public RefreshTrackedBranchResult call() throws Exception {
                        // Exclusively lock on review so only one process can add files into the review at a time
                        // This lock ensures we do not have duplicate files were added.

                        review.checkRoomForMoreContentExists();
                        // Two concurrent adds of the same repository to one review can both pass
                        // the first pre-check; under the lock, only the first to get it adds
                        // revisions, and the other fails here with DuplicateException.
                        checkTrackedBranchDoesntExist(trackedBranch);

                        // The helper's count is returned as revisionsAdded in the result.
                        int revisionsAdded = reviewCreationHelper.addRevisionsToReview(review, trackedBranch.getRepositoryName(), pathRevisionRanges);
                        timer.mark("paths revisions were added to review");
                        // The stored last changeset id moves to the head that was scanned, in the
                        // same transaction as the added revisions. The next refresh passes it to
                        // the finder as the old head. The stored branch is read again, so an
                        // auto-update switch made during the scan is kept.
                        TrackedBranch updatedTrackedBranch = trackedBranchesManager.setTrackedBranch(
                                TrackedBranch.builder(trackedBranchesManager.getTrackedBranch(trackedBranch.getReviewPermaId(), trackedBranch.getId())
                                        .getOrElse(trackedBranch)).lastChangesetId(reviewedBranchCsId).build()
                        );
                        return new RefreshTrackedBranchResult(updatedTrackedBranch, revisionsAdded);
                    }
                });
            }
        });
    }

    /**
     * Only new branches, those with a null id, are checked, so refreshes of stored branches pass.
     * Matching is by repository name alone: if a review tracks main from repository X, adding
     * feature/a from X fails even though the branch names differ.
     */
    private void checkTrackedBranchDoesntExist(TrackedBranch newTrackedBranch) {
        if (newTrackedBranch.getId() == null) {
            Iterable<TrackedBranch> reviewTrackedBranches = trackedBranchesManager.list(TrackedBranchesSearchCriteria.withReview(newTrackedBranch.getReviewPermaId()));
            for (TrackedBranch reviewTrackedBranch : reviewTrackedBranches) {
                if (newTrackedBranch.getRepositoryName().equals(reviewTrackedBranch.getRepositoryName())) {
                    throw new DuplicateException(String.format("Tracked branch from repository '%s' already exists in review '%s'", newTrackedBranch.getRepositoryName(), newTrackedBranch.getReviewPermaId()));
                }
            }
        }
    }

    /**
     * Turns a null from the review manager into NotFoundException, so callers never see a null
     * review.
     */
    private Review getRequiredReviewByPermaId(String reviewPermaId) throws NotFoundException {
        Review review = reviewManager.getReviewByPermaId(reviewPermaId);
        if (review == null) {
            throw new NotFoundException(String.format("Review '%s' was not found", reviewPermaId));
        }
        return review;
    }

    /**
     * Same pattern for repositories: a null from the repository manager becomes NotFoundException
     * naming the repository.
     */
    private RepositoryHandle getRequiredRepository(String repositoryName) throws NotFoundException {
        RepositoryHandle repository = repositoryManager.getRepository(repositoryName);
        if (repository == null) {
            throw new NotFoundException(String.format("Repository '%s' was not found", repositoryName));
        }
        return repository;
    }

    /**
     * A branch that exists in the cache but has no latest changeset id is reported as not found
     * too. The message formats the repository with RepositoryUtil.
     */
    private Branch getRequiredBranch(RevisionCache<? extends ChangeSet> cache, String branchName) throws NotFoundException {
        Branch branch = cache.getBranch(branchName);
        if (branch == null || branch.getLatestChangeSetId() == null) {
            throw new NotFoundException(String.format("Branch '%s' not found in repository '%s'", branchName, RepositoryUtil.formatRepository(cache.getRepositoryName(), repositoryManager)));
        }
        return branch;
    }

    /**
     * Each of these checks throws IllegalArgumentException through Preconditions; the not-empty
     * checks reject both null and the empty string.
     */
    private void checkBaseBranchNotEmpty(String baseBranch) {
        Preconditions.checkArgument(!Strings.isNullOrEmpty(baseBranch), "Base branch cannot be null");
    }

    private void checkReviewedBranchNotEmpty(String reviewedBranch) {
        Preconditions.checkArgument(!Strings.isNullOrEmpty(reviewedBranch), "Reviewed branch cannot be null");
    }

    private void checkRepositoryNameNotEmpty(String repositoryName) {
        Preconditions.checkArgument(!Strings.isNullOrEmpty(repositoryName), "Repository cannot be null");
    }

    private void checkChangedBranchesNotNull(Collection<String> changedBranches) {
        Preconditions.checkArgument(changedBranches != null, "Changed branches cannot be null");
    }

    private void checkTrackedBranchNotNull(TrackedBranch trackedBranch) {
        Preconditions.checkArgument(trackedBranch != null, "Tracked branch cannot be null");
    }

    private void checkReviewPermaIdNotEmpty(String reviewPermaId) {
        Preconditions.checkArgument(!Strings.isNullOrEmpty(reviewPermaId), "Review perma id cannot be empty");
    }

    private void checkTrackedBranchIdNotEmpty(String trackedBranchId) {
        Preconditions.checkArgument(!Strings.isNullOrEmpty(trackedBranchId), "Tracked branch id cannot be empty");
    }

    /**
     * Unlike the other public methods, the arguments are not validated here. With one branch, that
     * branch is returned; with none, the result is null. The default branch is looked up using the
     * changeset's own repository name, not the repositoryName argument.
     */
    @Override
    public String suggestReviewedBranchForChangeset(String repositoryName, String changesetId) {
        permissionManager.checkUserCanReadRepository(repositoryName);

        ChangesetDataFE changeset = revisionDataService.getChangeset(repositoryName, changesetId);
        Set<String> branches = changeset.getBranches();
        // With several branches, the first one in the set's iteration order that differs from the
        // default is returned; for example, with {master, feature} and default master, the result
        // is feature. The set holds distinct names, so at most one can equal the default and
        // Iterables.find always finds a match. If the default is null, the first branch is
        // returned.
        if (branches.size() > 1) {
            try {
                final String defaultBranchName = getDefaultBranchForRepository(changeset.getRepositoryName());
                return Iterables.find(branches, new Predicate<Object>() {
                    @Override
                    public boolean apply(Object input) {
                        return !input.equals(defaultBranchName);
                    }
                });
            } catch (RepositoryStateException e) {
                log.error(String.format("cannot fetch default branch name for repository %s", RepositoryUtil.formatRepository(repositoryName, repositoryManager)), e);
                return null;
            }
        } else if(branches.size() == 1) {
            return branches.iterator().next();
        }

        return null;
    }

    /**
     * A shared static function applied inside withEngine. It returns the revision cache's default
     * branch and can still return null, for example for a Git repository with no known default and
     * no master, or for another SCM with no default.
     */
    private static final Function<RepositoryEngine, String> GET_ENGINE_DEFAULT_BRANCH_FUNCTION = new Function<RepositoryEngine, String>() {
        private static final String DEFAULT_BRANCH_FOR_GIT = "master";

        @Override
        public String apply(RepositoryEngine engine) {
            return correctDefaultBranchNameForGit(engine, engine.getRevisionCache().getDefaultBranch());
        }

        private String correctDefaultBranchNameForGit(RepositoryEngine engine, String defaultBranch) {
            // Git repositories without a known default branch fall back to master when it exists
            if (defaultBranch == null && engine.getCfg().getRepositoryType() == ScmType.GIT && hasBranch(engine, DEFAULT_BRANCH_FOR_GIT)) {
                return DEFAULT_BRANCH_FOR_GIT;
            }
            return defaultBranch;
        }

        // Only checks that the cache knows the branch. Unlike getRequiredBranch, it does not
        // require a latest changeset id, so master counts even when it has none.
        private Boolean hasBranch(RepositoryEngine engine, String branchName) {
            return engine.getRevisionCache().getBranch(branchName) != null;
        }
    };
}
