/*
 * Guards to run before acting on a review or a repository for the effective user; each one either
 * returns normally or throws. The review checks first resolve the review by perma id, so a missing
 * review is reported as NotFoundException before any permission is tested, and the repository
 * check does the same with the repository name. The user is read from EffectiveUserProvider on
 * every call, not kept, so each check uses whoever is effective when it runs.
 */
package com.atlassian.crucible.plugins.branchreview.service;

import com.atlassian.crucible.spi.services.NotFoundException;
import com.atlassian.crucible.spi.services.NotPermittedException;
import com.atlassian.fecru.user.EffectiveUserProvider;
import com.atlassian.fecru.user.FecruUser;
import com.atlassian.plugin.spring.scanner.annotation.imports.ComponentImport;
import com.evbevex.crucible.model.Review;
import com.evbevex.crucible.model.managers.ReviewManager;
import com.evbevex.fisheye.config.RepositoryManager;
import com.evbevex.fisheye.rep.RepositoryHandle;

import javax.inject.Inject;
import javax.inject.Named;

/**
 * Checks what the effective user may do. An unknown review or repository is NotFoundException, a
 * refusal is NotPermittedException.
 */
@Named
public class BranchReviewPermissionManager {
    private final ReviewManager reviewManager;
    private final RepositoryManager repositoryManager;
    private final EffectiveUserProvider effectiveUserProvider;

    @Inject
    public BranchReviewPermissionManager(@ComponentImport ReviewManager reviewManager,
                                         @ComponentImport RepositoryManager repositoryManager,
                                         @ComponentImport EffectiveUserProvider effectiveUserProvider) {
        this.reviewManager = reviewManager;
        this.repositoryManager = repositoryManager;
        this.effectiveUserProvider = effectiveUserProvider;
    }

    public void checkUserCanReadReview(String reviewPermaId) {
        FecruUser user = effectiveUserProvider.getEffectiveUser();
        // The review itself answers canRead; a refusal message carries the user's string form and
        // the perma id.
        if (!getRequiredReview(reviewPermaId).canRead(user)) {
            throw new NotPermittedException(String.format("User '%s' cannot read review '%s'", user, reviewPermaId));
        }
    }

    public void checkUserCanEditReview(String reviewPermaId) {
        FecruUser user = effectiveUserProvider.getEffectiveUser();
        // Same lookup as the read check, asking canEdit instead of canRead.
        if (!getRequiredReview(reviewPermaId).canEdit(user)) {
            throw new NotPermittedException(String.format("User '%s' cannot edit review '%s'", user, reviewPermaId));
        }
    }

    public void checkUserCanReadRepository(String repositoryName) {
        RepositoryHandle repository = repositoryManager.getRepository(repositoryName);
        // An unknown repository name fails here, before the user is even looked up.
        if (repository == null) {
            throw new NotFoundException(String.format("Repository '%s' was not found", repositoryName));
        }
        FecruUser user = effectiveUserProvider.getEffectiveUser();
        if (!repository.canRead(user)) {
            throw new NotPermittedException(String.format("User '%s' cannot read repository '%s'", user, repositoryName));
        }
    }

    /**
     * Shared by both review checks, so a missing review gives the same NotFoundException message
     * either way.
     */
    private Review getRequiredReview(String reviewPermaId) {
        Review review = reviewManager.getReviewByPermaId(reviewPermaId);
        if (review == null) {
            throw new NotFoundException(String.format("Review '%s' was not found", reviewPermaId));
        }
        return review;
    }
}
