/*
 * Serves a GET resource-index endpoint that turns a UI's category, query, sort and paging
 * parameters into an in-band request to a backend REST service and returns that service's JSON.
 * getCategoryResources picks one of three paths. With no category it runs an everything search.
 * When the query names "_uri" values it returns a totals-only answer. Otherwise
 * appendSsmcQueryParams builds a list request that RequestCacheFetchMethod runs, through
 * RequestCache when useCache allows it, and then stamps with MD5 "modified" hashes and
 * previous/next page URIs. Static state is shared by all instances: two listeners, registered once
 * under listenersLock, that invalidate or flush the cache; a per-session URI-to-UID map that is
 * cleared on every notification; and a per-thread map of the last listUID per category.
 */
package com.hp.tpd.resources.index.web.v1.service;

import com.google.common.base.Charsets;
import com.google.common.base.Throwables;
import com.google.common.hash.HashFunction;
import com.google.common.hash.Hasher;
import com.google.common.hash.Hashing;
import com.hp.tpd.foundation.intercomm.SessionCommunicator;
import com.hp.tpd.foundation.preferences.PreferenceChangeListener;
import com.hp.tpd.foundation.preferences.PreferenceChangeNotifier;
import com.hp.tpd.foundation.registration.PluginInfo;
import com.hp.tpd.foundation.web.util.InbandRestRequestUtil;
import com.hp.tpd.resources.index.uiview.v1.wrappers.search.EverythingSearchResponseWrapperV1;
import com.hp.tpd.resources.index.uiview.v1.wrappers.search.EverythingSearchResultWrapperV1;
import com.hp.tpd.share.BaseException;
import com.hp.tpd.share.HttpHeaderUtil;
import com.hp.tpd.share.ServerConfig;
import com.hp.tpd.share.ServerResource;
import com.hp.tpd.share.collections.BaseCollection;
import com.hp.tpd.share.logger.Logger;
import com.hp.tpd.share.logic.module.LogicModuleNotFoundException;
import com.hp.tpd.share.preferences.UserPreferences;
import com.hp.tpd.share.web.URIUtil;
import com.hp.tpd.share.web.cache.JSONWithString;
import com.hp.tpd.share.web.cache.RequestCache;
import com.hp.tpd.share.web.cache.RequestCacheException;
import com.hp.tpd.share.web.wrappers.util.WebUtil;
import com.tpd.inform.api.internal.tracker.TPDNotificationTracker;
import com.tpd.inform.api.internal.tracker.TPDNotificationTrackerListener;
import com.tpd.inform.data.notification.TPDNotificationType;
import com.tpd.inform.data.notification.TPDUpdateNotification;
import com.tpd.inform.data.util.TPDCollectionUtil;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.Callable;

import javax.ws.rs.Consumes;
import javax.ws.rs.GET;
import javax.ws.rs.HeaderParam;
import javax.ws.rs.Path;
import javax.ws.rs.Produces;
import javax.ws.rs.QueryParam;
import javax.ws.rs.core.Context;
import javax.ws.rs.core.GenericEntity;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;
import javax.ws.rs.core.UriInfo;

import org.apache.commons.lang3.StringUtils;
import org.codehaus.jackson.map.ObjectMapper;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

@Path("/index/resources")
public class ResourcesRestV1 extends ServerResource
{
	private static final Logger logger = Logger.getLogger(ResourcesRestV1.class);
	
	/**
	 * Incoming sort directions use the short suffixes, and appendSsmcQueryParams rewrites them to
	 * the long ones before calling the backend, so "name:asc" is sent as "name:ascending".
	 */
	private static final String ATLAS_ASCENDING = ":asc";
	private static final String ATLAS_DESCENDING = ":desc";
	private static final String SSMC_ASCENDING = ":ascending";
	private static final String SSMC_DESCENDING = ":descending";
	
	/**
	 * Keys read from, and written back into, the backend's collection JSON by
	 * setPreviousAndNextURI.
	 */
	private static final String TOTAL = "total";
	private static final String PREV_URI = "prevPageUri";
	private static final String NEXT_URI = "nextPageUri";
	
	/**
	 * Created by the first constructor call and kept for the life of the class; null means that
	 * registration has not happened yet.
	 */
	private static NotificationListener notificationListener;
	private static PreferenceChangeListener preferenceChangeListener;
	
	/**
	 * Guards the check-then-create of both listeners, so constructors racing on first use register
	 * one listener of each kind, not several.
	 */
	private static final Object listenersLock = new Object();
	
	/**
	 * Maps each session's full resource URI to its UID, or to null when unresolved, as that
	 * session sees it.
	 */
	private static final Map<String, String> resourceUri2Uid = Collections.synchronizedMap(new HashMap<String, String>());
	/**
	 * Holds the last listUID given for a single-category request on this thread, keyed by category.
	 */
	private static final ThreadLocal<Map<String, String>> category2ListUid = ThreadLocal.withInitial(HashMap::new);
	
	/**
	 * Each construction takes the lock, but registration happens only while a listener field is
	 * still null, so later instances only pay for the check.
	 */
	public ResourcesRestV1() throws LogicModuleNotFoundException
	{
		synchronized (listenersLock)
		{
			if (notificationListener == null)
			{
				notificationListener = new NotificationListener();
				// Registers the one shared listener once for each value in the category-to-type
				// map, so every type used by a category feeds cache invalidation.
				for (TPDNotificationType notificationType: PluginInfo.CATEGORY_2_NOTIFTYPE_MAP.values())
				{
					TPDNotificationTracker.getInstance().addListener(notificationListener, notificationType);
				}
			}

			if (preferenceChangeListener == null)
			{
				preferenceChangeListener = new PreferenceListener();
				PreferenceChangeNotifier.letMeKnowIfAnyPrefsChange(preferenceChangeListener);
			}
		}
	}
	
