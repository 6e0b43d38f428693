/*
 * Stand-in for the Jenkins host: plays the part of Jenkins for the plugin. It makes the Jenkins root
 * folder, runs the @Initializer methods of the indexed extensions, and serves HTTP on localhost with
 * Jetty, the filters that plugins add in front of every request.
 */
package standin;

import hudson.ExtensionList;
import hudson.init.Initializer;
import hudson.util.PluginServletFilter;

import jakarta.servlet.DispatcherType;
import jakarta.servlet.http.HttpServlet;

import java.io.File;
import java.lang.reflect.Method;
import java.net.InetSocketAddress;
import java.util.EnumSet;

import jenkins.model.Jenkins;

import org.eclipse.jetty.ee10.servlet.FilterHolder;
import org.eclipse.jetty.ee10.servlet.ServletContextHandler;
import org.eclipse.jetty.ee10.servlet.ServletHolder;
import org.eclipse.jetty.server.Server;

public final class Host {
    private Host() {}

    /** Starts the host with the sample; settings: jenkins.root (default work), port (8080) and prefix (none). */
    public static void main(String[] args) throws Exception {
        Server server = start(new File(System.getProperty("jenkins.root", "work")), Integer.getInteger("port", 8080),
                System.getProperty("prefix", ""));
        Sample.load(Jenkins.get());
        System.out.println("Jenkins stand-in at " + Jenkins.get().getRootUrl() + ", MCP at "
                + Jenkins.get().getRootUrl() + "mcp-server/mcp");
        server.join();
    }

    /** Starts the host on localhost; port 0 takes a free one. */
    public static Server start(File root, int port, String contextPath) throws Exception {
        root.mkdirs();
        Jenkins jenkins = new Jenkins(root);
        for (Object extension : ExtensionList.lookup(Object.class)) {
            for (Method method : extension.getClass().getDeclaredMethods()) {
                if (method.isAnnotationPresent(Initializer.class)) {
                    method.invoke(null);
                }
            }
        }
        Server server = new Server(new InetSocketAddress("localhost", port));
        ServletContextHandler context = new ServletContextHandler(contextPath);
        FilterHolder filter = new FilterHolder(new PluginServletFilter());
        filter.setAsyncSupported(true);
        context.addFilter(filter, "/*", EnumSet.of(DispatcherType.REQUEST));
        ServletHolder servlet = new ServletHolder(new HttpServlet() {});
        servlet.setAsyncSupported(true);
        context.addServlet(servlet, "/");
        server.setHandler(context);
        server.start();
        jenkins.setRootUrl(server.getURI().toString().replaceFirst("/?$", "/"));
        return server;
    }
}
