/*
 * Renders the HTML page for adding content from a branch to an existing review, using a
 * server-side Soy template. A GET names the review by perma id; the servlet looks the review up,
 * works out the repository, default repository, reviewed branch, base branch and user timezone,
 * and hands them to the template as one map. The reviewed branch comes from the request if given,
 * otherwise from a branch suggested by the branch review service for a repository and changeset. A
 * project's default repository is offered only when the review tracks no branch in it and the
 * repository is available.
 */
package com.atlassian.crucible.plugins.branchreview.web;

import com.atlassian.crucible.plugins.branchreview.api.BranchReviewService;
import com.atlassian.crucible.plugins.branchreview.api.TrackedBranch;
import com.atlassian.crucible.spi.data.RepositoryData;
import com.atlassian.crucible.spi.services.RepositoryService;
import com.atlassian.fecru.user.EffectiveUserProvider;
import com.atlassian.fisheye.spi.services.ServerInfoService;
import com.atlassian.fugue.Option;
import com.atlassian.plugin.spring.scanner.annotation.imports.ComponentImport;
import com.atlassian.plugin.webresource.UrlMode;
import com.atlassian.plugin.webresource.WebResourceManager;
import com.atlassian.plugin.webresource.WebResourceUrlProvider;
import com.atlassian.soy.renderer.SoyException;
import com.atlassian.soy.renderer.SoyTemplateRenderer;
import com.evbevex.crucible.model.Review;
import com.evbevex.crucible.model.managers.ReviewManager;
import com.google.common.base.Preconditions;
import com.google.common.collect.ImmutableMap;

import java.io.IOException;
import java.io.StringWriter;

import javax.annotation.Nullable;
import javax.inject.Inject;
import javax.inject.Named;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.text.StringEscapeUtils;

@Named
public class BranchReviewServlet extends HttpServlet
{
    /**
     * Used both as request parameter names and as keys in the template data; the two DEFAULT_
     * names appear only as template keys.
     */
    public static final String REVIEWED_BRANCH_PARAM = "reviewedBranch";
    public static final String DEFAULT_REPOSITORY_NAME_PARAM = "defaultRepositoryName";
    public static final String DEFAULT_REPOSITORY_DISPLAY_NAME_PARAM = "defaultRepositoryDisplayName";
    public static final String REPOSITORY_NAME_PARAM = "repositoryName";
    public static final String REPOSITORY_DISPLAY_NAME_PARAM = "repositoryDisplayName";
    /**
     * Collaborators set once by the constructor and never reassigned, so the servlet holds no
     * per-request state between calls.
     */
    private final SoyTemplateRenderer renderer;
    private final WebResourceManager webResourceManager;
    private final ReviewManager reviewManager;
    private final WebResourceUrlProvider webResourceUrlProvider;
    private final RepositoryService repositoryService;
    private final BranchReviewService branchReviewService;
    private final EffectiveUserProvider effectiveUserProvider;
    private final ServerInfoService serverInfoService;

    @Inject
    public BranchReviewServlet(@ComponentImport final SoyTemplateRenderer renderer,
                               @ComponentImport final WebResourceManager webResourceManager,
                               @ComponentImport final ReviewManager reviewManager,
                               @ComponentImport final WebResourceUrlProvider webResourceUrlProvider,
                               @ComponentImport final RepositoryService repositoryService,
                               final BranchReviewService branchReviewService,
                               @ComponentImport final EffectiveUserProvider effectiveUserProvider,
                               @ComponentImport final ServerInfoService serverInfoService)
    {
        this.renderer = renderer;
        this.webResourceManager = webResourceManager;
        this.reviewManager = reviewManager;
        this.webResourceUrlProvider = webResourceUrlProvider;
        this.repositoryService = repositoryService;
        this.branchReviewService = branchReviewService;
        this.effectiveUserProvider = effectiveUserProvider;
        this.serverInfoService = serverInfoService;
    }

    /**
     * SoyException is checked and outside the servlet signature, so it is wrapped in
     * ServletException for the container to handle.
     */
    @Override
    public void doGet(final HttpServletRequest req, final HttpServletResponse resp) throws ServletException, IOException
    {
        try
        {
            renderAddContentFromBranch(req, resp);
        }
        catch (SoyException e)
        {
            throw new ServletException(e);
        }
    }