	/**
	 * Turns a backend update notification into cache invalidations by matching the update's type
	 * against each category's type in PluginInfo.CATEGORY_2_NOTIFTYPE_MAP.
	 */
	class NotificationListener implements TPDNotificationTrackerListener
	{
		@Override
		public void newUpdateNotification(TPDUpdateNotification update)
		{
			// The loop visits every category, so each category mapped to the update's type is
			// invalidated, not just the first match.
			for (String category: PluginInfo.CATEGORY_2_NOTIFTYPE_MAP.keySet())
			{
				if (PluginInfo.CATEGORY_2_NOTIFTYPE_MAP.get(category).equals(update.getType()))
				{
					if (update.getType().equals(TPDNotificationType.VLUN))
					{
						// VLUN notifications affect VV / VVS / Host / Host set data
						RequestCache.INSTANCE.invalidate("host-sets");
						RequestCache.INSTANCE.invalidate("hosts");
						RequestCache.INSTANCE.invalidate("virtual-volumes");
						RequestCache.INSTANCE.invalidate("vv-sets");
					}
					else
					{
						RequestCache.INSTANCE.invalidate(category);
					}
				}

				// virtual-volumes is also invalidated for flash cache, AO, QoS and remote-copy
				// updates; these are the same feature areas whose volume fields (isAfc, isAo,
				// isQos, isRemoteCopy) useCache refuses to cache.
				if (category.equals("virtual-volumes") && (update.getType().equals(TPDNotificationType.FLASH_CACHE)
						|| update.getType().equals(TPDNotificationType.AO)
						|| update.getType().equals(TPDNotificationType.QOS)
						|| update.getType().equals(TPDNotificationType.REMOTE_COPY)))
				{
					RequestCache.INSTANCE.invalidate(category);
				}
			}
	    // Any update clears the whole UID map for every session, so the next getResourceUID call
	    // for any path asks the backend again.
	    resourceUri2Uid.clear();
		}
	}
	
	/**
	 * Flushes the entire request cache on any preference change, rather than targeting single
	 * entries.
	 */
	class PreferenceListener implements PreferenceChangeListener
	{
		@Override
		public String user()
		{
			// Throws on every call; registration through letMeKnowIfAnyPrefsChange is expected
			// never to ask this listener for a user.
			throw new RuntimeException("This is never be called if used correctly in PreferencesChangeNotifier");
		}
		
		@Override
		public void preferencesChanged()
		{
			RequestCache.INSTANCE.flushCache();
		}
	}
	
	/**
	 * Returns 200 with an empty string body plus the standard headers; used when an everything
	 * search has neither query nor filter, or when its result cannot be parsed.
	 */
	private Response makeEmptyResponse()
	{
		// The anonymous subclass keeps the String type argument available at runtime for the
		// entity writer.
		GenericEntity<String> entity = new GenericEntity<String>("") {};
		return HttpHeaderUtil.addHeadersAndBuild(Response.ok(entity));
	}
	
	/**
	 * Every backend call in this class goes through this one in-band GET, carrying the caller's
	 * token, cookie and language along.
	 */
	private static Response getResponse(String requestURI, String sessionToken, String cookie, String acceptLanguage)
			throws BaseException
	{
		return InbandRestRequestUtil.get(requestURI, sessionToken, cookie, acceptLanguage);
	}
	
