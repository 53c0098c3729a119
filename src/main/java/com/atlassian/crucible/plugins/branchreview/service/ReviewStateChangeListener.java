/*
 * Re-triggers auto-update for a single review when its state moves from an inactive state to an
 * active one. The check and the service call both run inside an impersonated privileged action.
 * The handler registers with the event publisher after construction and unregisters before
 * destruction.
 */
package com.atlassian.crucible.plugins.branchreview.service;

import com.atlassian.crucible.event.ReviewStateChangedEvent;
import com.atlassian.crucible.plugins.branchreview.api.BranchReviewService;
import com.atlassian.crucible.spi.data.ReviewData;
import com.atlassian.crucible.spi.services.ImpersonationService;
import com.atlassian.crucible.spi.services.Operation;
import com.atlassian.event.api.EventListener;
import com.atlassian.event.api.EventPublisher;
import com.atlassian.plugin.spring.scanner.annotation.imports.ComponentImport;

import javax.annotation.PostConstruct;
import javax.annotation.PreDestroy;
import javax.inject.Inject;
import javax.inject.Named;

import org.springframework.beans.factory.DisposableBean;
import org.springframework.beans.factory.InitializingBean;

/**
 * Listens for {@link ReviewStateChangedEvent}s and triggers the service to auto-update any reviews that have changed
 * back to an active state.
 */
@Named
public class ReviewStateChangeListener implements InitializingBean, DisposableBean {

    private final EventPublisher eventPublisher;
    private final BranchReviewService branchReviewService;
    private final ImpersonationService impersonationService;

    @SuppressWarnings("unused")
    @Inject
    public ReviewStateChangeListener(@ComponentImport final EventPublisher eventPublisher,
                                     final BranchReviewService branchReviewService,
                                     @ComponentImport final ImpersonationService impersonationService) {
        this.eventPublisher = eventPublisher;
        this.branchReviewService = branchReviewService;
        this.impersonationService = impersonationService;
    }

    @EventListener
    public void onReviewStateChange(final ReviewStateChangedEvent event) {
        // The state check runs inside the privileged action, so the action is entered for every
        // state change, even when no update follows.
        impersonationService.doPrivilegedAction(null, new Operation<Void, RuntimeException>() {
            @Override
            public Void perform() throws RuntimeException {
                if (isBackToActiveState(event.getOldState(), event.getNewState())) {
                    // Passes the id held inside the event's review id, not the review id object
                    // itself.
                    branchReviewService.triggerAutoUpdateForReview(event.getReviewId().getId());
                }
                return null;
            }
        });
    }

    /**
     * The result depends only on the state pair, checked against the two sets declared on the
     * service interface. For example, an old state in the inactive set and a new state in the
     * active set gives true. Any other pairing gives false, including a move between two states
     * that are both outside the inactive set.
     */
    private boolean isBackToActiveState(final ReviewData.State oldState, final ReviewData.State newState) {
        return BranchReviewService.REVIEW_INACTIVE_STATES.contains(oldState)
                && BranchReviewService.REVIEW_ACTIVE_STATES.contains(newState);
    }

    @PostConstruct
    public void afterPropertiesSet() {
        eventPublisher.register(this);
    }

    @PreDestroy
    public void destroy() {
        eventPublisher.unregister(this);
    }
}