    private void renderAddContentFromBranch(final HttpServletRequest req, final HttpServletResponse resp) throws IOException, SoyException
    {
        // Set before any writer is obtained or an error is sent, so the 404 and the rendered page
        // both use this type.
        resp.setContentType("text/html");
        final String reviewId = req.getParameter("reviewId");

        // A missing id throws IllegalArgumentException from checkArgument instead of producing an
        // HTTP error response.
        Preconditions.checkArgument(reviewId != null, "No review id");

        Review review = reviewManager.getReviewByPermaId(reviewId);

        // An unknown perma id stops here with 404; nothing is rendered.
        if (review == null)
        {
            resp.sendError(HttpServletResponse.SC_NOT_FOUND, "Review not found");
            return;
        }

        // An absent parameter becomes "", so the display-name lookup below always receives a
        // non-null name.
        final String repositoryName = Option.option(req.getParameter(REPOSITORY_NAME_PARAM)).getOrElse("");
        final String repositoryDisplayName = getRepositoryDisplayName(repositoryName);

        // A null result from the default-repository rules becomes "", which also yields an empty
        // display name.
        final String defaultRepositoryName = Option.option(getDefaultRepositoryName(review)).getOrElse("");
        final String defaultRepositoryDisplayName = getRepositoryDisplayName(defaultRepositoryName);

        // Precedence: an explicit reviewedBranch parameter wins; otherwise a suggestion is
        // requested using the raw repositoryName and changesetId parameters; otherwise "". For
        // example, with reviewedBranch absent, repositoryName=r and changesetId=c, the service's
        // suggestion for (r, c) is used, and if it returns null the value is "".
        final String reviewedBranch = Option.option(req.getParameter(REVIEWED_BRANCH_PARAM))
                .orElse(Option.option(getReviewedBranchFromChangesetId(req.getParameter(REPOSITORY_NAME_PARAM), req.getParameter("changesetId"))))
                .getOrElse("");
        final String baseBranch = Option.option(req.getParameter("baseBranch")).getOrElse("");
        final String userTimezone = effectiveUserProvider.getEffectiveTimezone().getID();
        String origin = Option.option(req.getParameter("origin")).getOrElse("");
        // The two branch names are HTML-escaped with escapeHtml4 before entering the map; all
        // other values are put in as they are.
        ImmutableMap<String, Object> data = ImmutableMap
                .<String, Object>builder()
                .put("resources", getContextResources("crucible.branchreview"))
                .put("reviewPermaId", review.getPermaId())
                .put("contextPath", getServletContext().getContextPath())
                .put("imagesURLPrefix", getImagesURLPrefix())
                .put(DEFAULT_REPOSITORY_NAME_PARAM, defaultRepositoryName)
                .put(DEFAULT_REPOSITORY_DISPLAY_NAME_PARAM, defaultRepositoryDisplayName)
                .put(REPOSITORY_NAME_PARAM, repositoryName)
                .put(REPOSITORY_DISPLAY_NAME_PARAM, repositoryDisplayName)
                .put(REVIEWED_BRANCH_PARAM, StringEscapeUtils.escapeHtml4(reviewedBranch))
                .put("origin", origin)
                .put("baseBranch", StringEscapeUtils.escapeHtml4(baseBranch))
                .put("userTimezone", userTimezone)
                .build();

        // Writes straight into the response writer, using the template module key of this plugin
        // and the screen template name.
        renderer.render(resp.getWriter(),
                "com.atlassian.crucible.plugins.crucible-branch-review-plugin:soy-server-side-templates",
                "CRUCIBLE.Plugin.BranchReview.Templates.screenAddContentFromBranch",
                data
        );
    }


    /**
     * Returns "" for an empty name without calling the repository service, and "" when the service
     * finds no repository.
     */
    private String getRepositoryDisplayName(final String repositoryName)
    {
        if (!repositoryName.isEmpty())
        {
            final RepositoryData repository = repositoryService.getRepository(repositoryName);
            return repository != null ? repository.getDisplayName() : "";
        }
        else
        {
            return "";
        }
    }

    /**
     * Every context must be required before includeResources, because includeResources writes the
     * tags for the resources required so far; the tags are captured into a string with relative
     * URLs.
     */
    private String getContextResources(final String... contexts) throws IOException
    {
        final StringWriter contextResourcesWriter = new StringWriter();

        for (final String context : contexts)
        {
            webResourceManager.requireResourcesForContext(context);
        }

        webResourceManager.includeResources(contextResourcesWriter, UrlMode.RELATIVE);

        return contextResourcesWriter.toString();
    }

    /**
     * Relative URL prefix for the images/ folder of the dialog-resources module, passed to the
     * template for building image paths.
     */
    private String getImagesURLPrefix()
    {
        return webResourceUrlProvider.getStaticPluginResourceUrl(
                "com.atlassian.crucible.plugins.crucible-branch-review-plugin:dialog-resources",
                "images/",
                UrlMode.RELATIVE);
    }

    /**
     * Returns null when the project has no default repository, when the review already tracks a
     * branch in it, or when the repository is missing or unavailable; otherwise returns the name.
     */
    @Nullable
    private String getDefaultRepositoryName(final Review review)
    {
        final String defaultRepositoryName = review.getProject().getDefaultRepositoryName();

        if (defaultRepositoryName == null)
        {
            return null;
        }

        if (hasTrackedBranchForRepository(review, defaultRepositoryName))
        {
            // No default is offered when this repository already has a tracked branch
            return null;
        }

        if (isRepositoryActive(defaultRepositoryName))
        {
            return defaultRepositoryName;
        }

        return null;
    }

    /**
     * Linear scan of the review's tracked branches, matching repository names with case-sensitive
     * equals; returns false when there are none.
     */
    private boolean hasTrackedBranchForRepository(final Review review, final String repositoryName)
    {
        final Iterable<TrackedBranch> trackedBranches = branchReviewService.listTrackedBranches(review.getPermaId());

        for (TrackedBranch trackedBranch : trackedBranches)
        {
            if (trackedBranch.getRepositoryName().equals(repositoryName))
            {
                return true;
            }
        }
        return false;
    }

    /**
     * Active means the repository service knows the name and reports it available; an unknown name
     * counts as inactive.
     */
    private boolean isRepositoryActive(final String repositoryName)
    {
        final RepositoryData repository = repositoryService.getRepository(repositoryName);
        return repository != null && repository.isAvailable();
    }

    /**
     * Both values are required; if either request parameter was absent, null is returned so the
     * caller falls back to "".
     */
    @Nullable
    private String getReviewedBranchFromChangesetId(final String repositoryName, final String changesetId)
    {
        if (repositoryName == null || changesetId == null)
        {
            return null;
        }
        return branchReviewService.suggestReviewedBranchForChangeset(repositoryName, changesetId);
    }
}