	/**
	 * Main entry point. Parameter shaping (categories, sort, userQuery, owner encoding,
	 * formatQuery) happens first, then the "_uri" and reference-URI special cases, then the list
	 * fetch. A 400 raised inside the final try becomes an empty collection, while failures before
	 * it (for example in the reference check) propagate to the caller.
	 */
	@GET
	@Produces(MediaType.APPLICATION_JSON + ";charset=UTF-8")
	@Consumes(MediaType.APPLICATION_JSON + ";charset=UTF-8")
	public Response getCategoryResources(
			@Context UriInfo uriInfo,
			@HeaderParam("Authorization") String sessionToken,
			@HeaderParam("Cookie") String cookie,
			@HeaderParam("Accept-Language") String acceptLanguage,
			@QueryParam("category") List<String> plainCategories,
			@QueryParam("_category") List<String> underscoreCategories,
			@QueryParam("fields") String fields,
			@QueryParam("sort") String sort,
			@QueryParam("start") Integer start,
			@QueryParam("count") String count,
			@QueryParam("referenceUri") String referenceUri,
			@QueryParam("padding") Integer padding,
			@QueryParam("query") String query,
			@QueryParam("userQuery") String userQuery,
			@QueryParam("filter") String filter,
			@QueryParam("noExtraFields") String noExtraFields,
			@QueryParam("noMembers") String noMembers,
			@QueryParam("listUID") String listUID,
			@QueryParam("SEARCH") String easterEgg)
					throws BaseException
	{
		// Invalid session tokens should have already been rejected,
		// but this is an extra sanity check.
		if (StringUtils.isEmpty(sessionToken))
		{
			// Answers 401 without calling the backend when the Authorization header is missing or
			// empty.
			return statusResponse(Response.Status.UNAUTHORIZED.getStatusCode());
		}
		
		// The field list may contain whitespace, so we have to remove spaces
		fields = (fields != null) ? fields.replaceAll("\\s+", "") : null;

		// 1. Determine relevant categories
		//    If the "plainCategories" field is not empty it takes precedence,
		//    otherwise use the underscore version if that is not empty.
		List<String> categories = null;
		// "category" wins over "_category" only when it has at least one value; an empty plain
		// list falls back to the underscore list.
		if (!TPDCollectionUtil.nullOrEmpty(plainCategories))
		{
			categories = plainCategories;
		}
		else if (!TPDCollectionUtil.nullOrEmpty(underscoreCategories))
		{
			categories = underscoreCategories;
		}

		String currentCategory = null;

		// With neither list set, control never reaches the category logic below; the everything
		// search handles the request.
		if (TPDCollectionUtil.nullOrEmpty(categories))
		{
			// Special case for the "everything" search.
			return buildEverythingResponse(filter, sessionToken, cookie, acceptLanguage, start, count, userQuery, listUID);
		}
		else if (listUID != null && categories.size() == 1)
		{
			// currentCategory is set only here, so getListUID returns a non-null value only for a
			// single-category request that supplied its own listUID in this same call.
			currentCategory = categories.get(0);
			category2ListUid.get().put(currentCategory, listUID);
		}

		// sort events by date and then id if it's sorted by date.
		for (String category : categories) {
			// For alerts sorted by creation time, adds id as a tie-breaker in the same direction.
			// "created:desc" becomes "created:desc,id:desc", and any sort without ":desc" gets
			// ",id:asc".
			if ("alerts".equals(category) && StringUtils.isNotEmpty(sort) && sort.contains("created")) {
				sort += ",id" + (sort.contains(ATLAS_DESCENDING) ? ATLAS_DESCENDING : ATLAS_ASCENDING);
			}
		}

		// Strip surrounding quotes from the search box text and unescape colons.
		if (StringUtils.isNotEmpty(userQuery))
		{
			// The length check keeps a lone quote character, which both starts and ends the
			// string, from being cut to an empty string; "\"vol1\"" becomes "vol1".
			if (userQuery.length() > 1 && userQuery.startsWith("\"") && userQuery.endsWith("\""))
			{
				userQuery = userQuery.substring(1, userQuery.length() - 1);
			}
			// The regex matches a backslash followed by a colon, so "a\:b" becomes "a:b".
			userQuery = userQuery.replaceAll("\\\\:", ":");
		}

    // Server-side fix for Session user with backslash in name when comparing with the 'owner' field
    if ((query != null) && (query.contains("owner")) && (query.contains("\\"))) {
      // Applies only when the query mentions owner and contains a backslash. The session's user
      // name is URL-encoded and replaced into the query, so "domain\admin" becomes
      // "domain%5Cadmin".
      String userName = SessionCommunicator.getSessionUserName(uriInfo.getBaseUri(), sessionToken);
      String encodedUserName = null;
      try {
        encodedUserName = URLEncoder.encode(userName, "UTF-8");
      } catch (UnsupportedEncodingException ex) {
        throw new BaseException(500, ex).setExtendedErrorMessage("SharedUtil.0027", new String[0]);
      }
      query = query.replace(userName, encodedUserName);
    }

		// 2. Build up the query parser.
		//    It will be used in various manipulations as needed for each case.
		QueryParamParser queryParser = new QueryParamParser(formatQuery(query, categories));

		// 3. Special case of queries on "_uri" values.
		//    This means that data related to a group of resources is needed.
		//    In this case we get the total across the resources and report that as the result.
		if (queryParser.containsKey("_uri"))
		{
			// Returns before any reference, sort or paging handling, because this path only
			// answers with totals.
			return buildTotalResponse(queryParser, uriInfo, sessionToken, cookie, acceptLanguage, userQuery, categories, currentCategory);
		}

		// 4. If a reference URI was provided, turn it into a "uid = (...)" query and add it to the existing query.
		//    This test may fail (e.g. if the user is not authorized to see the resource),
		//    in which case we need to detect and correct.
		String referenceUID = null;
		if (referenceUri != null)
		{
			// Resolution goes through the per-session UID map, so a path that failed once keeps
			// resolving to null until a notification clears that map.
			referenceUID = getResourceUID(uriInfo, referenceUri, sessionToken, cookie, acceptLanguage);
			// With an empty query there is nothing that could exclude the reference, so the
			// resolved UID is kept without the count check.
			if ((referenceUID != null) && (!queryParser.isEmpty()))
			{
				queryParser.addGroup("uid", referenceUID);
				// Counts the matches of the query AND uid=(referenceUID). A total other than 1
				// means the reference is outside the filtered set; the UID is then dropped, and
				// RequestCacheFetchMethod.call answers with an empty member list.
				if (getMembersCount(categories, uriInfo, queryParser, userQuery, getListUID(currentCategory), sessionToken, cookie, acceptLanguage).total != 1)
				{
					referenceUID = null;
				}
				// Takes the temporary uid group back out, so the toBql calls below see only the
				// caller's own query.
				queryParser.removeLastGroup();
			}
		}

		// 5. Get the results from the ssmc server.
		//    Use the cache if the categories and fields allow it, else call directly.
		try
		{
			// Base service URI for the categories; the SSMC parameters are appended next, and the
			// bare flags after them.
			String fullServiceURI = PluginInfo.getResourceURI(categories, uriInfo).toString();
			fullServiceURI = appendSsmcQueryParams(
					fullServiceURI, categories, fields, sort, start, count,
					referenceUID, padding, queryParser.toBql(), userQuery, filter, getListUID(currentCategory));
			// These flags are appended without values; only their presence matters.
			if (noExtraFields != null)
			{
				fullServiceURI += "&noExtraFields";
			}
			if (noMembers != null)
			{
				fullServiceURI += "&noMembers";
			}
			// Forwarded under the same parameter name, with the value unchanged.
			if (StringUtils.isNotEmpty(easterEgg))
			{
				fullServiceURI += "&" + "SEARCH" + "=" + easterEgg;
			}
			
			// 5.1 With a userQuery the number of matches may be less than the requested start.
			//     If that is the case, look up the resource at the requested start without
			//     the userQuery and restart at 1 using it as the reference.
			if (userQuery != null)
			{
				// Example: start 50 while only 12 resources match the userQuery. The item at
				// position 50 is fetched without the userQuery and with count "1". Its uid then
				// becomes the reference for a new request from start 1, with the userQuery
				// restored.
				Totals counts = getMembersCount(categories, uriInfo, queryParser, userQuery, getListUID(currentCategory), sessionToken, cookie, acceptLanguage);
				if (start != null && counts.total < start)
				{
					String startURI = appendSsmcQueryParams(
							PluginInfo.getResourceURI(categories, uriInfo).toString(), categories, fields, sort, start, "1",
							referenceUID, padding, queryParser.toBql(), null, filter, getListUID(currentCategory));
					Response response = getResponse(startURI, sessionToken, cookie, acceptLanguage);
					if (response.getStatus() == Response.Status.OK.getStatusCode())
					{
						JSONObject getData = InbandRestRequestUtil.serializeToJSON(response);
						response.close();
						try
						{
							// A response with an empty members array throws JSONException here,
							// which is rethrown unchecked.
							String resourceUID = getData.getJSONArray("members").getJSONObject(0).getString("uid");
							fullServiceURI =
									appendSsmcQueryParams(
											PluginInfo.getResourceURI(categories, uriInfo).toString(),
											categories, fields, sort, 1, count, resourceUID, padding, queryParser.toBql(), userQuery, filter, getListUID(currentCategory));
						}
						catch (JSONException e)
						{
							throw Throwables.propagate(e);
						}
					}
					else
					{
						if (logger.isDebugEnabled())
						{
							logger.debug(5, "The response from InbandRestRequestUtil.get was not OK. Status: " + response.getStatus() + ", URI: " + startURI + ".");
						}
						String entityText = InbandRestRequestUtil.serializeToString(response);
						response.close();
						// Passes the backend's status, body and media type straight back to the
						// caller.
						return customError(response.getStatus(), entityText, response.getMediaType());
					}
				}
			}

			// 5.2 Fetch the data, through the cache where possible
			RequestCacheFetchMethod fetch = new RequestCacheFetchMethod(
					fullServiceURI, sessionToken, cookie, acceptLanguage,
					referenceUri, referenceUID, uriInfo, categories,
					fields, sort, queryParser, userQuery, getListUID(currentCategory));

			// The cache decision and every loader failure are handled inside buildResponse.
			return buildResponse(fetch);
		}
		catch (BaseException e)
		{
			// A 400 from this block, such as the unknown sort direction raised by
			// appendSsmcQueryParams, yields an empty collection with total 0 instead of an error.
			if (e.getHttpStatusCode() == 400)
			{
				// A bad request results in an empty collection.
				BaseCollection collection = new BaseCollection();
				collection.setStart(0);
				collection.setMembers(new ArrayList<>());
				collection.setTotal(0);
				return super.okResponse(collection);
			}
			else
			{
				throw e;
			}
		}
	}

