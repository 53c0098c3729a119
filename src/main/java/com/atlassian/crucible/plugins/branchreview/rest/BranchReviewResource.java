/*
 * Serves JSON REST endpoints that add, update, refresh and list the branches tracked by a review,
 * list a branch's commits, and suggest a base branch, passing each request on to
 * BranchReviewService. Request bodies become TrackedBranch values through REST_TO_TRACKED_BRANCH.
 * Service results go back out through TRACKED_BRANCH_TO_REST or REFRESH_TRACKED_BRANCH_TO_REST,
 * which add the repository display name and type by looking them up in two separate services.
 * Commit listings turn each author into a committer record with an avatar and a link. An empty
 * Option from the service becomes a NotFoundException.
 */
package com.atlassian.crucible.plugins.branchreview.rest;

import com.atlassian.crucible.plugins.branchreview.api.BranchReviewService;
import com.atlassian.crucible.plugins.branchreview.api.Commit;
import com.atlassian.crucible.plugins.branchreview.api.RefreshTrackedBranchResult;
import com.atlassian.crucible.plugins.branchreview.api.TrackedBranch;
import com.atlassian.crucible.spi.data.RepositoryData;
import com.atlassian.crucible.spi.services.NotFoundException;
import com.atlassian.crucible.spi.services.RepositoryService;
import com.atlassian.fecru.user.FecruUser;
import com.atlassian.fisheye.gravatar.AvatarTypeInfo;
import com.atlassian.fisheye.spi.admin.services.RepositoryStateException;
import com.atlassian.fisheye.spi.services.ServerInfoService;
import com.atlassian.fisheye.web.NavBuilder;
import com.atlassian.fugue.Option;
import com.atlassian.plugin.spring.scanner.annotation.imports.ComponentImport;
import com.atlassian.plugins.rest.common.security.AnonymousAllowed;
import com.evbevex.fisheye.config.RepositoryManager;
import com.evbevex.fisheye.model.manager.CommitterUserMappingManager;
import com.evbevex.fisheye.rep.RepositoryHandle;
import com.google.common.base.Function;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.Iterables;
import com.sun.jersey.spi.resource.Singleton;

import java.util.List;

import javax.inject.Inject;
import javax.inject.Named;
import javax.servlet.http.HttpServletRequest;
import javax.ws.rs.Consumes;
import javax.ws.rs.DefaultValue;
import javax.ws.rs.GET;
import javax.ws.rs.POST;
import javax.ws.rs.PUT;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;
import javax.ws.rs.Produces;
import javax.ws.rs.QueryParam;
import javax.ws.rs.core.Context;
import javax.ws.rs.core.MediaType;

@Path("/")
@Consumes(MediaType.APPLICATION_JSON)
@Produces(MediaType.APPLICATION_JSON)
@Singleton
@AnonymousAllowed
@Named
public class BranchReviewResource
{
    /**
     * Size passed to every avatar URL lookup in createCommitterRest, for both mapped users and
     * unmapped committers.
     */
    public static final int AVATAR_SIZE = 48;

    private final BranchReviewService branchReviewService;
    private final CommitterUserMappingManager committerUserMappingManager;
    private final RepositoryService repositoryService;
    private final RepositoryManager repositoryManager;
    private final ServerInfoService serverInfoService;

    @Inject
    public BranchReviewResource(BranchReviewService branchReviewService, @ComponentImport CommitterUserMappingManager committerUserMappingManager,
                                @ComponentImport RepositoryService repositoryService, @ComponentImport RepositoryManager repositoryManager,
                                @ComponentImport ServerInfoService serverInfoService)
    {
        this.branchReviewService = branchReviewService;
        this.committerUserMappingManager = committerUserMappingManager;
        this.repositoryService = repositoryService;
        this.repositoryManager = repositoryManager;
        this.serverInfoService = serverInfoService;
    }

    @POST
    @Path("trackedbranch/{reviewPermaId}")
    public TrackedBranchRest addTrackedBranch(@PathParam("reviewPermaId") String reviewPermaId, TrackedBranchRest trackedBranchRest)
            throws RepositoryStateException
    {
        // The review comes from the path and is set through the builder after conversion, so the
        // client cannot attach the branch to another review through the body.
        TrackedBranch trackedBranch = TrackedBranch.builder(REST_TO_TRACKED_BRANCH.apply(trackedBranchRest)).
                reviewPermaId(reviewPermaId).build();
        final TrackedBranch addedTrackedBranch = branchReviewService.addTrackedBranch(trackedBranch);
        // Converts what the service returned rather than the request body, so the response shows
        // the values as stored; revisionsAdded is null here and is left out of the JSON.
        return TRACKED_BRANCH_TO_REST.apply(addedTrackedBranch);
    }

