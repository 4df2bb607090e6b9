/*
 * Declares the JAX-RS application at the root path, listing its REST resources and providers. On
 * first construction it also starts an embedded ElasticSearch node on a background thread. That
 * thread deletes the previous search data folder and starts the node. It then waits up to 60
 * seconds for yellow cluster health, waits for foundation initialization, and only then schedules
 * the shared `PollForNewSystems` job. A shutdown hook stops polling and closes the node, and the
 * configured search address and port are kept in statics for other code to read.
 */
package com.hp.tpd.resources.index.web;

import com.hp.tpd.foundation.web.FoundationInitializedSignal;
import com.hp.tpd.foundation.web.response.ResponseUtil;
import com.hp.tpd.resources.index.web.v1.service.ApplianceRestV1;
import com.hp.tpd.resources.index.web.v1.service.ResourceAssociationsV1;
import com.hp.tpd.resources.index.web.v1.service.ResourcesRestV1;
import com.hp.tpd.resources.index.web.v1.service.RestoreRestV1;
import com.hp.tpd.resources.index.web.v1.service.SearchSuggestionRestV1;
import com.hp.tpd.resources.index.web.v1.service.StorageResourcePerformanceRestV1;
import com.hp.tpd.resources.index.web.v1.service.TreesRestV1;
import com.hp.tpd.share.BaseException;
import com.hp.tpd.share.ServerConfig;
import com.hp.tpd.share.logger.Logger;
import com.hp.tpd.share.web.PathToClassMethod;
import com.hp.tpd.share.web.WebTargetHelper;
import com.tpd.inform.util.TPDJobScheduler;

import java.io.File;
import java.io.IOException;
import java.util.HashSet;
import java.util.Set;

import javax.ws.rs.ApplicationPath;
import javax.ws.rs.core.Application;
import javax.ws.rs.core.Response;

import org.apache.commons.io.FileUtils;
import org.apache.commons.lang3.StringUtils;
import org.elasticsearch.common.settings.ImmutableSettings;
import org.elasticsearch.node.Node;
import org.elasticsearch.node.NodeBuilder;
import org.json.JSONException;
import org.json.JSONObject;

@ApplicationPath("")
public class ResourcesIndexRestApp extends Application
{
    private static final Logger logger = Logger.getLogger(ResourcesIndexRestApp.class);
    /**
     * `syncObject` and `searchStarted` together make sure ElasticSearch startup runs at most once,
     * even if the container constructs this application several times or concurrently.
     */
    private static final Object syncObject = new Object();
    private static boolean searchStarted = false;

    // Polling cycle
    static int CHECKFORNEWSYSTEMS = 20;

    // Delay before the first check for new systems
    static int DELAYFIRSTCHECKFORNEWSYSTEMS = ServerConfig.getValueAsInteger("search.startup.delay", 300, 60, null);
    static int DELETEESINDEX = 10000;
    static int STARTESINDEX = 0;

    /**
     * Both stay null until the first constructor runs; the port is kept in string form.
     */
    private static String searchPort = null;
    private static String searchAddress = null;

    /**
     * System properties are JVM-wide, so these settings affect every commons-logging user in the
     * process, not only this application.
     */
    static
    {
        // Disable apache http logging
        System.setProperty("org.apache.commons.logging.Log", "org.apache.commons.logging.impl.SimpleLog");
        System.setProperty("org.apache.commons.logging.simplelog.log.org.apache.http", "warn");
    }

    /**
     * This one instance is shared by the scheduler and the shutdown hook, so `stopPolling` in the
     * hook reaches the scheduled job.
     */
    final static PollForNewSystems poll = new PollForNewSystems();

    public ResourcesIndexRestApp()
    {
        // `searchStarted` is set even when startup is disabled by property, so a later
        // construction never retries it.
        synchronized (syncObject)
        {
            if (!searchStarted)
            {
                // Defaults are port 9200 and address "localhost"; they become the node's
                // `http.port` and `network.host` settings.
                final int port = ServerConfig.getValueAsInteger("search.port", 9200);
                searchPort = Integer.toString(port);
                searchAddress = ServerConfig.getValue("search.address", "localhost");
                startElasticSearch(searchAddress, port);
                searchStarted = true;
            }
        }
    }

    /**
     * Builds a new set on each call. `PathToClassMethod.indexClass` registers a resource under the
     * "/rest" prefix as a side effect, while providers are only added to the set.
     */
    @Override
    public Set<Class<?>> getClasses()
    {
        final Set<Class<?>> classes = new HashSet<Class<?>>();
        classes.add(ApplianceRestV1.class);
        PathToClassMethod.indexClass(ApplianceRestV1.class, "/rest");
        classes.add(ResourceAssociationsV1.class);
        PathToClassMethod.indexClass(ResourceAssociationsV1.class, "/rest");
        classes.add(ResourcesRestV1.class);
        PathToClassMethod.indexClass(ResourcesRestV1.class, "/rest");
        classes.add(RestoreRestV1.class);
        PathToClassMethod.indexClass(RestoreRestV1.class, "/rest");
        classes.add(SearchSuggestionRestV1.class);
        PathToClassMethod.indexClass(SearchSuggestionRestV1.class, "/rest");
        classes.add(TreesRestV1.class);
        classes.add(StorageResourcePerformanceRestV1.class);
        PathToClassMethod.indexClass(StorageResourcePerformanceRestV1.class, "/rest");
        classes.add(ResourcesIndexAuditingFilter.class);
        classes.add(ResourcesIndexContextResolver.class);
        classes.add(ResourcesIndexExceptionHandler.class);
        classes.add(ResourcesIndexLoggingFilter.class);
        classes.add(ResourcesIndexResponseFilter.class);
        classes.add(ResourcesIndexSessionDataFilter.class);
        classes.add(ResourcesIndexRuntimeExceptionHandler.class);
        return classes;
    }