	/**
	 * Rewrites the raw query for the backend. When categories is non-empty the result is never
	 * null, because a null query first becomes "". Tasks and alerts gain exclusion clauses unless
	 * the activity-show-system-tasks preference is anything other than "false".
	 */
	private String formatQuery(String query, List<String> categories)
	{
		// searches use category instead of _category
		if (query != null)
		{
			// Every occurrence is replaced, so "_category:hosts" becomes "category:hosts".
			query = query.replace("_category", "category");
		}

		for (String category : categories)
		{
			String systemTask = UserPreferences.getPreferenceValue("activity-show-system-tasks", "false");
			if(query == null)
			{
				query = "";
			}
			if ("tasks".equals(category) && "false".equals(systemTask)) {
				// All double quotes are removed before the clause is added and the whole query is
				// rewrapped, so the result has one outer pair. For tasks with a null query this
				// gives "\"NOT hidden:'true'\"".
				query = query.replace("\"", "");
				if (query.isEmpty())
					query = "NOT hidden:'true'";
				else
					query += " AND NOT hidden:'true'";
				query = "\"" + query + "\"";
			}
			if ("alerts".equals(category) && "false".equals(systemTask)) {
				// When both tasks and alerts are requested the clauses stack: "\"NOT
				// hidden:'true'\"" is unwrapped, extended, and becomes "\"NOT hidden:'true' AND
				// NOT service:'true'\"".
				query = query.replace("\"", "");
				if (query.isEmpty())
					query = "NOT service:'true'";
				else
					query += " AND NOT service:'true'";
				query = "\"" + query + "\"";
			}
		}

		if (query != null) {
			// Same backslash-colon unescaping as for userQuery, applied after the clauses are
			// added.
			query = query.replaceAll("\\\\:", ":");
		}
		return query;
	}
	
	/**
	 * A null category, which covers every request that did not pass a listUID for exactly one
	 * category, gives null, so no listUID is sent to the backend.
	 */
	private String getListUID(String category) {
		if (category != null && category2ListUid.get().containsKey(category)) {
			return category2ListUid.get().get(category);
		}
		return null;
	}

	/**
	 * Returns false as soon as any category fails a check, so one uncacheable category disables
	 * caching for a whole multi-category request.
	 */
	private boolean useCache(List<String> categories, String fields)
	{
		for (String category : categories)
		{
			// A category without a notification type is never invalidated by NotificationListener,
			// so its entries could stay stale.
			if (!PluginInfo.CATEGORY_2_NOTIFTYPE_MAP.containsKey(category))
			{
				return false;
			}
			if (category.equals("flash-cache"))
			{
				// Notifications for flash cache are not dependable,
				// making the cache useless.
				return false;
			}
			if ((category.equals("hw-ports")) && (fields != null) && (fields.contains("Rate")))
			{
				// These values should not be cached because they are computed
				// only using a time basis, such that the cache falsely results
				// in the same elements being the highest throughput each time.
				return false;
			}
			if ((category.equals("virtual-volumes")) && (fields != null) && ((fields.contains("isAfc")) || (fields.contains("isAo"))
					|| (fields.contains("isQos")) || (fields.contains("isRemoteCopy"))))
			{
				// These fields change without any notifications,
				// so we can't cache them.
				return false;
			}
			if (category.equals("user-connections"))
			{
				return false;
			}
			if (category.equals("users"))
			{
				return false;
			}
		}
		return true;
	}
	
	/**
	 * Has two modes. With no userQuery it can fetch a single resource named by a "_uri:" filter
	 * and wrap it as a one-member list. Otherwise it runs a search-suggestions query and reshapes
	 * the hits into an EverythingSearchResponseWrapperV1.
	 */
	private Response buildEverythingResponse(
			String filter,
			String sessionToken,
			String cookie,
			String acceptLanguage,
			Integer start,
			String count,
			String userQuery,
			String listUID)
					throws BaseException
  {
	  // Handle the filter / direct URI request.
		if (userQuery == null)
		{
			if (filter == null)
			{
				// With neither a userQuery nor a filter there is nothing to look up.
				return makeEmptyResponse();
			}
			else
			{
				// We only support _uri:/rest/xyz
				String filterPrefix = "_uri:";
				// A filter without the "_uri:" prefix falls through to the suggestions search
				// below, with a null userQuery.
				if (filter.startsWith(filterPrefix))
				{
					filter = filter.substring(filterPrefix.length());
					// For example "_uri:/rest/hosts/7" gives the configured URL base followed by
					// "/rest/hosts/7".
					String url = ServerConfig.getUrlBase() + filter;
					// The text after the prefix must be a path, and the combined URL must keep the
					// base's scheme, host and port with no user-info; otherwise the request is
					// rejected with 400.
					if (!filter.startsWith("/") || !isOnServerBase(url))
					{
						throw new BaseException("Invalid _uri filter", 400);
					}

					// get the data
					Response response = getResponse(url, sessionToken, cookie, acceptLanguage);
					JSONObject getData = InbandRestRequestUtil.serializeToJSON(response);
					JSONObject json = new JSONObject();
					try
					{
						// Build up a proper list to return based on the data returned
						moveNestedObjectUp(getData);
						JSONArray members = new JSONArray();
						members.put(getData);
						if (getData.has("links"))
							json.put("links", getData.get("links"));
						if (getData.has("uri"))
							json.put("uri", getData.get("uri"));
						if (getData.has("metadata"))
							json.put("metadata", getData.get("metadata"));
						json.put("members", members);
	        }
	        catch (JSONException e)
	        {
						throw Throwables.propagate(e);
					}
					finally
					{
						// Closes the response whether or not building the list succeeded.
						response.close();
					}
					GenericEntity<String> entity = new GenericEntity<String>(json.toString()) {};
					return HttpHeaderUtil.addHeadersAndBuild(Response.ok(entity));
				}
			}
		}

		// Start, count and listUID are passed through unchanged; unlike list requests, no sort or
		// BQL is added.
		String everythingURI = buildEverythingURI(start, count, userQuery, listUID);
		// Get the results from the ssmc server.
		Response response = getResponse(everythingURI, sessionToken, cookie, acceptLanguage);
		if (response.getStatus() != Response.Status.OK.getStatusCode())
		{
			if (logger.isDebugEnabled())
			{
				logger.debug(5, "The response from InbandRestRequestUtil.get was not OK. Status: " + response.getStatus() + ", URI: " + everythingURI + ".");
			}
			String entityText = InbandRestRequestUtil.serializeToString(response);
			response.close();
			return customError(response.getStatus(), entityText, response.getMediaType());
		}
		JSONObject getData = InbandRestRequestUtil.serializeToJSON(response);
		response.close();

		// Process the one-off Everything search response from the ssmc server.
		EverythingSearchResultWrapperV1 resultWrapper = new EverythingSearchResultWrapperV1();
		try
		{
			resultWrapper.populate(getData);
		}
		catch (JSONException e)
		{
			logger.warn("Exception occurred while building the Everything search result wrapper.", e);
			// A result that cannot be parsed is logged and answered with an empty 200 body, not an
			// error.
			return makeEmptyResponse();
		}

		// Build the Everything search response
		EverythingSearchResponseWrapperV1 responseWrapper = new EverythingSearchResponseWrapperV1(
				start,
				count,
				resultWrapper.getTotalHits(),
				resultWrapper.getTotalHits(),
				resultWrapper.getHitsList());

		// Return the response
		ObjectMapper mapper = WebUtil.initResolverObjectMapper();
		String jsonResponse;
		try
		{
			jsonResponse = mapper.writeValueAsString(responseWrapper);
		}
		catch (IOException e)
		{
			return super.serverErrorResponse("Exception occurred while formatting JSON response for Everything search result: " + e.toString());
		}
		GenericEntity<String> entity = new GenericEntity<String>(jsonResponse) {};
		return HttpHeaderUtil.addHeadersAndBuild(Response.ok(entity));
	}
	