    @PUT
    @Path("trackedbranch/{reviewPermaId}/{trackedBranchId}")
    public TrackedBranchRest setTrackedBranch(@PathParam("reviewPermaId") String reviewPermaId,
                                              @PathParam("trackedBranchId") String trackedBranchId,
                                              TrackedBranchRest trackedBranchRest)
            throws RepositoryStateException
    {

        // Only autoUpdate is read from the body; its id, repository and branch names are ignored
        // on this endpoint.
        final Option<TrackedBranch> trackedBranchOpt =
                branchReviewService.setAutoUpdate(reviewPermaId, trackedBranchId, trackedBranchRest.isAutoUpdate());

        // An empty Option means the service found no such branch under that review.
        if (trackedBranchOpt.isEmpty())
            throw new NotFoundException("Cannot find tracked branch " + trackedBranchId + " for review " + reviewPermaId);

        return TRACKED_BRANCH_TO_REST.apply(trackedBranchOpt.get());
    }

    @PUT
    @Path("trackedbranch/{reviewPermaId}/{trackedBranchId}/refresh")
    public TrackedBranchRest refreshTrackedBranch(@PathParam("reviewPermaId") String reviewPermaId,
                                                  @PathParam("trackedBranchId") String trackedBranchId) throws RepositoryStateException
    {
        // Unlike the other endpoints, the refresh result carries revisionsAdded, so this response
        // is the only one that can include that field.
        final Option<RefreshTrackedBranchResult> refreshResultOpt = branchReviewService.updateTrackedBranch(reviewPermaId, trackedBranchId);
        if (refreshResultOpt.isEmpty())
            throw new NotFoundException("Cannot find tracked branch " + trackedBranchId + " for review " + reviewPermaId);

        return REFRESH_TRACKED_BRANCH_TO_REST.apply(refreshResultOpt.get());
    }

    @GET
    @Path("trackedbranch/{reviewPermaId}")
    public List<TrackedBranchRest> listTrackedBranches(@PathParam("reviewPermaId") String reviewPermaId)
            throws RepositoryStateException
    {
        final Iterable<TrackedBranch> trackedBranches = branchReviewService.listTrackedBranches(reviewPermaId);

        // Iterables.transform is lazy, so no conversion or repository lookup runs until copyOf
        // below walks the list.
        final Iterable<TrackedBranchRest> result = Iterables.transform(trackedBranches, new Function<TrackedBranch, TrackedBranchRest>()
        {
            @Override
            public TrackedBranchRest apply(TrackedBranch trackedBranch)
            {
                return TRACKED_BRANCH_TO_REST.apply(trackedBranch);
            }
        });
        // Copying forces every conversion to run now and returns a fixed list for serialization.
        return ImmutableList.copyOf(result);
    }

    @GET
    @Path("commits/{repo}")
    public CommitListRest listBranchCommits(@Context final HttpServletRequest request, @PathParam("repo") final String repositoryName,
                                            @QueryParam("branch") String branch, @QueryParam("exclude") List<String> excludedBranches,
                                            @QueryParam("limit") @DefaultValue("20") int limit)
            throws RepositoryStateException
    {
        // Clamps limit to 0..100. For example, 500 becomes 100 and -5 becomes 0, so the service is
        // asked for at most 101 commits.
        limit = Math.max(Math.min(limit, 100), 0);
        // fetch one extra commit to tell whether more are available
        final Iterable<Commit> commits = branchReviewService.listBranchCommits(repositoryName, branch, excludedBranches, limit + 1);

        // Iterables.limit drops the extra look-ahead commit, so the client receives at most limit
        // entries.
        final Iterable<CommitRest> restCommits = Iterables.transform(Iterables.limit(commits, limit), new Function<Commit, CommitRest>()
        {

            @Override
            public CommitRest apply(Commit commit)
            {
                // The changeset link is built only when the server reports it is FishEye;
                // otherwise the field is null.
                return new CommitRest(commit.getId(), commit.getDisplayId(), createCommitterRest(request, repositoryName, commit.getAuthor()),
                                      commit.getDate(), commit.getComment(),
                                      serverInfoService.isFishEye() ? NavBuilder.changeset(request, repositoryName, commit.getId()) : null);
            }
        });
        // The second flag is true only when the service returned more than limit commits. For
        // example, with limit 20, 21 returned gives true and 20 gives false.
        return new CommitListRest(ImmutableList.copyOf(restCommits), Iterables.size(commits) > limit);
    }