    private void startElasticSearch(final String address, final int port)
    {
        // Read from a JVM system property rather than `ServerConfig`. The value is compared
        // case-insensitively, and any value other than "true" skips both ElasticSearch and the
        // scheduling of the poll job, because that scheduling happens inside the thread.
        final String startElasticSearch = System.getProperty("start.elasticsearch.enabled", "true");
        if (startElasticSearch.equalsIgnoreCase("true"))
        {
            final StartElasticSearch startESThread = new StartElasticSearch(address, port);
            // The hook is registered before the thread starts, so it can run while `node` is still
            // null; `stopES` checks for that.
            Runtime.getRuntime().addShutdownHook(new Thread()
            {
                @Override
                public void run()
                {
                    poll.stopPolling();
                    startESThread.stopES();
                }
            });
            startESThread.start();
        }
    }

    public static String getSearchAddress()
    {
        return searchAddress;
    }

    public static String getSearchPort()
    {
        return searchPort;
    }

    /**
     * Inner thread that owns the embedded node, running startup off the constructor's thread so
     * application construction is not blocked.
     */
    class StartElasticSearch extends Thread
    {
        private Node node;
        private String address;
        private int port;

        StartElasticSearch(final String address, final int port)
        {
            this.address = address;
            this.port = port;
            this.setName("SSMC StartElasticSearch");
        }

        public void startElasticSearchSettings()
        {
            // The folder is deleted on every start, so index data never survives a restart. A
            // delete failure is only logged and startup goes on.
            File searchFolder = new File(ServerConfig.getDataDirectory(), "search");

            if (searchFolder.exists())
            {
                try
                {
                    FileUtils.deleteDirectory(searchFolder);
                }
                catch (IOException e)
                {
                    logger.info("Unable to delete search folder, message = ", e.getMessage());
                }
            }

            // A local node with no config file loaded; `path.home` is the same search folder that
            // was just deleted.
            NodeBuilder builder = NodeBuilder
                            .nodeBuilder()
                            .local(true)
                            .loadConfigSettings(false)
                            .settings(ImmutableSettings.settingsBuilder().put("network.host", address).put("http.port", port)
                                            .put("path.home", getLogFolder()).put("node.name", "ssmc-search").build());

            this.node = builder.node().start();

        }

        private String getLogFolder()
        {
            return new File(ServerConfig.getDataDirectory(), "search").getAbsolutePath();
        }

        @Override
        public void run()
        {
            startElasticSearchSettings();

            logger.info("Waiting for ElasticSearch to be at least yellow");
            Response response = null;
            JSONObject data;
            try
            {
                // The health call blocks until the cluster is yellow or 60 seconds pass, using the
                // base URL from `SearchSuggestionRestV1`.
                response =
                                WebTargetHelper.get(SearchSuggestionRestV1.getSearchBaseUrl()
                                                + "/_cluster/health?wait_for_status=yellow&timeout=60s");
                // Statuses other than 200 and 201 are logged as errors; otherwise the body is
                // parsed and its "status" field is logged, or "unknown" if the field is absent.
                if (!(response == null || response.getStatus() == 201 || response.getStatus() == 200))
                {
                    logger.error("ElasticSearch did not start in time, response code = " + response.getStatus());
                }
                else
                {
                    data = this.parseJSONString(response);
                    logger.info("ElasticSearch started and has status "
                                    + (data.has("status") ? data.getString("status") : "unknown"));
                }
            }
            catch (Exception e)
            {
                logger.error("Error occurred waiting for ElasticSearch to start", e);
            }
            // The poll job is scheduled only after foundation initialization, with its first run
            // delayed by `DELAYFIRSTCHECKFORNEWSYSTEMS` (config key `search.startup.delay`,
            // default 300).
            FoundationInitializedSignal.waitForFoundationInitialized();
            TPDJobScheduler.getInstance().schedulePeriodic(poll, DELAYFIRSTCHECKFORNEWSYSTEMS);
        }

        /**
         * Called from the shutdown hook. Closes the node once startElasticSearchSettings has set it.
         */
        public void stopES()
        {
            if (node != null)
            {
                node.close();
            }
        }

        /**
         * Reads the body as a string and wraps JSON errors or a null-body NPE in a
         * `BaseException`. The message quotes at most the first 1024 characters of the body.
         */
        private JSONObject parseJSONString(Response response) throws BaseException
        {
            String source = ResponseUtil.getObjectFromGet(response, String.class);
            try
            {
                return new JSONObject(source);
            }
            catch (JSONException | NullPointerException e)
            {
                throw new BaseException("Invalid JSON: \"" + StringUtils.substring(source, 0, 1024) + "\"", e);
            }
        }
    }

}
