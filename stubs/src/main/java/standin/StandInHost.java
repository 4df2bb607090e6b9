/*
 * Stand-in for the management server that hosts the resources index: Jetty on localhost at
 * server.port, the index application under /rest (started at once, so its search node starts
 * with it), the stand-in services everywhere else, and the start-up signal once Jetty is up.
 */
package standin;

import com.hp.tpd.foundation.web.FoundationInitializedSignal;
import com.hp.tpd.resources.index.web.ResourcesIndexRestApp;
import com.hp.tpd.share.ServerConfig;

import java.net.InetSocketAddress;
import java.util.logging.Logger;

import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.servlet.ServletContextHandler;
import org.eclipse.jetty.servlet.ServletHolder;
import org.jboss.resteasy.plugins.server.servlet.HttpServletDispatcher;

public class StandInHost {

    public static Server start() throws Exception {
        Server server = new Server(new InetSocketAddress("localhost", ServerConfig.getPort()));
        ServletContextHandler context = new ServletContextHandler(ServletContextHandler.NO_SESSIONS);
        context.setContextPath("/");
        context.addServlet(dispatcher(ResourcesIndexRestApp.class.getName(), "/rest", 1), "/rest/*");
        context.addServlet(dispatcher(StandInServices.class.getName(), "", 2), "/*");
        server.setHandler(context);
        server.start();
        FoundationInitializedSignal.release();
        Logger.getLogger(StandInHost.class.getName()).info("Resources index deployed at " + ServerConfig.getUrlBase() + "/rest");
        return server;
    }

    private static ServletHolder dispatcher(String application, String prefix, int order) {
        ServletHolder holder = new ServletHolder(application, HttpServletDispatcher.class);
        holder.setInitParameter("javax.ws.rs.Application", application);
        holder.setInitParameter("resteasy.servlet.mapping.prefix", prefix);
        holder.setInitOrder(order);
        return holder;
    }

    public static void main(String[] args) throws Exception {
        start().join();
    }
}
