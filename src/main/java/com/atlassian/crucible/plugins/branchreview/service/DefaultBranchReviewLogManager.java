/*
 * Writes branch-review activity into a Crucible review's activity log, and for new revisions also
 * publishes an event and sends notifications. Each public method wraps its work in a callback run
 * by the injected TxTemplate, so every log write happens inside a transaction. Added and updated
 * tracked branches become external-action log items. Their action text comes from an i18n key, and
 * their detail from getTrackedBranchDescription. Adding revisions logs new file items and new
 * revisions of existing items separately, publishes one revision-data-changed event, then notifies
 * users once per file item.
 */
package com.atlassian.crucible.plugins.branchreview.service;

import com.atlassian.crucible.event.ReviewItemRevisionDataChangedEventImpl;
import com.atlassian.crucible.plugins.branchreview.api.TrackedBranch;
import com.atlassian.crucible.spi.TxCallback;
import com.atlassian.crucible.spi.impl.SPIUtils;
import com.atlassian.event.api.EventPublisher;
import com.atlassian.fecru.user.FecruUser;
import com.atlassian.fisheye.spi.TxTemplate;
import com.atlassian.plugin.spring.scanner.annotation.imports.ComponentImport;
import com.atlassian.sal.api.message.I18nResolver;
import com.evbevex.crucible.model.FRXRevision;
import com.evbevex.crucible.model.FileRevisionExtraInfo;
import com.evbevex.crucible.model.LogItem;
import com.evbevex.crucible.model.Review;
import com.evbevex.crucible.model.managers.LogItemBuilder;
import com.evbevex.crucible.model.managers.LogItemManager;
import com.evbevex.crucible.model.managers.LogManager;
import com.evbevex.crucible.model.managers.ReviewMutableProperties;
import com.evbevex.crucible.notification.NotificationManager;
import com.evbevex.fisheye.web.util.RepositoryUtil;
import com.google.common.base.Function;
import com.google.common.base.Predicates;
import com.google.common.collect.ImmutableSet;
import com.google.common.collect.Iterables;
import com.google.common.collect.Lists;
import com.google.common.collect.Multimap;
import com.google.common.collect.Multimaps;

import java.io.Serializable;
import java.util.Collection;
import java.util.Map;
import java.util.Set;

import javax.inject.Inject;
import javax.inject.Named;

import org.springframework.transaction.TransactionStatus;

@Named
public class DefaultBranchReviewLogManager implements BranchReviewLogManager {

    /**
     * These constants are i18n keys, not display text: each is resolved through the I18nResolver
     * when a log item is built.
     */
    public static final String BRANCH_ACTION_ADDED = "log.action.added";
    public static final String BRANCH_ACTION_UPDATED = "log.action.updated";
    public static final String BRANCH_DESCRIPTION = "log.description";

    private final EventPublisher eventPublisher;
    private final LogItemManager logItemManager;
    private final NotificationManager notificationManager;
    private final SPIUtils spiUtils;
    private final I18nResolver i18n;
    private final TxTemplate txTemplate;


    @Inject
    public DefaultBranchReviewLogManager(@ComponentImport EventPublisher eventPublisher,
                                         @ComponentImport LogItemManager logItemManager,
                                         @ComponentImport NotificationManager notificationManager,
                                         @ComponentImport SPIUtils spiUtils,
                                         @ComponentImport I18nResolver i18n,
                                         @ComponentImport TxTemplate txTemplate)
    {
        this.eventPublisher = eventPublisher;
        this.logItemManager = logItemManager;
        this.notificationManager = notificationManager;
        this.spiUtils = spiUtils;
        this.i18n = i18n;
        this.txTemplate = txTemplate;
    }

    @Override
    public void logTrackedBranchWasAdded(final Review review, final FecruUser currentUser, final TrackedBranch trackedBranch)
    {
        // The callback's Void result is discarded; returning null only satisfies TxCallback's
        // signature.
        txTemplate.execute(new TxCallback<Void>()
        {
            @Override
            public Void doInTransaction(TransactionStatus transactionStatus) throws Exception
            {
                // The action label is the resolved "added" key, and the last argument carries the
                // formatted branch details; the log item is built and stored in the same
                // transaction.
                LogItem branchAddedAction = LogItemBuilder.buildExternalAction(review, currentUser,
                        i18n.getText(BRANCH_ACTION_ADDED), null, getTrackedBranchDescription(trackedBranch));
                logItemManager.addLogItem(branchAddedAction);
                return null;
            }
        });
    }

    @Override
    public void logTrackedBranchWasUpdated(final Review review, final FecruUser currentUser, final TrackedBranch trackedBranch)
    {
        txTemplate.execute(new TxCallback<Void>()
        {
            @Override
            public Void doInTransaction(TransactionStatus transactionStatus) throws Exception
            {
                // Same as the added case except for the action key, so both log entries share one
                // description format.
                LogItem branchUpdatedAction = LogItemBuilder.buildExternalAction(review, currentUser,
                        i18n.getText(BRANCH_ACTION_UPDATED), null, getTrackedBranchDescription(trackedBranch));
                logItemManager.addLogItem(branchUpdatedAction);
                return null;
            }
        });
    }

