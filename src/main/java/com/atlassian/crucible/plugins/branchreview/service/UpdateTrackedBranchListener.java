/*
 * Handles tracked-branch refresh events by asking the branch review service to update one tracked
 * branch of one review, using the review perma id and tracked branch id carried in the event. The
 * update runs in an impersonated privileged action. An empty result is logged as a warning. Any
 * exception from the action is caught and logged as an error instead of being passed back to the
 * publisher, and the session is then closed in a finally block.
 */
package com.atlassian.crucible.plugins.branchreview.service;

import com.atlassian.crucible.plugins.branchreview.api.BranchReviewService;
import com.atlassian.crucible.plugins.branchreview.api.RefreshTrackedBranchResult;
import com.atlassian.crucible.spi.services.ImpersonationService;
import com.atlassian.crucible.spi.services.Operation;
import com.atlassian.event.api.EventListener;
import com.atlassian.event.api.EventPublisher;
import com.atlassian.fisheye.spi.admin.services.RepositoryStateException;
import com.atlassian.fugue.Option;
import com.atlassian.plugin.spring.scanner.annotation.imports.ComponentImport;
import com.evbevex.crucible.hibernate.HibernateUtil;

import javax.annotation.PostConstruct;
import javax.annotation.PreDestroy;
import javax.inject.Inject;
import javax.inject.Named;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.DisposableBean;
import org.springframework.beans.factory.InitializingBean;

/**
 * Listens for {@link UpdateTrackedBranchEvent}s and refreshes the associated tracked branch for the review.
 *
 * The Hibernate session is always closed once the event has been handled.
 */
@Named
public class UpdateTrackedBranchListener implements InitializingBean, DisposableBean {

    private static final Logger log = LoggerFactory.getLogger(UpdateTrackedBranchListener.class);

    private final EventPublisher eventPublisher;
    private final ImpersonationService impersonationService;
    private final BranchReviewService branchReviewService;

    @Inject
    public UpdateTrackedBranchListener(@ComponentImport final EventPublisher eventPublisher,
                                       @ComponentImport final ImpersonationService impersonationService,
                                       final BranchReviewService branchReviewService) {
        this.eventPublisher = eventPublisher;
        this.impersonationService = impersonationService;
        this.branchReviewService = branchReviewService;
    }

    @EventListener
    public void onUpdateTrackedBranchEvent(final UpdateTrackedBranchEvent event) {
        try {
            impersonationService.doPrivilegedAction(null, new Operation<Void, RuntimeException>() {
                @Override
                public Void perform() throws RuntimeException {
                    try {
                        // An empty Option means the service found no tracked branch matching the
                        // two ids; this is logged as a warning, not treated as a failure.
                        Option<RefreshTrackedBranchResult> result = branchReviewService.updateTrackedBranch(event.getReviewPermaId(),
                                event.getTrackedBranchId());
                        if (result.isEmpty()) {
                            log.warn("There is no tracked branch for review " + event.getReviewPermaId() + " and tracked branch " + event.getTrackedBranchId());
                        }
                    } catch (RepositoryStateException e) {
                        // The operation's perform method declares only RuntimeException, so the
                        // checked repository exception is wrapped here and then caught by the
                        // outer handler.
                        throw new RuntimeException(e);
                    }
                    return null;
                }
            });
        } catch (Exception e) {
            // Catching Exception stops failures, including the wrapped repository error, from
            // propagating out of the listener, and the original exception is kept as the logged
            // throwable.
            log.error("Error refreshing tracked branch for review " + event.getReviewPermaId() + " and tracked branch " + event.getTrackedBranchId(), e);
        } finally {
            HibernateUtil.closeSession();
        }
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