	/**
	 * Answers with totals only. Each "_uri" value is resolved to a UID, and unresolved ones are
	 * dropped. Because of the Set, duplicates collapse: three URIs of which two resolve to the
	 * same UID give 1. With UIDs and a BQL query present, the total is the number of those UIDs
	 * that also match the query; otherwise it is the number of resolved UIDs.
	 */
	private Response buildTotalResponse(
			QueryParamParser queryParser,
			UriInfo uriInfo,
			String sessionToken,
			String cookie,
			String acceptLanguage,
			String userQuery,
			List<String> categories, String currentCategory)
					throws BaseException
  {
	  Set<String> URIs = queryParser.getValues("_uri", true);
	  Set<String> UIDs = new HashSet<String>();
	  for (String URI: URIs)
	  {
	    String UID = getResourceUID(uriInfo, URI, sessionToken, cookie, acceptLanguage);
	    if (UID != null)
	    {
	      UIDs.add(UID);
	    }
	  }

	  Totals totals = new Totals();
		if ((!UIDs.isEmpty())
				&& (queryParser.toBql() != null))
	  {
	    // Count only the resources that also match the query.
	    queryParser.addGroup("uid", UIDs.toArray(new String[UIDs.size()]));
	    totals = getMembersCount(categories, uriInfo, queryParser, userQuery, getListUID(currentCategory), sessionToken, cookie, acceptLanguage);
	  }
	  else
	  {
	    totals.total = UIDs.size();
	    totals.unfilteredTotal = UIDs.size();
	  }
	  BaseCollection collection = new BaseCollection();
	  collection.setStart(0);
	  collection.setMembers(new ArrayList<>());
	  collection.setTotal(totals.total);
	  collection.setUnfilteredTotal(totals.unfilteredTotal);
	  return super.okResponse(collection);
  }

	/**
	 * Fetches through RequestCache when useCache allows it, otherwise directly. Loader failures
	 * are unwrapped into the backend's own error response or status where possible.
	 */
	private Response buildResponse(RequestCacheFetchMethod fetch) throws BaseException
	{
		JSONWithString getData;
		try
		{
			if (useCache(fetch.categories, fetch.fields))
			{
				// Use the cache
				RequestCache.RequestKey key = RequestCache.INSTANCE.makeKey(
						fetch.fullRequestUri,
						fetch.sessionToken,
						fetch.cookie,
						fetch.acceptLanguage,
						fetch.categories);
				// fetch.call() is wrapped as the loader handed to the cache, so on this path the
				// backend request and post-processing run through the cache.
				getData = RequestCache.INSTANCE.get(key, () -> new JSONWithString(fetch.call()));
				// A cached value without its string form is treated as bad. It is logged with its
				// key, evicted, and replaced by a direct fetch whose result is not stored again
				// here.
				if (getData.string == null)
				{
					logger.error("The cached resource request was bad. Fetching directly. Key = \"" + key.toString() + "\", " + "number of entries in the object = " + getData.obj.names().length() + ".");
					RequestCache.INSTANCE.invalidate(key);
					getData = new JSONWithString(fetch.call());
				}
			}
			else
			{
				// This query is not cacheable
				getData = new JSONWithString(fetch.call());
			}
		}
		catch (Exception e)
		{
			// The order matters: a RequestCacheException, whether thrown directly or wrapped as a
			// cause by the cache, keeps the backend's body; a BaseException gives its status;
			// anything else becomes a generic BaseException.
			if (e instanceof RequestCacheException)
			{
				return buildErrorResponse((RequestCacheException)e);
			}
			else if (e.getCause() instanceof RequestCacheException)
			{
				return buildErrorResponse((RequestCacheException)e.getCause());
			}
			else if (e instanceof BaseException)
			{
				return statusResponse((BaseException)e);
			}
			else if (e.getCause() instanceof BaseException)
			{
				return statusResponse((BaseException)e.getCause());
			}
			else
			{
				throw new BaseException("There was an error while servicing the REST request.", e);
			}
		}
		GenericEntity<String> entity = new GenericEntity<String>(getData.string) {};
		return HttpHeaderUtil.addHeadersAndBuild(Response.ok(entity));
	}
	

	private static boolean isOnServerBase(String url)
	{
		try
		{
			URI base = new URI(ServerConfig.getUrlBase());
			URI target = new URI(url);
			return target.getRawUserInfo() == null
					&& StringUtils.equalsIgnoreCase(base.getScheme(), target.getScheme())
					&& StringUtils.equalsIgnoreCase(base.getHost(), target.getHost())
					&& base.getPort() == target.getPort();
		}
		catch (URISyntaxException e)
		{
			return false;
		}
	}