    protected String getTrackedBranchDescription(TrackedBranch trackedBranch)
    {
        // Four positional arguments fill the message: the repository display name (not the raw
        // name), base branch, reviewed branch, and the auto-update flag as 1 or 0 instead of a
        // boolean.
        return i18n.getText(BRANCH_DESCRIPTION, new Serializable[]{RepositoryUtil.getRepositoryDisplayName(trackedBranch.getRepositoryName()), trackedBranch.getBaseBranch(), trackedBranch.getReviewedBranch(), trackedBranch.isAutoUpdate() ? 1 : 0});
    }

    @Override
    public void logRevisionsWereAdded(final Review review, final FecruUser currentUser, final Iterable<FileRevisionExtraInfo> newFrxs, final Iterable<FRXRevision> newFrxRevisions)
    {
        txTemplate.execute(new TxCallback<Void>()
        {
            @Override
            public Void doInTransaction(TransactionStatus transactionStatus) throws Exception
            {
                // The ids are copied into an ImmutableSet, so the filter below checks a fixed set
                // instead of re-running the lazy transform on every test.
                final Set<Integer> newFrxIds = ImmutableSet.copyOf(Iterables.transform(newFrxs, FRX_TO_FRXID));
                // This keeps only revisions whose file item existed before this call. For example,
                // with new file item ids {5} and revisions on items 5, 5 and 7, only the revision
                // on item 7 passes. The filter is lazy and is evaluated at the loop below.
                final Iterable<FRXRevision> newFrxRevisionInExistingFrxs = Iterables.filter(newFrxRevisions, Predicates.compose(Predicates.not(Predicates.in(newFrxIds)), FRXREVISION_TO_FRXID));

                // A new file item gets one "file added" entry; its own revisions are not logged
                // again as separate revision entries.
                for (FileRevisionExtraInfo newFrx : newFrxs)
                {
                    LogManager.logReviewFrxAdded(review, currentUser, newFrx);
                }
                for (FRXRevision newFrxRevision : newFrxRevisionInExistingFrxs)
                {
                    // Log new version added to an existing file
                    LogManager.logReviewRevisionAdded(review, currentUser, newFrxRevision);
                }

                // send an event saying the review has been updated
                ReviewItemRevisionDataChangedEventImpl event = new ReviewItemRevisionDataChangedEventImpl(
                        review.getPermId(), spiUtils.createUserData(currentUser), spiUtils);
                // Unlike the log entries, the event lists every new revision, including those that
                // belong to newly added file items.
                event.addAddedRevisions(Lists.newArrayList(newFrxRevisions));
                    
                eventPublisher.publish(event);

                // Now send a notification to users to say last version of file changed
                Multimap<Integer,FRXRevision> revisionsByFrxId = Multimaps.index(newFrxRevisions, FRXREVISION_TO_FRXID);
                for (Map.Entry<Integer, Collection<FRXRevision>> revisionsEntry : revisionsByFrxId.asMap().entrySet())
                {
                    Collection<FRXRevision> frxRevisions = revisionsEntry.getValue();
                    // With revisions r1 and r2 on item 5 and r3 on item 7, users are notified only
                    // for r2 and r3.
                    FRXRevision lastFrxRevision = Iterables.getLast(frxRevisions);

                    // Notification for the last revision
                    notificationManager.noteFRXRevisionAdded(review, lastFrxRevision, currentUser);
                }
                return null;
            }
        });
    }

    @Override
    public void logReviewPropertyWasChanged(final ReviewMutableProperties property, final Review review, final FecruUser currentUser, final String oldValue, final String newValue)
    {
        txTemplate.execute(new TxCallback<Void>()
        {
            @Override
            public Void doInTransaction(TransactionStatus transactionStatus) throws Exception
            {
                // The work is handed to the static LogManager helper, which runs inside this
                // transaction so the log change is committed with it.
                LogManager.logReviewPropertyChanged(property, review, currentUser, oldValue, newValue);
                return null;
            }
        });
    }

    /**
     * Maps a file item to its id and is used to build the set of new file item ids.
     */
    private static final Function<FileRevisionExtraInfo,Integer> FRX_TO_FRXID = new Function<FileRevisionExtraInfo, Integer>()
    {

        @Override
        public Integer apply(FileRevisionExtraInfo frx)
        {
            return frx.getId();
        }
    };

    /**
     * Maps a revision to the id of the file item that owns it, via getFrx; it serves both the
     * filter and the grouping.
     */
    private static final Function<FRXRevision,Integer> FRXREVISION_TO_FRXID = new Function<FRXRevision, Integer>()
    {
        @Override
        public Integer apply(FRXRevision frxRevision)
        {
            return frxRevision.getFrx().getId();
        }
    };

}
