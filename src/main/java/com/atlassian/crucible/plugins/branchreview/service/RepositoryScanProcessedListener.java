/*
 * Reacts to repository scan events by asking the branch review service to auto-update reviews on
 * branches whose change type is MODIFIED. The handler filters the event's branch changes with one
 * static predicate and maps the remaining changes to branch names with one static function. It
 * calls the service only when at least one name remains, and does so inside an impersonated
 * privileged action. Registration with the event publisher happens after construction and is
 * undone before destruction, so the handler receives events only between those two callbacks.
 */
package com.atlassian.crucible.plugins.branchreview.service;

import com.atlassian.crucible.plugins.branchreview.api.BranchReviewService;
import com.atlassian.crucible.spi.services.ImpersonationService;
import com.atlassian.crucible.spi.services.Operation;
import com.atlassian.event.api.EventListener;
import com.atlassian.event.api.EventPublisher;
import com.atlassian.fisheye.event.RepositoryScanProcessedEvent;
import com.atlassian.plugin.spring.scanner.annotation.imports.ComponentImport;
import com.evbevex.fisheye.rep.BranchChange;
import com.evbevex.fisheye.util.Timer;
import com.google.common.base.Function;
import com.google.common.base.Predicate;
import com.google.common.collect.ImmutableSet;
import com.google.common.collect.Iterables;

import java.util.Set;

import javax.annotation.PostConstruct;
import javax.annotation.PreDestroy;
import javax.inject.Inject;
import javax.inject.Named;

import org.springframework.beans.factory.DisposableBean;
import org.springframework.beans.factory.InitializingBean;

/**
 * Listens for {@link RepositoryScanProcessedEvent}s and triggers the service to update any reviews tracking the
 * modified branches.
 */
@Named
public class RepositoryScanProcessedListener implements InitializingBean, DisposableBean {

    private final EventPublisher eventPublisher;
    private final ImpersonationService impersonationService;
    private final BranchReviewService branchReviewService;

    @Inject
    public RepositoryScanProcessedListener(@ComponentImport final EventPublisher eventPublisher,
                                           @ComponentImport final ImpersonationService impersonationService,
                                           final BranchReviewService branchReviewService) {
        this.eventPublisher = eventPublisher;
        this.impersonationService = impersonationService;
        this.branchReviewService = branchReviewService;
    }

    @EventListener
    public void onRepoScanProcessedEvent(final RepositoryScanProcessedEvent event) {
        // The timer starts before filtering, so the measured span covers collecting the names and
        // the service call, and it ends at the close of the method.
        Timer timer = new Timer(getClass().getName(), "onRepoScanProcessedEvent(" + event.getRepository() + ")");

        final Iterable<BranchChange> modifiedBranches = Iterables.filter(
                event.getBranchChanges(), BRANCH_CHANGE_IS_MODIFIED);
        // Filter and transform return lazy views. Copying them into an immutable set evaluates
        // them once, removes duplicate names and gives the inner operation a fixed snapshot. For
        // example, two MODIFIED changes on "x" and a change of another type on "y" yield the set
        // {x}.
        final Set<String> modifiedBranchNames = ImmutableSet.copyOf(
                Iterables.transform(modifiedBranches, BRANCH_CHANGE_TO_NAME));

        // The mark message is built only when timing is enabled, so a disabled timer does no
        // string concatenation here.
        if (timer.enabled()) {
            timer.mark("repository " + event.getRepository() + " branches " + Iterables.toString(modifiedBranchNames));
        }

        // Skipping an empty set means a scan that modified no branch leads to no impersonation and
        // no service call.
        if (!modifiedBranchNames.isEmpty()) {
            impersonationService.doPrivilegedAction(null, new Operation<Void, RuntimeException>() {
                @Override
                public Void perform() throws RuntimeException {
                    branchReviewService.triggerAutoUpdateForBranches(event.getRepository(), modifiedBranchNames);
                    return null;
                }
            });

        }

        timer.end();
    }

    @PostConstruct
    public void afterPropertiesSet() {
        eventPublisher.register(this);
    }

    @PreDestroy
    public void destroy() {
        eventPublisher.unregister(this);
    }

    private static final Function<BranchChange, String> BRANCH_CHANGE_TO_NAME = new Function<BranchChange, String>() {
        @Override
        public String apply(final BranchChange input) {
            return input.getBranchName();
        }
    };

    private static final Predicate<BranchChange> BRANCH_CHANGE_IS_MODIFIED = new Predicate<BranchChange>() {
        @Override
        public boolean apply(final BranchChange input) {
            return input.getChangeType() == BranchChange.ChangeType.MODIFIED;
        }
    };
}