	/**
	 * Copies every key of a nested "object" onto the top level, overwriting same-named keys, and
	 * then drops "object". {"uri":"a","object":{"uid":"1","uri":"b"}} becomes
	 * {"uri":"b","uid":"1"}; without "object" the data is left as it was.
	 */
	private void moveNestedObjectUp(JSONObject getData) throws JSONException {
		JSONObject o = getData.optJSONObject("object");
    if (o != null)
    {
			for (Iterator keys = o.keys(); keys.hasNext(); )
			{
				String k = (String) keys.next();
				getData.put(k, o.get(k));
			}
		}
		getData.remove("object");
	}
	
	/**
	 * All fields start at zero, and getMembersCount returns that all-zero instance when the counts
	 * cannot be read.
	 */
	private class Totals
	{
		public int count;
		public int total;
		public int unfilteredTotal;
		
	}

	/**
	 * Asks the backend only for uid, with noExtraFields and noMembers, so the reply carries counts
	 * without member data. If a count key is missing the result is all zeros; the reference check
	 * then drops the reference, and step 5.1 treats any positive start as past the end.
	 */
	private Totals getMembersCount(List<String> categories, UriInfo uriInfo, QueryParamParser queryParser, String userQuery, String listUID, String sessionToken, String cookie, String acceptLanguage)
			throws BaseException
	{
		String fullServiceURI = PluginInfo.getResourceURI(categories, uriInfo).toString();
		fullServiceURI = appendSsmcQueryParams(fullServiceURI, categories, "uid", null, null, null, null, null, queryParser.toBql(), userQuery, null, listUID);
		fullServiceURI += "&noExtraFields&noMembers";
		
		Response response = getResponse(fullServiceURI, sessionToken, cookie, acceptLanguage);
		try
		{
			if (response.getStatus() == Response.Status.OK.getStatusCode())
			{
				JSONObject getData = InbandRestRequestUtil.serializeToJSON(response);
				Totals totals = new Totals();
				totals.count = getData.getInt("count");
				totals.total = getData.getInt("total");
				totals.unfilteredTotal = getData.getInt("unFilteredTotal");
				return totals;
			}
			else
			{
				if (logger.isDebugEnabled())
				{
					logger.debug(5, "The response from InbandRestRequestUtil.get was not OK. Status: " + response.getStatus() + ", URI: " + fullServiceURI + ".");
				}
				Object entity = response.getEntity();
				if (entity instanceof Exception)
				{
					// An Exception entity is kept as the cause, so its trace survives into the
					// BaseException.
					throw new BaseException("The members count response was not OK.", response.getStatus(), (Exception)entity);
				}
				else
				{
					throw new BaseException("The members count response was not OK.", response.getStatus());
				}
			}
		}
		catch (JSONException e)
		{
			logger.error("Failed to get a \"total\" value from the JSON.", e);
			return new Totals();
		}
		finally
		{
			// The response is closed on every path, including the JSON failure and the thrown
			// errors.
			response.close();
		}
	}

	/**
	 * The cache key is the session token and the full URI including the uid field parameter, so
	 * paths that differ only in form are looked up separately.
	 */
	public static String getResourceUID(UriInfo uriInfo, String singlePath, String sessionToken, String cookie, String acceptLanguage) throws BaseException
  {
	  // Requests only the uid field of the single resource, so the lookup reply stays small.
	  String fullResourceURI = URIUtil.buildServiceURI(uriInfo.getBaseUri(), singlePath).toString();
	  fullResourceURI = appendSsmcQueryParams(fullResourceURI, null, "uid", null, null, null, null, null, null, null, null, null);
	  
	  // The key includes the session token because two sessions can be allowed to see different
	  // resources.
	  String cacheKey = sessionToken + " " + fullResourceURI;
	  if (resourceUri2Uid.containsKey(cacheKey))
	  {
	    // containsKey rather than a null check, so a cached null, meaning the path did not
	    // resolve, is returned without asking the backend again.
	    return resourceUri2Uid.get(cacheKey);
	  }
	  
	  Response response = getResponse(fullResourceURI, sessionToken, cookie, acceptLanguage);
	  try
	  {
	    String uid;
	    if (response.getStatus() == Response.Status.OK.getStatusCode())
	    {
	      try
	      {
	        JSONObject getData = InbandRestRequestUtil.serializeToJSON(response);
	        // Some of the APIs have a nested "object", others not.
	        if (getData.has("object"))
	        {
	          uid = getData.getJSONObject("object").getString("uid");
	        }
	        else
	        {
	          uid = getData.getString("uid");
	        }
	      }
	      catch (JSONException e)
	      {
	        // If the URI does not retrieve any resources,
	        // we may have an unexpected JSON below the top level.
	        uid = null;
	      }
	    }
	    else
	    {
	      if (logger.isDebugEnabled())
	      {
	        logger.debug(5, "The response from InbandRestRequestUtil.get was not OK. Status: " + response.getStatus() + ", URI: " + fullResourceURI + ".");
	      }
	      uid = null;
	    }
	    // Failures are stored as null as well, so until a notification clears the map they are not
	    // retried.
	    resourceUri2Uid.put(cacheKey, uid);
	    return uid;
	  }
	  finally
	  {
	    response.close();
	  }
  }
	
