// The example host: stands in for the code review server that loads the plug-in. It builds the
// host's stand-ins, joins the plug-in's own components in a Spring context as the server does,
// serves the REST resource, the servlet and the web-resources with Jetty, keeps a revision cache
// of each git repository it is given, and creates review CR-1 for its one user.
// Start: ExampleHost PORT NAME=PATH... (rescans the repositories every few seconds).
package examplehost;

import com.atlassian.crucible.plugins.branchreview.api.DuplicateException;
import com.atlassian.crucible.plugins.branchreview.rest.BranchReviewResource;
import com.atlassian.crucible.plugins.branchreview.web.BranchReviewServlet;
import com.atlassian.crucible.spi.data.ReviewData;
import com.atlassian.crucible.spi.impl.SPIUtils;
import com.atlassian.crucible.spi.services.ImpersonationService;
import com.atlassian.crucible.spi.services.NotFoundException;
import com.atlassian.crucible.spi.services.NotPermittedException;
import com.atlassian.crucible.spi.services.RepositoryService;
import com.atlassian.event.api.EventPublisher;
import com.atlassian.fecru.review.ReviewLockManager;
import com.atlassian.fecru.user.EffectiveUserProvider;
import com.atlassian.fecru.user.FecruUser;
import com.atlassian.fisheye.event.RepositoryScanProcessedEvent;
import com.atlassian.fisheye.spi.TxTemplate;
import com.atlassian.fisheye.spi.services.RevisionDataService;
import com.atlassian.fisheye.spi.services.ServerInfoService;
import com.atlassian.plugin.webresource.WebResourceManager;
import com.atlassian.plugin.webresource.WebResourceUrlProvider;
import com.atlassian.sal.api.message.I18nResolver;
import com.atlassian.sal.api.pluginsettings.PluginSettingsFactory;
import com.atlassian.soy.renderer.SoyTemplateRenderer;
import com.evbevex.crucible.model.Project;
import com.evbevex.crucible.model.Review;
import com.evbevex.crucible.model.managers.LogItemManager;
import com.evbevex.crucible.model.managers.ReviewManager;
import com.evbevex.crucible.notification.NotificationManager;
import com.evbevex.fisheye.ScmType;
import com.evbevex.fisheye.cache.RevisionCache;
import com.evbevex.fisheye.config.RepositoryConfig;
import com.evbevex.fisheye.config.RepositoryManager;
import com.evbevex.fisheye.model.manager.CommitterUserMappingManager;
import com.evbevex.fisheye.rep.BranchChange;
import com.evbevex.fisheye.rep.ChangeSet;
import com.evbevex.fisheye.rep.RepositoryEngine;
import com.evbevex.fisheye.rep.RepositoryHandle;
import com.sun.jersey.api.core.DefaultResourceConfig;
import com.sun.jersey.api.core.ResourceConfig;
import com.sun.jersey.spi.container.servlet.ServletContainer;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TimeZone;
import java.util.concurrent.Executor;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.ws.rs.WebApplicationException;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;
import javax.ws.rs.ext.ExceptionMapper;

import org.codehaus.jackson.jaxrs.JacksonJsonProvider;
import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.ServerConnector;
import org.eclipse.jetty.servlet.ServletContextHandler;
import org.eclipse.jetty.servlet.ServletHolder;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.context.annotation.AnnotationConfigApplicationContext;
import org.w3c.dom.Element;

public class ExampleHost {
    public static final FecruUser USER = new FecruUser("admin", "Administrator", "admin@example.com");
    private static final Logger log = LoggerFactory.getLogger(ExampleHost.class);

    public final ReviewManager reviewManager = new ReviewManager();
    public final NotificationManager notificationManager = new NotificationManager();
    public final EventPublisher eventPublisher;
    private final Map<String, GitScanner> scanners = new LinkedHashMap<>();
    private final AnnotationConfigApplicationContext context = new AnnotationConfigApplicationContext();
    private final Server server;

