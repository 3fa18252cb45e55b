// The Confluence stand-in start: the host's part, and no more. It builds a Spring context with the
// host's services, scans org.cyvino as the plug-in system would, and serves the plug-in's REST
// resources under /rest/easytime/1.0 and the host's content calls under /rest/api over Jetty.
// Settings (system properties): port (8080), jira.url (no Jira link when unset), confluence.admins
// (comma-separated user names). The sign-in stand-in takes the user that HTTP Basic credentials
// name, without a password check; none means anonymous.
package standin;

import com.atlassian.applinks.api.ApplicationLinkService;
import com.atlassian.cache.CacheManager;
import com.atlassian.confluence.api.service.content.ContentService;
import com.atlassian.confluence.user.AuthenticatedUserThreadLocal;
import com.atlassian.confluence.user.ConfluenceUser;
import com.atlassian.confluence.xhtml.api.XhtmlContent;
import com.atlassian.event.api.EventPublisher;
import com.atlassian.sal.api.user.UserManager;
import com.atlassian.upm.api.license.PluginLicenseManager;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.EnumSet;

import javax.servlet.DispatcherType;
import javax.servlet.Filter;
import javax.servlet.FilterChain;
import javax.servlet.FilterConfig;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletRequestWrapper;
import javax.ws.rs.Path;

import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.ServerConnector;
import org.eclipse.jetty.servlet.FilterHolder;
import org.eclipse.jetty.servlet.ServletContextHandler;
import org.eclipse.jetty.servlet.ServletHolder;
import org.glassfish.jersey.jackson.JacksonFeature;
import org.glassfish.jersey.server.ResourceConfig;
import org.glassfish.jersey.servlet.ServletContainer;
import org.springframework.beans.factory.config.BeanDefinition;
import org.springframework.context.annotation.AnnotationConfigApplicationContext;
import org.springframework.context.annotation.ClassPathScanningCandidateComponentProvider;
import org.springframework.core.type.filter.AnnotationTypeFilter;

public class ConfluenceStandIn implements AutoCloseable {

    private static final String PLUGIN_PACKAGE = "org.cyvino";

    private final AnnotationConfigApplicationContext context;
    private final Server server;

    public ConfluenceStandIn(int port, String jiraUrl, String admins) throws Exception {
        context = context(jiraUrl, admins);
        final ResourceConfig plugin = new ResourceConfig().register(JacksonFeature.class);
        final ClassPathScanningCandidateComponentProvider scanner = new ClassPathScanningCandidateComponentProvider(false);
        scanner.addIncludeFilter(new AnnotationTypeFilter(Path.class));
        for (BeanDefinition resource : scanner.findCandidateComponents(PLUGIN_PACKAGE)) {
            plugin.register(resource(Class.forName(resource.getBeanClassName())));
        }
        final ResourceConfig host = new ResourceConfig()
                .register(new ContentResource(context.getBean(ContentService.class), context.getBean(EventPublisher.class)));

        final ServletContextHandler handler = new ServletContextHandler();
        handler.addFilter(new FilterHolder(new SignInFilter()), "/*", EnumSet.of(DispatcherType.REQUEST));
        handler.addServlet(new ServletHolder(new ServletContainer(plugin)), "/rest/easytime/1.0/*");
        handler.addServlet(new ServletHolder(new ServletContainer(host)), "/rest/api/*");
        server = new Server(port);
        server.setHandler(handler);
        server.start();
    }

    public static void main(String[] args) throws Exception {
        final ConfluenceStandIn confluence = new ConfluenceStandIn(Integer.getInteger("port", 8080),
                System.getProperty("jira.url"), System.getProperty("confluence.admins", ""));
        System.out.println("Confluence stand-in at http://127.0.0.1:" + confluence.getPort());
        confluence.server.join();
    }

    /**
     * The host's services, and the plug-in's components found by scanning its packages.
     */
    public static AnnotationConfigApplicationContext context(String jiraUrl, String admins) {
        final AnnotationConfigApplicationContext context = new AnnotationConfigApplicationContext();
        context.registerBean(EventPublisher.class);
        context.registerBean(ApplicationLinkService.class, () -> new ApplicationLinkService(jiraUrl));
        context.registerBean(CacheManager.class);
        context.registerBean(PluginLicenseManager.class);
        context.registerBean(UserManager.class, () -> new UserManager(admins));
        context.registerBean(ContentService.class);
        context.registerBean(XhtmlContent.class);
        context.scan(PLUGIN_PACKAGE);
        context.refresh();
        return context;
    }

    public AnnotationConfigApplicationContext getContext() {
        return context;
    }

    public int getPort() {
        return ((ServerConnector) server.getConnectors()[0]).getLocalPort();
    }

    /**
     * Stops serving and closes the context, so the plug-in's listeners unregister.
     */
    @Override
    public void close() throws Exception {
        server.stop();
        context.close();
    }

    /**
     * A resource that is a component of the context, or one that the context creates with its
     * dependencies, as the REST module does.
     */
    private <T> T resource(Class<T> type) {
        return context.getBeanProvider(type).getIfAvailable(() -> context.getAutowireCapableBeanFactory().createBean(type));
    }

    /**
     * The sign-in stand-in: the request's user is the one its HTTP Basic credentials name.
     */
    private static class SignInFilter implements Filter {

        @Override
        public void init(FilterConfig filterConfig) {
        }

        @Override
        public void doFilter(ServletRequest request, ServletResponse response, FilterChain chain) throws IOException, ServletException {
            final String authorization = ((HttpServletRequest) request).getHeader("Authorization");
            final String user = authorization == null || !authorization.startsWith("Basic ") ? null
                    : new String(Base64.getDecoder().decode(authorization.substring(6).trim()), StandardCharsets.UTF_8).split(":", 2)[0];
            AuthenticatedUserThreadLocal.set(user == null ? null : new ConfluenceUser(user));
            try {
                chain.doFilter(new HttpServletRequestWrapper((HttpServletRequest) request) {
                    @Override
                    public String getRemoteUser() {
                        return user;
                    }
                }, response);
            } finally {
                AuthenticatedUserThreadLocal.set(null);
            }
        }

        @Override
        public void destroy() {
        }
    }
}