	/**
	 * Builds the backend query string. bqlQuery and userQuery are combined with AND, and the
	 * userQuery becomes a name-like BQL clause. Short sort suffixes are translated to long ones.
	 * Any other parameter that is null is simply left out.
	 */
	private static String appendSsmcQueryParams(
			String serviceURI,
			List<String> categories,
			String fields,
			String sort,
			Integer start,
			String count,
			String referenceUID,
			Integer padding,
			String bqlQuery,
			String userQuery,
			String filter,
			String listUID)
					throws BaseException
	{
		UrlQueryBuilder urlQueryBuilder = new UrlQueryBuilder();
		if (categories != null)
		{
			urlQueryBuilder.addCategory(categories);
		}
		if (listUID != null)
		{
			urlQueryBuilder.addListUid(listUID);
		}
		if (fields != null)
		{
			urlQueryBuilder.addFields(fields);
		}
		String bqlUserQuery = null;
		if (userQuery != null)
		{
			bqlUserQuery = QueryParamParser.makeBqlLike("name", userQuery);
		}
		if ((bqlQuery != null) && (bqlUserQuery != null))
		{
			urlQueryBuilder.addBql("AND", bqlQuery, bqlUserQuery);
		}
		else if (bqlQuery != null)
		{
			urlQueryBuilder.addBql(bqlQuery);
		}
		else if (bqlUserQuery != null)
		{
			urlQueryBuilder.addBql(bqlUserQuery);
		}
		if (filter != null)
		{
			urlQueryBuilder.addFilter(filter);
		}
		if (sort != null)
		{
			String ourSort = sort;
			// This test must come first because ":ascending" contains ":asc". Checking the short
			// form first would turn "name:ascending" into "name:ascendingending". Long forms are
			// passed through unchanged, with a warning.
			if (ourSort.contains(SSMC_ASCENDING) || ourSort.contains(SSMC_DESCENDING))
			{
				logger.warn("Invalid sort direction: " + ourSort);
			}
			else if (ourSort.contains(ATLAS_ASCENDING) || ourSort.contains(ATLAS_DESCENDING))
			{
				// Add the "ending" to the direction
				ourSort = ourSort.replaceAll(ATLAS_ASCENDING, SSMC_ASCENDING);
				ourSort = ourSort.replaceAll(ATLAS_DESCENDING, SSMC_DESCENDING);
			}
			else
			{
				// A sort with no direction at all, such as "name", fails with 400, which
				// getCategoryResources turns into an empty collection.
				logger.error("Unknown sort direction: " + ourSort);
				throw new BaseException("Unknown sort direction", 400);
			}
			urlQueryBuilder.addSort(ourSort);
		}
		if (start != null)
		{
			urlQueryBuilder.addStart(start);
		}
		if (count != null)
		{
			urlQueryBuilder.addCount(count);
		}
		if (referenceUID != null)
		{
			urlQueryBuilder.addReferenceUID(referenceUID);
		}
		if (padding != null)
		{
			urlQueryBuilder.addPadding(padding);
		}
		return serviceURI + urlQueryBuilder.toString();
	}

	/**
	 * Builds page links back to this endpoint, not to the backend. The sort keeps the caller's
	 * short suffixes, the query is passed in whatever form the caller gives (setPreviousAndNextURI
	 * supplies the Lucene form), and userQuery stays its own parameter instead of being folded
	 * into BQL.
	 */
	private String buildPrevOrNextURI(URI absoluteURI,
			List<String> categories,
			String fields,
			String sort,
			Integer start,
			String count,
			String query,
			String userQuery,
			String listUID)
	{
		UrlQueryBuilder urlQueryBuilder = new UrlQueryBuilder();
		if (categories != null)
		{
			urlQueryBuilder.addCategory(categories);
		}
		if (fields != null)
		{
			urlQueryBuilder.addFields(fields);
		}
		if (query != null)
		{
			urlQueryBuilder.addBql(query);
		}
		if (sort != null)
		{
			urlQueryBuilder.addSort(sort);
		}
		if (start != null)
		{
			urlQueryBuilder.addStart(start);
		}
		if (count != null)
		{
			urlQueryBuilder.addCount(count);
		}
		if (userQuery != null)
		{
			urlQueryBuilder.addUserQuery(userQuery);
		}
		if (listUID != null)
		{
			urlQueryBuilder.addListUid(listUID);
		}
		return absoluteURI.toString() + urlQueryBuilder.toString();
	}

	/**
	 * Targets the search-suggestions service under the configured URL base; only the parameters
	 * that are set are added.
	 */
	private String buildEverythingURI(Integer start, String count, String userQuery, String listUID)
	{
		UrlQueryBuilder urlQueryBuilder = new UrlQueryBuilder();
		if (userQuery != null)
		{
			urlQueryBuilder.addUserQuery(userQuery);
		}
		if (start != null)
		{
			urlQueryBuilder.addStart(start);
		}
		if (count != null)
		{
			urlQueryBuilder.addCount(count);
		}
		if (listUID != null)
		{
			urlQueryBuilder.addListUid(listUID);
		}
		// Handle "everythingSearch"
		return ServerConfig.getUrlBase() + "/rest/index/search-suggestions" + urlQueryBuilder.toString();
	}

	/**
	 * Turns the backend response carried by a RequestCacheException into the caller's error. An
	 * Exception entity becomes a plain-text stack trace. If reading the response fails as well,
	 * the exception's own message and trace are returned with the same status and a fixed
	 * service-version header.
	 */
	private Response buildErrorResponse(RequestCacheException requestCacheException)
	{
		Response response = requestCacheException.getResponse();
		try
		{
			if (response.getEntity() instanceof Exception)
			{
				String stacktrace = Throwables.getStackTraceAsString((Exception)response.getEntity());
				return customError(response.getStatus(), stacktrace, MediaType.TEXT_PLAIN_TYPE);
			}
			else
			{
				String entityText = InbandRestRequestUtil.serializeToString(response);
				return customError(response.getStatus(), entityText, response.getMediaType());
			}
		}
		catch (Exception ex)
		{
			int statusCode = response.getStatus();
			String errorText = requestCacheException.getMessage() + ", Exception = " + Throwables.getStackTraceAsString(requestCacheException);
			return Response.status(statusCode)
					.type(MediaType.TEXT_PLAIN_TYPE)
					.header("X_HP-CHRP-Service-Version", "1.0.4")
					.entity(errorText)
					.build();
		}
	}

	/**
	 * Captures everything one list request needs, so the fetch and its post-processing can run
	 * later as the cache loader or be called directly; the instance is never changed after
	 * construction.
	 */
	private class RequestCacheFetchMethod implements Callable<JSONObject>
	{
		private final String fullRequestUri;
		private final String sessionToken;
		private final String cookie;
		private final String acceptLanguage;
		private final String referenceUri;
		private final String referenceUID;
		private final UriInfo uriInfo;
		private final List<String> categories;
		private final String fields;
		private final String sort;
		private final QueryParamParser queryParser;
		private final String userQuery;
		private final String listUID;
		
		public RequestCacheFetchMethod(
				String fullRequestUri,
				String sessionToken,
				String cookie,
				String acceptLanguage,
				String referenceUri,
				String referenceUID,
				UriInfo uriInfo,
				List<String> categories,
				String fields,
				String sort,
				QueryParamParser queryParser,
				String userQuery,
				String listUID)
		{
			this.fullRequestUri = fullRequestUri;
			this.sessionToken = sessionToken;
			this.cookie = cookie;
			this.acceptLanguage = acceptLanguage;
			this.referenceUri = referenceUri;
			this.referenceUID = referenceUID;
			this.uriInfo = uriInfo;
			this.categories = categories;
			this.fields = fields;
			this.sort = sort;
			this.queryParser = queryParser;
			this.userQuery = userQuery;
			this.listUID = listUID;
		}

