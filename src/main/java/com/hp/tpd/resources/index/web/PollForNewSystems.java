/*
 * Runs as a periodic job that checks whether `SearchSuggestionRestV1` reports new sessions. When
 * it finds any, or whenever `TPDSPPlatform.isRunningOnSP()` is true, it sends an in-band PUT to
 * the search-suggestions REST endpoint using the internal local admin session token. Every active
 * run ends by calling `tickleSessions`. `ResourcesIndexRestApp` schedules the single shared
 * instance once search has started, and its shutdown hook calls `stopPolling`, after which each
 * later run returns at once.
 */
package com.hp.tpd.resources.index.web;

import com.hp.tpd.foundation.intercomm.SessionCommunicator;
import com.hp.tpd.foundation.web.util.InbandRestRequestUtil;
import com.hp.tpd.resources.index.web.v1.service.SearchSuggestionRestV1;
import com.hp.tpd.share.BaseException;
import com.hp.tpd.share.ServerConfig;
import com.hp.tpd.share.logger.Logger;
import com.tpd.inform.data.comm.TPDTrustedCredentials;
import com.tpd.inform.util.TPDPeriodicJob;
import com.tpd.inform.util.TPDSPPlatform;
import com.tpd.inform.util.TPDThreadContext;

import java.util.Collections;
import java.util.List;
import java.util.concurrent.TimeUnit;

import javax.ws.rs.core.Response;

class PollForNewSystems extends TPDPeriodicJob
{
    private final static Logger logger = Logger.getLogger(PollForNewSystems.class);

    /**
     * Built once at class load from `ServerConfig`'s URL base; it is the target of the PUT in
     * `checkForNewSystems`.
     */
    public final static String searchsuggestionsuri = ServerConfig.getUrlBase() + "/rest/index/search-suggestions";
    /**
     * Volatile because the shutdown-hook thread writes it while the scheduler thread reads it.
     */
    volatile Boolean continuePolling = true;

    public void checkForNewSystems()
    {
        // Starting from an empty list keeps the `size()` check below working when `getNewSessions`
        // throws.
        List<TPDTrustedCredentials> newTrustedCredentialList = Collections.emptyList();
        Response response = null;
        logger.debug("checkForNewSystems: Enter\n");
        if (!continuePolling)
        {
            logger.debug("Continue Polling is now FALSE\n");
            return;
        }

        try
        {
            newTrustedCredentialList = SearchSuggestionRestV1.getNewSessions(false);
        }
        catch (final BaseException e)
        {
            logger.warn("Exception occurred getting new sessions", e);
        }
        // The PUT is sent when there is at least one new session, or on every cycle when
        // `isRunningOnSP` is true, even with zero new sessions.
        if ((newTrustedCredentialList.size() != 0) || TPDSPPlatform.isRunningOnSP())
        {
            try
            {
                logger.debug("checkForNewSystems: Found " + newTrustedCredentialList.size()
                             + " entries, Call IndexServerResource\n");
                response = InbandRestRequestUtil.put(searchsuggestionsuri,
                                SessionCommunicator.getInternalLocalAdminSessiontoken(), null);
            }
            catch (final BaseException e)
            {
                logger.warn("Exception occurred initializaing ES for new sesssion", e);
            }
            // Both 201 and 200 count as success and only other statuses are logged. A null
            // response means the PUT threw, which was already logged above.
            if (response != null && response.getStatus() != 201)
            {
                if (response.getStatus() != 200)
                {
                    logger.warn("Failed to start ElasticSearch Settings and Mappings -- got this status code: "
                                + response.getStatus());
                }
            }
        }
        // Runs on every cycle whether or not new sessions were found or the PUT failed, but not
        // once polling has been stopped.
        SearchSuggestionRestV1.tickleSessions();
    }

    /**
     * Does not unschedule the job; it only makes later runs return before doing any work.
     */
    public void stopPolling()
    {
        continuePolling = false;

    }

    @Override
    protected String getThreadName()
    {
        return "PollForNewSystems";
    }

    @Override
    protected TPDThreadContext updateThreadContext(final TPDThreadContext context)
    {
        return context;
    }

    @Override
    public int getInterval()
    {
        // Paired with `getIntervalUnits`, this gives one run every 20 seconds with the default
        // value.
        return ResourcesIndexRestApp.CHECKFORNEWSYSTEMS;
    }

    @Override
    public TimeUnit getIntervalUnits()
    {
        return TimeUnit.SECONDS;
    }

    /**
     * Scheduler entry point, called once per period.
     */
    @Override
    public void _run()
    {
        checkForNewSystems();
    }
}