    @GET
    @Path("{repo}/suggestedBaseBranch")
    public SuggestedBaseBranchRest suggestBaseBranch(@PathParam("repo") String repositoryName)
            throws RepositoryStateException
    {
        // Wraps the service's suggestion as the response object without changing it.
        return new SuggestedBaseBranchRest(branchReviewService.suggestBaseBranch(repositoryName));
    }

    /**
     * If the author maps to a known user, the record uses that user's display name, avatar and
     * profile link. Otherwise it uses the raw author string, the avatar returned for a null user,
     * and a committer link only when the server is FishEye.
     */
    private CommitterRest createCommitterRest(HttpServletRequest request, String repositoryName, String author)
    {
        final FecruUser user = committerUserMappingManager.getUserForCommitter(repositoryName, author);
        if (user != null)
        {
            return new CommitterRest(user.getDisplayName(), AvatarTypeInfo.getAvatarUrl(user, AVATAR_SIZE), NavBuilder.user(request, user));
        }
        return new CommitterRest(author, AvatarTypeInfo.getAvatarUrl((FecruUser) null, AVATAR_SIZE),
                                 serverInfoService.isFishEye() ? NavBuilder.committer(request, repositoryName, author) : null);
    }

    /**
     * Static because it touches no instance state. It copies id, repository, branch names and
     * autoUpdate from the body, and passes null as the sixth argument, so nothing from the body
     * fills that slot.
     */
    private static Function<TrackedBranchRest, TrackedBranch> REST_TO_TRACKED_BRANCH = new Function<TrackedBranchRest, TrackedBranch>()
    {
        @Override
        public TrackedBranch apply(TrackedBranchRest trackedBranchRest)
        {
            return new TrackedBranch(trackedBranchRest.getId(), trackedBranchRest.getRepositoryName(), trackedBranchRest.getReviewedBranch(),
                                     trackedBranchRest.getBaseBranch(), trackedBranchRest.isAutoUpdate(), null);
        }
    };

    /**
     * An instance field, not static, because it calls the instance lookups below. A repository
     * unknown to either service yields "" for its display name or type rather than null.
     * revisionsAdded is always null here.
     */
    private Function<TrackedBranch, TrackedBranchRest> TRACKED_BRANCH_TO_REST = new Function<TrackedBranch, TrackedBranchRest>()
    {
        @Override
        public TrackedBranchRest apply(TrackedBranch trackedBranch)
        {
            return new TrackedBranchRest(trackedBranch.getId(), trackedBranch.getRepositoryName(),
                                        getRepositoryDisplayName(trackedBranch.getRepositoryName()).getOrElse(""),
                                        getRepositoryType(trackedBranch.getRepositoryName()).getOrElse(""),
                                        trackedBranch.getReviewedBranch(), trackedBranch.getBaseBranch(),
                                        trackedBranch.isAutoUpdate(), trackedBranch.getLastChangesetId(), null);
        }
    };

    /**
     * Builds the same fields as TRACKED_BRANCH_TO_REST from the refreshed branch and adds the
     * result's revisionsAdded count.
     */
    private Function<RefreshTrackedBranchResult, TrackedBranchRest> REFRESH_TRACKED_BRANCH_TO_REST =
            new Function<RefreshTrackedBranchResult, TrackedBranchRest>()
            {
                @Override
                public TrackedBranchRest apply(RefreshTrackedBranchResult refreshResult)
                {
                    final TrackedBranch trackedBranch = refreshResult.getTrackedBranch();
                    return new TrackedBranchRest(trackedBranch.getId(), trackedBranch.getRepositoryName(),
                                                getRepositoryDisplayName(trackedBranch.getRepositoryName()).getOrElse(""),
                                                getRepositoryType(trackedBranch.getRepositoryName()).getOrElse(""),
                                                trackedBranch.getReviewedBranch(), trackedBranch.getBaseBranch(),
                                                trackedBranch.isAutoUpdate(), trackedBranch.getLastChangesetId(), refreshResult.getRevisionsAdded());
                }
            };

    /**
     * The type comes from RepositoryService, while the display name below comes from
     * RepositoryManager. Option.option also turns a null type into none.
     */
    private Option<String> getRepositoryType(String repositoryName)
    {
        final RepositoryData repository = repositoryService.getRepository(repositoryName);
        if (repository == null) return Option.none();
        return Option.option(repository.getType());
    }

    /**
     * Returns none both when the repository is unknown and when its display name is null, so
     * callers substitute "" in either case.
     */
    private Option<String> getRepositoryDisplayName(String repositoryName)
    {
        final RepositoryHandle repository = repositoryManager.getRepository(repositoryName);
        if (repository == null) return Option.none();
        return Option.option(repository.getDisplayName());
    }
}