		@Override
		public JSONObject call() throws RequestCacheException, BaseException
		{
			// A non-OK response is thrown without being closed, so buildErrorResponse can still
			// read its entity.
			Response response = getResponse(this.fullRequestUri, this.sessionToken, this.cookie, this.acceptLanguage);
			if (response.getStatus() != Response.Status.OK.getStatusCode())
			{
				// The loader should throw this exception.
				if (logger.isDebugEnabled())
				{
					logger.debug(5, "The response from InbandRestRequestUtil.get was not OK. Status: " + response.getStatus() + ", URI: " + this.fullRequestUri + ".");
				}
				throw new RequestCacheException(response);
			}
			JSONObject data = InbandRestRequestUtil.serializeToJSON(response);
			response.close();
			// Hashes are computed on the full backend data, before the members may be emptied
			// below.
			computeModifiedHashes(data);
			// Matches the case in getCategoryResources where the reference was given but not
			// resolved or failed the count check. Members, count and start are reset while total
			// keeps the backend's value, and no page links are added.
			if ((this.referenceUri != null) && (this.referenceUID == null))
			{
				// The user asked for resources around a reference resource, but that resource
				// could not be resolved. We have to handle this as a special case to produce an
				// empty list as our response.
				try
				{
					data.put("members", new ArrayList());
					data.put("count", 0);
					data.put("start", 0);
				}
				catch (JSONException e)
				{
					throw new BaseException("Failed to reset property in the response to empty.");
				}
			}
			else
			{
				// This is a normal query. Add the previous and next page URIs.
				try
				{
					// The links carry the parser's Lucene form of the query, while the backend
					// request used its BQL form.
					setPreviousAndNextURI(data, this.uriInfo, this.categories, this.fields, this.sort, this.queryParser.toLucene(), this.userQuery, this.listUID);
				}
				catch (JSONException e)
				{
					throw new BaseException("Failed to set prevPageUri and nextPageUri properties.");
				}
			}

			return data;
		}

		// Stores MD5 hashes of the members, column summary and column headers as "modified" values
		private void computeModifiedHashes(JSONObject getData)
		{
			HashFunction hf = Hashing.md5();
			try
			{
				Hasher membersHasher = hf.newHasher();
				if (getData.has("members"))
				{
					JSONArray members = getData.getJSONArray("members");
					for (int i = 0; i < members.length(); i++)
					{
						JSONObject entry = members.getJSONObject(i);
						Hasher hasher = hf.newHasher();
						for (Iterator<String> it = entry.keys(); it.hasNext();)
						{
							String key = it.next();
							String value = entry.getString(key);
							hasher.putString(value, Charsets.UTF_8);
						}
						String hash = hasher.hash().toString();
						if (entry.has("modified"))
						{
							entry.remove("modified");
						}
						entry.put("modified", hash);
						membersHasher.putString(hash, Charsets.UTF_8);
					}
				}
				if (getData.has("modified"))
				{
					getData.remove("modified");
				}
				getData.put("modified", membersHasher.hash().toString());
				
				if (getData.has("columnSummary"))
				{
			    Hasher hasher = hf.newHasher();
			    JSONObject members = getData.getJSONObject("columnSummary");
			    for (Iterator<String> it = members.keys(); it.hasNext();)
			    {
			      String key = it.next();
			      String value = members.getString(key);
			      hasher.putString(value, Charsets.UTF_8);
			    }
			    String hash = hasher.hash().toString();
			    if (members.has("modified"))
			    {
			    	members.remove("modified");
			    }
			    members.put("modified", hash);
			    }

		    if (getData.has("metadata"))
		    {
		      JSONObject metadata = getData.getJSONObject("metadata");
		      if (metadata.has("columnHeaders"))
		      {
		        Hasher hasher = hf.newHasher();
		        JSONArray columnHeaders = metadata.getJSONArray("columnHeaders");
		        for (int i = 0; i < columnHeaders.length(); i++)
		        {
		          JSONObject header = columnHeaders.getJSONObject(i);
		          for (Iterator<String> it = header.keys(); it.hasNext();)
		          {
		            String key = it.next();
		            String value = header.getString(key);
		            hasher.putString(value, Charsets.UTF_8);
		          }
		        }
		        String hash = hasher.hash().toString();
		        if (metadata.has("columnHeadersModified"))
		        {
		        	metadata.remove("columnHeadersModified");
		        }
		        metadata.put("columnHeadersModified", hash);
		      }
		    }
			}
			catch (JSONException e)
			{
				logger.error("A JSON exception occurred when computing modified hashes.", e);
			}
		}

		private void setPreviousAndNextURI(JSONObject getData,
				UriInfo uriInfo,
				List<String> categories,
				String fields,
				String sort,
				String query,
				String userQuery,
				String listUID
				)
						throws JSONException
		{
			// Example: start 10, count 20, total 100 gives a previous link at start 0 with count
			// 10 and a next link at start 30 with count 20. Start 40, count 20, total 50 gives a
			// previous link at start 20 and no next link, since 60 >= 50.
			final int responseStart;
			// Some responses do not return a start.
			if (getData.has("start"))
			{
				responseStart = getData.getInt("start");
			}
			else
			{
				responseStart = 0;
			}
			// count and total must be present; a missing key throws JSONException, which call()
			// turns into a BaseException.
			final int responseCount = getData.getInt("count");
			final int total = getData.getInt(TOTAL);

			if (responseStart > 0)
			{
				// Set the "Previous" URI.
				int previousStart = responseStart - responseCount;
				if (previousStart < 0)
				{
					previousStart = 0;
				}
				// The previous count is clipped to the gap before responseStart, so the previous
				// page ends where this one starts rather than overlapping it.
				final int previousCount = responseStart - previousStart;
				getData.put(PREV_URI, buildPrevOrNextURI(
						uriInfo.getAbsolutePath(),
						categories,
						fields,
						sort,
						previousStart,
						String.valueOf(previousCount),
						query,
						userQuery,
						listUID));
			}
			else
			{
				getData.remove(PREV_URI);
			}
			final int nextStart = responseStart + responseCount;
			if (nextStart >= total)
			{
				getData.remove(NEXT_URI);
			}
			else
			{
				int nextCount = responseCount;
				// The last page is shortened to what remains. With start 0, count 20 and total 35,
				// the next link asks for start 20 and count 15.
				if (nextStart + responseCount > total)
				{
					nextCount = total - nextStart;
				}
				getData.put(NEXT_URI, buildPrevOrNextURI(
						uriInfo.getAbsolutePath(),
						categories,
						fields,
						sort,
						nextStart,
						String.valueOf(nextCount),
						query,
						userQuery,
						listUID));
			}
		}
	}
}