    public ExampleHost(int port, Executor eventExecutor, Map<String, File> gitRepositories) throws Exception {
        PluginDescriptor descriptor = new PluginDescriptor("atlassian-plugin.xml");
        RepositoryManager repositoryManager = new RepositoryManager();
        for (Map.Entry<String, File> repository : gitRepositories.entrySet()) {
            RevisionCache<ChangeSet> cache = new RevisionCache<>(repository.getKey(), ScmType.GIT);
            repositoryManager.addRepository(new RepositoryHandle(repository.getKey(), repository.getValue().getAbsoluteFile().getName(),
                    new RepositoryEngine(new RepositoryConfig(ScmType.GIT, null), cache)));
            scanners.put(repository.getKey(), new GitScanner(repository.getValue(), cache));
        }
        EffectiveUserProvider effectiveUserProvider = new EffectiveUserProvider(USER, TimeZone.getDefault());
        eventPublisher = new EventPublisher(eventExecutor);
        WebResourceUrlProvider urlProvider = new WebResourceUrlProvider();
        Object[] hostComponents = {reviewManager, notificationManager, eventPublisher, repositoryManager, effectiveUserProvider,
                new ImpersonationService(effectiveUserProvider), new RepositoryService(repositoryManager),
                new RevisionDataService(repositoryManager), new TxTemplate(), new ReviewLockManager(), new LogItemManager(),
                new SPIUtils(), new I18nResolver(descriptor.getI18n()), new PluginSettingsFactory(), new ServerInfoService(true),
                new CommitterUserMappingManager(Collections.singletonList(USER)), urlProvider,
                new WebResourceManager(descriptor, urlProvider), new SoyTemplateRenderer(descriptor)};
        for (Object component : hostComponents) {
            context.getBeanFactory().registerSingleton(component.getClass().getName(), component);
        }
        // The scan puts every annotated class of the plug-in's package into the same Spring
        // context as the host's components registered above, so the plug-in is wired straight to
        // these objects; the real server loads a plug-in into its own OSGi bundle and hands it
        // host components only through imported services.
        context.scan("com.atlassian.crucible.plugins.branchreview");
        context.refresh();

        String defaultRepository = gitRepositories.isEmpty() ? null : gitRepositories.keySet().iterator().next();
        reviewManager.addReview(new Review("CR-1", new Project("CR", defaultRepository), USER, ReviewData.State.Review));
        scan();

        DefaultResourceConfig restConfig = new DefaultResourceConfig();
        restConfig.getFeatures().put(ResourceConfig.FEATURE_DISABLE_WADL, true);
        Collections.addAll(restConfig.getSingletons(), context.getBean(BranchReviewResource.class), new JacksonJsonProvider(), new HostExceptionMapper());
        Element rest = descriptor.getModules("rest").get(0);
        Element servlet = descriptor.getModules("servlet").get(0);
        ServletContextHandler handler = new ServletContextHandler();
        handler.addServlet(new ServletHolder(new ServletContainer(restConfig)),
                "/rest" + rest.getAttribute("path") + "/" + rest.getAttribute("version") + "/*");
        handler.addServlet(new ServletHolder(context.getBean(BranchReviewServlet.class)),
                "/plugins/servlet" + PluginDescriptor.children(servlet, "url-pattern").get(0).getTextContent().trim());
        handler.addServlet(new ServletHolder(new ResourceServlet(descriptor)), WebResourceUrlProvider.PREFIX + "*");
        server = new Server(port);
        server.setHandler(handler);
        server.start();
    }

    public static void main(String[] args) throws Exception {
        Map<String, File> repositories = new LinkedHashMap<>();
        for (int i = 1; i < args.length; i++) {
            String[] nameAndPath = args[i].split("=", 2);
            repositories.put(nameAndPath[0], new File(nameAndPath[1]));
        }
        ExampleHost host = new ExampleHost(Integer.parseInt(args[0]), Executors.newSingleThreadExecutor(), repositories);
        // Every repository is rescanned on one fixed three-second delay, counted from the end of
        // the previous run, whereas the real server polls each repository on a schedule set in
        // that repository's own configuration.
        Executors.newSingleThreadScheduledExecutor().scheduleWithFixedDelay(host::scan, 3, 3, TimeUnit.SECONDS);
        log.info("Serving http://localhost:{}/plugins/servlet/branchreview?reviewId=CR-1", host.getPort());
        host.server.join();
    }

    /** A component of the plug-in as the host joined it. */
    public <T> T getComponent(Class<T> type) {
        return context.getBean(type);
    }

    public int getPort() {
        return ((ServerConnector) server.getConnectors()[0]).getLocalPort();
    }

    /** Rescans each repository and publishes the branches that changed, as the host's scanner does. */
    public void scan() {
        for (Map.Entry<String, GitScanner> scanner : scanners.entrySet()) {
            try {
                List<BranchChange> changes = scanner.getValue().scan();
                if (!changes.isEmpty()) {
                    eventPublisher.publish(new RepositoryScanProcessedEvent(scanner.getKey(), changes));
                }
            } catch (IOException | RuntimeException e) {
                log.error("Scan of repository " + scanner.getKey() + " failed", e);
            }
        }
    }

    public void stop() throws Exception {
        server.stop();
        context.close();
    }

    /** The host's answers to the exceptions that its services and the plug-in throw. */
    public static class HostExceptionMapper implements ExceptionMapper<Exception> {
        @Override
        public Response toResponse(Exception e) {
            if (e instanceof WebApplicationException) {
                return ((WebApplicationException) e).getResponse();
            }
            int status = e instanceof NotFoundException ? 404 : e instanceof IllegalArgumentException ? 400
                    : e instanceof DuplicateException ? 409 : e instanceof NotPermittedException ? 403 : 500;
            if (status == 500) {
                log.error("REST call failed", e);
            }
            return Response.status(status).type(MediaType.TEXT_PLAIN).entity(String.valueOf(e.getMessage())).build();
        }
    }

    /** Serves the web-resources' files from the class path. */
    private static class ResourceServlet extends HttpServlet {
        private final PluginDescriptor descriptor;

        ResourceServlet(PluginDescriptor descriptor) {
            this.descriptor = descriptor;
        }

        @Override
        protected void doGet(HttpServletRequest req, HttpServletResponse resp) throws IOException {
            String[] moduleAndName = req.getPathInfo().substring(1).split("/", 2);
            Element module = descriptor.getModule(moduleAndName[0]);
            for (Element resource : module == null ? Collections.<Element>emptyList() : PluginDescriptor.children(module, "resource")) {
                if (moduleAndName.length == 2 && resource.getAttribute("name").equals(moduleAndName[1])) {
                    resp.setContentType(getServletContext().getMimeType(moduleAndName[1]));
                    try (InputStream in = getClass().getClassLoader().getResourceAsStream(resource.getAttribute("location"))) {
                        in.transferTo(resp.getOutputStream());
                    }
                    return;
                }
            }
            resp.sendError(HttpServletResponse.SC_NOT_FOUND);
        }
    }
}
