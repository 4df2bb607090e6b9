/*
 * Serves search suggestions over REST and keeps a search index of navigation links, which periodic
 * discovery pollers fill. A GET builds an Elasticsearch query limited by the caller's categories,
 * accessible systems and domains, posts it to the navlink index, and returns the hits with a
 * matchedFields list taken from the score explanation. A PUT first posts index settings and
 * mappings, then schedules one SearchDiscoveryPoller per indexed resource and credential, and
 * indexes fixed action and filter documents once. Each poller fetches its category collection,
 * diffs it by uri against a per-session, per-category cache, and sends bulk index, delete or
 * update requests. Static flags and tables shared by all requests and pollers record what is
 * already set up, and a DELETE clears them so the next PUT rebuilds the index.
 */
package com.hp.tpd.resources.index.web.v1.service;

import com.google.common.base.Stopwatch;
import com.google.common.base.Throwables;
import com.google.common.collect.ArrayListMultimap;
import com.google.common.collect.HashBasedTable;
import com.google.common.collect.ListMultimap;
import com.google.common.collect.Sets;
import com.google.common.collect.Table;
import com.google.common.collect.Tables;
import com.hp.tpd.foundation.intercomm.SessionCommunicator;
import com.hp.tpd.foundation.web.response.ResponseUtil;
import com.hp.tpd.foundation.web.util.InbandRestRequestUtil;
import com.hp.tpd.foundation.web.v1.model.session.SessionContextV1;
import com.hp.tpd.resources.index.web.ResourcesIndexRestApp;
import com.hp.tpd.share.BaseException;
import com.hp.tpd.share.CredentialUtils;
import com.hp.tpd.share.Metrics;
import com.hp.tpd.share.ServerConfig;
import com.hp.tpd.share.ServerResource;
import com.hp.tpd.share.lockbox.LockBoxException;
import com.hp.tpd.share.lockbox.LockBoxFactory;
import com.hp.tpd.share.logger.Logger;
import com.hp.tpd.share.logic.module.LogicModuleNotFoundException;
import com.hp.tpd.share.search.SearchIndexDiscovery;
import com.hp.tpd.share.search.SearchIndexDiscovery.Action;
import com.hp.tpd.share.search.SearchIndexDiscovery.IndexedAction;
import com.hp.tpd.share.search.SearchIndexDiscovery.IndexedResource;
import com.hp.tpd.share.security.SecurityConfig;
import com.hp.tpd.share.web.URIUtil;
import com.hp.tpd.share.web.WebTargetHelper;
import com.tpd.inform.api.TPDApi;
import com.tpd.inform.data.comm.TPDConnectionState;
import com.tpd.inform.data.comm.TPDTrustedCredentials;
import com.tpd.inform.data.util.TPDCollectionUtil;
import com.tpd.inform.datastore.PerRequestCache;
import com.tpd.inform.datastore.immutable.TransactionManager;
import com.tpd.inform.util.TPDJobScheduler;
import com.tpd.inform.util.TPDPeriodicJob;
import com.tpd.inform.util.TPDSPPlatform;
import com.tpd.inform.util.TPDStringUtil;
import com.tpd.inform.util.TPDThreadContext;

import java.io.File;
import java.io.IOException;
import java.io.StringWriter;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicLong;

import javax.ws.rs.DELETE;
import javax.ws.rs.DefaultValue;
import javax.ws.rs.GET;
import javax.ws.rs.HeaderParam;
import javax.ws.rs.POST;
import javax.ws.rs.PUT;
import javax.ws.rs.Path;
import javax.ws.rs.Produces;
import javax.ws.rs.QueryParam;
import javax.ws.rs.core.Context;
import javax.ws.rs.core.GenericEntity;
import javax.ws.rs.core.HttpHeaders;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;
import javax.ws.rs.core.UriInfo;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.builder.EqualsBuilder;
import org.apache.commons.lang3.builder.HashCodeBuilder;
import org.apache.http.conn.HttpHostConnectException;
import org.codehaus.jackson.JsonFactory;
import org.codehaus.jackson.JsonGenerator;
import org.codehaus.jackson.util.MinimalPrettyPrinter;
import org.jboss.resteasy.client.jaxrs.ResteasyClient;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

@Path("/index/search-suggestions")
public class SearchSuggestionRestV1 extends ServerResource {
	private static final Logger logger = Logger.getLogger(SearchSuggestionRestV1.class);
	/**
	 * Search group passed by the four-argument setArrayObjectWatchList overload; only indexed
	 * resources whose search groups contain this value get a poller from that path.
	 */
	private static final String DEFAULT_SEARCH_GROUP = "SSMC";
    public SearchSuggestionRestV1() throws LogicModuleNotFoundException
    {
        super();
    }
    
    public static String getSearchBaseUrl() {
        return "http" +
        		":" +
            "//" +
            ResourcesIndexRestApp.getSearchAddress() +
            ":" +
        		ResourcesIndexRestApp.getSearchPort();
    }
    
    /**
     * The same root with the navlink index appended; every query, bulk, mapping and delete request
     * in this class is addressed relative to this value.
     */
    public static String getSearchNavlinkBaseUrl() {
        return "http" +
        		":" +
            "//" +
            ResourcesIndexRestApp.getSearchAddress() +
            ":" +
        		ResourcesIndexRestApp.getSearchPort() + "/navlink";
    }

    /**
     * Answers a suggestion query by turning the user text and the caller's session rights into an
     * Elasticsearch filtered query, posting it to navlink/link/_search, and returning the raw
     * search response. Each hit's _explanation is replaced with a matchedFields list. The sort,
     * asc and dsc parameters are accepted, but the query this method builds always sorts the same
     * way.
     */
    @GET
    @Produces(MediaType.APPLICATION_JSON + ";charset=UTF-8")
    public Response queryElasticSearch(@HeaderParam("X-API-Version") String apiVersion,
				@HeaderParam(HttpHeaders.AUTHORIZATION) String sessionToken,
				@Context UriInfo uriInfo,
    			@QueryParam("category") List<String> plainCategories,
    			@QueryParam("_category") List<String> underscoreCategories,
    			@QueryParam("userQuery") String userQuery,
    			@QueryParam("sort") String sortField,
    			@QueryParam("asc") String ascendingInput,
    			@QueryParam("dsc") String decendingInput,
    			@QueryParam("count") @DefaultValue("10") String countInput,
    			@QueryParam("start") @DefaultValue("0") String startInput
    		) throws BaseException {
    	
    	// A missing or empty Authorization header returns 401 before any session lookup or query
    	// parsing takes place.
    	if (StringUtils.isEmpty(sessionToken)) return statusResponse(Response.Status.UNAUTHORIZED.getStatusCode());

    	if (userQuery == null) {
    		throw new BaseException("userQuery field must be specified", Response.Status.BAD_REQUEST.getStatusCode()).setExtendedErrorMessage("ResourceIndex.0001");
    	}
    	
    	// Turns escaped colons back into plain colons, so a query such as name\:abc reaches the
    	// search service as name:abc.
    	userQuery = userQuery.replace("\\:", ":");
    	// Removes one pair of surrounding double quotes, so "abc" becomes abc. The length check
    	// leaves a lone quote character unchanged, because the substring would otherwise be given
    	// a negative range.
    	if (userQuery.length() > 1 && userQuery.startsWith("\"") && userQuery.endsWith("\"")) {
    		userQuery = userQuery.substring(1, userQuery.length() - 1);
    	}
    	
    	// Both lookups use the request URI and the token. The domain map's keys are later passed
    	// to getArrayName as system WWNs, and its values are the domains allowed on that system.
    	Map<String, Set<String>> domainMap = SessionCommunicator.getAccessibleDomains(uriInfo.getRequestUri(), sessionToken);
    	SessionContextV1 sessionContext = SessionCommunicator.getSessionContext(uriInfo.getRequestUri(), sessionToken);
     
    	// The count and start values default to 10 and 0. A non-numeric value produces a 400 whose
    	// extended message carries the bad input.
    	int start = 0;
    	int count = 0;
    	try {
    		start = Integer.parseInt(startInput);
    	} catch(NumberFormatException ex) {
    		throw new BaseException(Response.Status.BAD_REQUEST.getStatusCode(), ex).setExtendedErrorMessage("ResourceIndex.0002", startInput);
    	}
    	try {
    		count = Integer.parseInt(countInput);
    	} catch(NumberFormatException ex) {
    		throw new BaseException(Response.Status.BAD_REQUEST.getStatusCode(), ex).setExtendedErrorMessage("ResourceIndex.0003", countInput);
    	}
    	
    	// The category parameter takes priority; _category is read only when category is absent or
    	// empty. When both are absent, categories stays null and no category clause is written.
    	List<String> categories = null;
    	if(plainCategories != null && !plainCategories.isEmpty()) {
    		categories = plainCategories;
    	} else if(underscoreCategories != null && !underscoreCategories.isEmpty()) {
    		categories = underscoreCategories;
    	}
    	
    	String filteredQuery = null;
    	// A query of help or ? (case-insensitive) searches the tags field for the literal word
    	// help and ignores the domain filters entirely.
    	if (userQuery.equalsIgnoreCase("help") | userQuery.equalsIgnoreCase("?")) {
			try {
				filteredQuery = setupHelpFilterQuery("help", categories, start, count);
			} catch (IOException e) {
				logger.warn("Exception occurred setting up help filter query", e);
				throw new BaseException(Response.Status.INTERNAL_SERVER_ERROR.getStatusCode(), e);
			}
    	}
    	else {
			try {
				filteredQuery = setupFilterQuery(userQuery, categories, domainMap, sessionContext, start, count);
			} catch (IOException e) {
				logger.warn("Exception occurred setting up filter query", e);
				throw new BaseException(Response.Status.INTERNAL_SERVER_ERROR.getStatusCode(), e);
			}
    	}
    	
    	Response post = null;
    	JSONObject getData = null;
    	// A connection refusal can be wrapped several levels deep by the REST client. The whole
    	// causal chain is therefore scanned, so that this case gets its own error code while every
    	// other failure is rethrown unchanged.
    	try {
    		post = WebTargetHelper.post(
                getSearchNavlinkBaseUrl() + "/link/_search",
                filteredQuery);
    	}
    	catch(Exception ex) {
    		logger.error("Post to ES failed, url base = (" + getSearchNavlinkBaseUrl() + ")", ex);
    		for (Throwable cause : Throwables.getCausalChain(ex)) {
    			// This will be thrown by ResteasyClient when connection to ES fails
    			if (cause instanceof HttpHostConnectException) {
    				throw new BaseException(Response.Status.INTERNAL_SERVER_ERROR.getStatusCode(), ex).setExtendedErrorMessage("Search.0001");
    			}
    		}
    		throw ex;
    	}

    	// A 400 or 404 from the search service is reported as 503, and any other non-2xx status as
    	// 500. The original status goes into the extended message, e.g. a 404 from the service
    	// becomes a 503 carrying "404".
    	if (post.getStatus() != Response.Status.CREATED.getStatusCode() && post.getStatus() != Response.Status.OK.getStatusCode() ) {
    		int responseCode = 
    		   (post.getStatus() == Response.Status.BAD_REQUEST.getStatusCode() || post.getStatus() == Response.Status.NOT_FOUND.getStatusCode())
					 ? Response.Status.SERVICE_UNAVAILABLE.getStatusCode() : Response.Status.INTERNAL_SERVER_ERROR.getStatusCode();
    		logger.error("Post to ES failed, url base = (" + getSearchNavlinkBaseUrl() + "), response code = (" + post.getStatus() + ")");
    		post.close();
    		throw new BaseException("Failed to initiate Filtered Query", responseCode).setExtendedErrorMessage("Search.0002", Integer.toString(post.getStatus()));
    	}
    	// The response is closed in the finally block even when parsing or field extraction
    	// throws.
    	try {
       	getData = InbandRestRequestUtil.parseJSONString(post);
    		
       	getMatchedFields(getData);
    	} finally {
    	post.close();
    	}

		// The anonymous subclass keeps the String generic type for the JAX-RS runtime, which would
		// otherwise be lost to erasure.
		GenericEntity<String> entity = new GenericEntity<String>(getData.toString()){};
     	return Response
     			.ok(entity)
    			.build();
    }

	/**
	 * Walks hits.hits and, for each hit that has an _explanation with details, adds a
	 * matchedFields set and removes the explanation. Missing levels are only logged, so a response
	 * without explanations, such as the help query's, passes through unchanged. Malformed JSON
	 * becomes a BaseException.
	 */
	private void getMatchedFields(JSONObject data) throws BaseException {
		try {
			if (!data.has("hits")) {
				logger.debug("Didn't find expected outer hits field in search results");
				return;
			}
			JSONObject outerHits = data.getJSONObject("hits");
			if (!outerHits.has("hits")) {
				logger.debug("Didn't find expcted inner hits fields in search results");
				return;
			}
			JSONArray innerHits = outerHits.getJSONArray("hits");
			for (int hitIndex = 0; hitIndex < innerHits.length(); hitIndex++) {
				JSONObject item = innerHits.getJSONObject(hitIndex);
				if (!item.has("_explanation")) {
					logger.debug("Didn't find expected _explanation field in search results");
				} else {
					JSONObject explanation = item.getJSONObject("_explanation");
					if (!explanation.has("details")) {
						logger.debug("Didn't find expected details field in search results");
					} else {
						JSONArray details = explanation.getJSONArray("details");
						Set<String> matchedFields = new HashSet<String>();
						extractMatchedFields(details, matchedFields);
						// The explanation tree is dropped after extraction, so clients receive
						// only the field names and not the scoring detail.
						item.put("matchedFields", matchedFields);
						item.remove("_explanation");
					}
				}
			}
		} catch (JSONException ex) {
			logger.debug("Exception extracting matched fields from explanation data", ex);
			throw new BaseException(ex);
		}
    }
    
	/**
	 * Collects field names from score-explanation nodes whose description starts with "weight",
	 * recursing through nested details. The description is split on "(", "." and ":", and the
	 * second token is kept. For example, "weight(name.auto:abc in 0)" splits into weight, name,
	 * auto and "abc in 0)", which yields name. Repeated fields collapse in the set.
	 */
	private void extractMatchedFields(JSONArray details, Set<String> matchedFields) throws JSONException {
		for (int detailIndex = 0; detailIndex < details.length(); detailIndex++) {
			JSONObject detail = details.getJSONObject(detailIndex);
			if (!detail.has("description")) {
				logger.debug("Didn't find expected description field in search results");
			} else {
				String description = detail.getString("description");
				if (description.startsWith("weight")) {
					String[] tokens = description.split("[(\\.:]");
					matchedFields.add(tokens[1]);
				}
				// The recursion runs even when the current node was a weight node, so weight
				// entries nested at any depth are still found.
				if (detail.has("details")) {
					extractMatchedFields(detail.getJSONArray("details"), matchedFields);
				}
			}
		}
    }

    /**
     * Only checks that a token is present and then answers 200 with no body work; the query
     * parameters are not read.
     */
    @POST
    @Produces(MediaType.APPLICATION_JSON + ";charset=UTF-8")
    public Response getAll(@HeaderParam("X-API-Version") String apiVersion,
			   @HeaderParam(HttpHeaders.AUTHORIZATION) String  sessionToken,
  			   @Context UriInfo uriInfo,
			   @QueryParam("category") List<String> plainCategories,
	  		   @QueryParam("_category") List<String> underscoreCategories,
	  		   @QueryParam("sort") String sortField,
			   @QueryParam("asc") String ascendingInput,
			   @QueryParam("dsc") String decendingInput,
			   @QueryParam("count") String countInput,
			   @QueryParam("start") @DefaultValue("0") String startInput) throws BaseException
    {
    	if (StringUtils.isEmpty(sessionToken)) return statusResponse(Response.Status.UNAUTHORIZED.getStatusCode());

        return okResponse();
    }
    
    /**
     * Removes the link type under the navlink index. On success it resets every setup flag and
     * per-session cache, so the next PUT re-indexes actions and filters, and each already running
     * poller treats its category as new on its next run.
     */
    @DELETE
    @Produces(MediaType.APPLICATION_JSON + ";charset=UTF-8")
    public Response deleteAll(@HeaderParam("X-API-Version") String apiVersion,
			   @HeaderParam(HttpHeaders.AUTHORIZATION) String  sessionToken,
  			   @Context UriInfo uriInfo,
			   @QueryParam("category") List<String> plainCategories,
	  		   @QueryParam("_category") List<String> underscoreCategories,
	  		   @QueryParam("sort") String sortField,
			   @QueryParam("asc") String ascendingInput,
			   @QueryParam("dsc") String decendingInput,
			   @QueryParam("count") String countInput,
			   @QueryParam("start") @DefaultValue("0") String startInput) throws BaseException
    {
    	if (StringUtils.isEmpty(sessionToken)) return statusResponse(Response.Status.UNAUTHORIZED.getStatusCode());

        // When nothing has been indexed yet, there is nothing to remove and the search service is
        // not contacted.
        if (!elasticSearchInitialized)
        	return okResponse();

        Response delete = WebTargetHelper.delete(
               getSearchNavlinkBaseUrl() + "/link");
    	if (delete.getStatus() != Response.Status.CREATED.getStatusCode() && delete.getStatus() != Response.Status.OK.getStatusCode()) {
    	  	logger.warn("Failed to Delete ElasticSearch Index -- got this status code: " + delete.getStatus());
    	}
    	else {
    		// The state is reset only on a 2xx status; after a failed delete the flags still claim
    		// the index exists.
    		elasticSearchMappingInitialized = false;
    		elasticSearchInitialized = false;
    		tasksCreated = false;
    		collectionModified.clear();
    		discoveryMap.clear();
    	}
    	delete.close();

    	return okResponse();
    }
    
	/**
	 * Sets up the index in two ordered steps: the settings and mappings are posted first, so that
	 * documents indexed afterwards use the configured fields and analyzers, and then the pollers
	 * and fixed documents are created. Either step reporting false yields a server error response.
	 */
	@PUT
    @Produces(MediaType.APPLICATION_JSON + ";charset=UTF-8")
    public Response initEs(@HeaderParam("X-API-Version") String apiVersion,
			   @HeaderParam(HttpHeaders.AUTHORIZATION) String sessionToken, @Context UriInfo uriInfo) throws BaseException {
        // The session token is validated before any index or scheduler work starts.
        SessionCommunicator.checkSessionToken(sessionToken);
        Boolean status = setupMapping(sessionToken);
        
        if(!status)
			return serverErrorResponse();
        
        status = createIndexAll(apiVersion, sessionToken, uriInfo);
        
        if(!status)
        	return serverErrorResponse();
        
        return okResponse();
      	
	}


    /**
     * Deletes the whole navlink index and clears both setup flags, but only while
     * elasticSearchInitialized is false; otherwise it returns null without contacting the service.
     * The caller owns the returned response.
     */
    public static Response delete() throws BaseException
    {
            if (elasticSearchInitialized) return null;

        	Response delete = WebTargetHelper.delete(
                getSearchNavlinkBaseUrl());
        	
        	if (delete.getStatus() != Response.Status.CREATED.getStatusCode() && delete.getStatus() != Response.Status.OK.getStatusCode()) {
        	  	logger.warn("Failed to Delete ElasticSearch Index -- got this status code: " + delete.getStatus());	        	
        	}
        	logger.info("delete: ElasticSearch index has been deleted\n");
        	elasticSearchInitialized = false;
        	elasticSearchMappingInitialized = false;
        	
    	return delete;
    
    }
    
	/**
	 * Builds the suggestion query as compact JSON. It is a filtered query whose multi_match covers
	 * name.auto and every configured field. Its filter is an "and" of the optional category
	 * clause, the domain clause and the local-admin clause, and results are sorted by category and
	 * then by name. The size and from values come straight from count and start.
	 */
	private String setupFilterQuery(String userQuery, List<String> categories, Map<String, Set<String>> domainMap, SessionContextV1 sessionContext, int start, int count) throws IOException {
		JsonFactory factory = new JsonFactory();
		StringWriter sw = new StringWriter();
		JsonGenerator jg = factory.createJsonGenerator(sw);
		jg.setPrettyPrinter(new MinimalPrettyPrinter(""));
		jg.writeStartObject();
		jg.writeNumberField("size", count);
		jg.writeNumberField("from", start);
		// Because an explicit sort is given, scores would otherwise not be computed; track_scores
		// keeps them in the hits.
		jg.writeBooleanField("track_scores", true);
		// The explanation is requested because getMatchedFields reads it to produce matchedFields.
		jg.writeBooleanField("explain", true);
		jg.writeFieldName("query");
		jg.writeStartObject();
		jg.writeFieldName("filtered");
		jg.writeStartObject();
		jg.writeFieldName("query");
		jg.writeStartObject();
		jg.writeFieldName("multi_match");
		jg.writeStartObject();
		jg.writeStringField("query", userQuery);
		jg.writeFieldName("fields");
		jg.writeStartArray();
		// The ^2 suffix doubles the weight of matches on the name.auto field relative to the other
		// fields.
		jg.writeString("name.auto^2");
		Set<String> fields = SearchIndexDiscovery.INSTANCE.getFieldsAndAnalyzers();
		for (String field : fields) {
			jg.writeString(field);
		}
		jg.writeEndArray();
		jg.writeEndObject();
		jg.writeEndObject();
		jg.writeFieldName("filter");
		jg.writeStartObject();
		jg.writeFieldName("and");
		jg.writeStartArray();
		// Each helper appends zero or one object to the "and" array. When none of them writes
		// anything, the array stays empty.
		if (!TPDCollectionUtil.nullOrEmpty(categories)) {
			generateCategories(jg, categories);
		}
	    generateDomainFilters(jg, domainMap, sessionContext);
	    // generateDomainFilters and generateLocalAdminFilter test opposite conditions, so at most
	    // one of them contributes a clause.
	    generateLocalAdminFilter(jg, domainMap, sessionContext);

		jg.writeEndArray();
		jg.writeEndObject();
		jg.writeEndObject();
		jg.writeEndObject();
		// Sorting on category first groups the suggestions of one kind together, with names
		// ascending inside each group.
		jg.writeFieldName("sort");
		jg.writeStartArray();
		jg.writeStartObject();
		jg.writeFieldName("category");
		jg.writeStartObject();
		jg.writeStringField("order", "asc");
		jg.writeEndObject();
		jg.writeEndObject();
		jg.writeStartObject();
		jg.writeFieldName("name");
		jg.writeStartObject();
		jg.writeStringField("order", "asc");
		jg.writeEndObject();
		jg.writeEndObject();
		jg.writeEndArray();
		jg.writeEndObject();
		jg.flush();
		jg.close();
		return sw.toString();
	}
	
	/**
	 * Writes one "or" object holding a single-term "and" per category. For example, [volumes,
	 * hosts] becomes or: [and: [term category volumes], and: [term category hosts]], which matches
	 * a document in either category.
	 */
	private void generateCategories(JsonGenerator jg, List<String> categories) throws IOException {
		jg.writeStartObject();
		jg.writeFieldName("or");
		jg.writeStartArray();
		for (String category : categories) {
			jg.writeStartObject();
			jg.writeFieldName("and");
			jg.writeStartArray();
			jg.writeStartObject();
			jg.writeFieldName("term");
			jg.writeStartObject();
			jg.writeStringField("category", category);
			jg.writeEndObject();
			jg.writeEndObject();
			jg.writeEndArray();
			jg.writeEndObject();
		}
		jg.writeEndArray();
		jg.writeEndObject();
	}

	// If they are an administrator with an empty set of domains they
	// are authorized to see all local administrator accounts, but no others.
	private void generateLocalAdminFilter(JsonGenerator jg, Map<String, Set<String>> domainMap,SessionContextV1 sessionContext) throws IOException {
		// The test is the exact complement of the inner test in generateDomainFilters, so a local
		// admin without domains is limited to Credential documents instead of system/domain pairs.
		if ((sessionContext != null) && sessionContext.isLocalAdmin() && domainMap.isEmpty()) {
			jg.writeStartObject();
			jg.writeFieldName("term");
			jg.writeStartObject();
			jg.writeStringField("type", "Credential");
			jg.writeEndObject();
			jg.writeEndObject();
		}
	}
	
	/**
	 * Writes an "or" that lets through documents with no systemName, documents on each accessible
	 * system and domain, and Action and Filter documents. Nothing is written when there is no
	 * session context, when the session is a local admin with an empty map, or when the map is
	 * empty or null, and in those cases no system or domain restriction is applied.
	 */
	private void generateDomainFilters(JsonGenerator jg, Map<String, Set<String>> domainMap, SessionContextV1 sessionContext) throws IOException {
		if ((sessionContext != null) && !(sessionContext != null && sessionContext.isLocalAdmin() && domainMap.isEmpty())) {
		    if (domainMap != null && !(domainMap.isEmpty())) {
		    	jg.writeStartObject();
		    	jg.writeFieldName("or");
		    	jg.writeStartArray();
		    	
		    	// Documents indexed without a systemName, which is how createIndex stores items
		    	// lacking one, stay visible to everyone who passes this filter.
		    	generateNullSystemEntry(jg);
		    	// Each system contributes one clause per allowed domain, and a system whose domain
		    	// set is empty or null contributes none.
		    	for (String systemWWN : domainMap.keySet()) {
		    		generateSystemEntry(jg, systemWWN, domainMap.get(systemWWN));
		    	}
		    	
		    	generateActionFilter(jg);
		    	
		    	jg.writeEndArray();
		    	jg.writeEndObject();
			}
		}
	}
	
	// Entries of type Action or Filter match regardless of system and domain
	private void generateActionFilter(JsonGenerator jg) throws IOException {
		// Each type gets its own single-term "and" entry inside the enclosing "or", so an Action
		// or Filter document matches whatever the systems and domains are.
		jg.writeStartObject();
    	jg.writeFieldName("and");
    	jg.writeStartArray();
    	jg.writeStartObject();
    	jg.writeFieldName("term");
    	jg.writeStartObject();
    	jg.writeStringField("type", "Action");
    	jg.writeEndObject();
    	jg.writeEndObject();
    	jg.writeEndArray();
    	jg.writeEndObject();
    	jg.writeStartObject();
    	jg.writeFieldName("and");
    	jg.writeStartArray();
    	jg.writeStartObject();
    	jg.writeFieldName("term");
    	jg.writeStartObject();
    	jg.writeStringField("type", "Filter");
    	jg.writeEndObject();
    	jg.writeEndObject();
    	jg.writeEndArray();
    	jg.writeEndObject();	
	}
	
	/**
	 * Writes an "and" holding one "missing" test on systemName, which matches documents that were
	 * indexed without that field.
	 */
	private void generateNullSystemEntry(JsonGenerator jg) throws IOException {
		jg.writeStartObject();
    	jg.writeFieldName("and");
    	jg.writeStartArray();
    	jg.writeStartObject();
    	jg.writeFieldName("missing");
    	jg.writeStartObject();
    	jg.writeStringField("field", "systemName");
    	jg.writeEndObject();
    	jg.writeEndObject();
    	jg.writeEndArray();
    	jg.writeEndObject();
	}
	
	/**
	 * For each allowed domain it writes an "and" of a systemName term plus, when needed, a domain
	 * term. An empty or null domain collection writes nothing for the system.
	 */
	private void generateSystemEntry(JsonGenerator jg, String systemWWN, Collection<String> domains) throws IOException {
	    if (domains != null && !(domains.isEmpty())) {
	    	for (String domain : domains) {
			    jg.writeStartObject();
			    jg.writeFieldName("and");
			    jg.writeStartArray();

			    jg.writeStartObject();
			    jg.writeFieldName("term");
			    jg.writeStartObject();
			    // Documents store the array name rather than the WWN, so the map key is translated
			    // before the comparison, once per domain.
			    jg.writeStringField("systemName", TPDApi.getInstance().getArrayName(systemWWN));
			    jg.writeEndObject();
			    jg.writeEndObject();

			    // createIndex stores DOMAIN_###_NONE for members without a domain. When the
			    // session's allowed domain is this marker, only the system term is written, so
			    // every document on that system matches.
			    if(!domain.equals("DOMAIN_###_NONE")) {
				    jg.writeStartObject();
				    jg.writeFieldName("term");
				    jg.writeStartObject();
				    jg.writeStringField("domain", domain);
				    jg.writeEndObject();
				    jg.writeEndObject();
			    }

			    jg.writeEndArray();
			    jg.writeEndObject();
	    	}
	    }
	}
	
	/**
	 * Builds the help query: a match of the given word against the tags field, an optional
	 * category filter, and a sort by name only. The action and filter documents from createList
	 * and createFilterList carry the tag help, so they are what this query finds. Explain is not
	 * requested here.
	 */
	private String setupHelpFilterQuery(String userQuery, List<String> categories, int start, int count) throws IOException {
		JsonFactory factory = new JsonFactory();
		StringWriter sw = new StringWriter();
		JsonGenerator jg = factory.createJsonGenerator(sw);
		jg.setPrettyPrinter(new MinimalPrettyPrinter(""));
		jg.writeStartObject();
		jg.writeNumberField("size", count);
		jg.writeNumberField("from", start);
		jg.writeFieldName("query");
		jg.writeStartObject();
		jg.writeFieldName("filtered");
		jg.writeStartObject();
		jg.writeFieldName("query");
		jg.writeStartObject();
		jg.writeFieldName("match");
		jg.writeStartObject();
		jg.writeStringField("tags", userQuery);
		jg.writeEndObject();
		jg.writeEndObject();
		// The category "or" object is used directly as the filter, with no domain or local-admin
		// clauses added.
		if (!TPDCollectionUtil.nullOrEmpty(categories)) {
			jg.writeFieldName("filter");
			generateCategories(jg, categories);
		}
		jg.writeEndObject();
		jg.writeEndObject();
		jg.writeFieldName("sort");
		jg.writeStartObject();
		jg.writeFieldName("name");
		jg.writeStartObject();
		jg.writeStringField("order", "asc");
		jg.writeEndObject();
		jg.writeEndObject();
		jg.writeEndObject();
		jg.flush();
		jg.close();
		return sw.toString();
	}

	/**
	 * The three kinds of change getMemberListDeltas sorts members into; each kind is sent to the
	 * search service as its own bulk request.
	 */
	private enum DiscoveryAction { CREATE, UPDATE, DELETE }
	
	/**
	 * Diffs two uri-keyed member maps. A uri only in the new map is a CREATE, a uri only in the
	 * old map is a DELETE, and a uri in both is an UPDATE when its modified stamp changed. For
	 * example, old {a, b} and new {b, c} give CREATE c and DELETE a, plus UPDATE b if b's stamp
	 * differs.
	 */
	private ListMultimap<DiscoveryAction, JSONObject> getMemberListDeltas(Map<String, JSONObject> oldMemberMap, Map<String, JSONObject> newMemberMap) throws JSONException {
		ArrayListMultimap<DiscoveryAction, JSONObject> multimap = ArrayListMultimap.create();
		for (String newUri : newMemberMap.keySet()) {
			if (oldMemberMap.containsKey(newUri)) {
				JSONObject newMember = newMemberMap.get(newUri);
				JSONObject oldMember = oldMemberMap.get(newUri);
				// Fresh members have no _id. Copying the stored id onto the new member lets the
				// update target the existing document, and keeps the id when the cache is rebuilt
				// from the new map.
				newMember.put("_id", oldMember.get("_id"));
				if (isMemberChanged(oldMember, newMember)) {
					multimap.put(DiscoveryAction.UPDATE, newMemberMap.get(newUri));
				}
			}
			if (!oldMemberMap.containsKey(newUri)) {
				multimap.put(DiscoveryAction.CREATE, newMemberMap.get(newUri));
			}
		}
		for (String oldUri : oldMemberMap.keySet()) {
			if (!newMemberMap.containsKey(oldUri)) {
				multimap.put(DiscoveryAction.DELETE, oldMemberMap.get(oldUri));
			}
		}
		return multimap;
	}
	
	/**
	 * Only the modified stamp is compared, so a change to any other field without a new stamp is
	 * not re-indexed. getString throws when either member lacks the field.
	 */
	private boolean isMemberChanged(JSONObject oldMember, JSONObject newMember) throws JSONException {
		String oldValue = oldMember.getString("modified");
		String newValue = newMember.getString("modified");
		return !(StringUtils.equals(oldValue, newValue));
	}
    
    /**
     * Applies one poll result to the index for a session key. Each entry must carry code, category
     * and fulljson. A collection whose modified stamp matches the cached one is skipped. A
     * category seen for the first time is indexed in full, and later polls send only the creates,
     * deletes and updates found by diffing against discoveryMap, after which the cache is
     * refreshed.
     */
    private void updateIndex( JSONArray response, String sessionToken, SessionKey sessionKey ) throws JSONException, BaseException, IOException
    {
    	logger.debug("updateIndex: New Updates for Index\n");

	    	// One client is shared by all the bulk requests of this call.
	    	ResteasyClient client = WebTargetHelper.getResteasyClient(false);

    	// if response exists then update navlinks search
    	if ( response != null && response.length() > 0 )
        {
            for ( int i = 0; i < response.length(); i++ )
            {
               JSONObject arrElement = response.getJSONObject( i );
               String category = "unknown";
               try {
	               // A non-200 entry is only logged; category has not been read yet at that point,
	               // so the message shows unknown.
	               int code = arrElement.getInt("code");
	                if ( code != 200 )
	                {
	               	 logger.error("Unexpected response code " + code + " getting search data for category " + category);
	                }
	                else
	                {
	                    category = arrElement.getString("category");
	                    JSONObject patch = arrElement.getJSONObject( "fulljson" );
	                    if ( patch.has("members") ) {
	                        JSONArray members = patch.getJSONArray("members");
	                        
	                        String memberType = null;
		                    if (patch.has("memberType")) {
		                    	memberType = patch.getString("memberType");
		                    }
		                    logger.debug("updateIndex category is: " + category + "\n");
		                    // The extra fields indexed for these members depend on the
		                    // collection's memberType; a missing memberType is passed as null.
		                    Set<String> fieldsToIndex = SearchIndexDiscovery.INSTANCE.getFieldsToIndexForClass(memberType);
	                        if (logger.isDebugEnabled()) {
	                        	logger.debug("category = " + category + ", memberType = " + memberType + ", fieldsToIndex = " + TPDCollectionUtil.toString(fieldsToIndex));
	                        }
	                        
	                        String currentModified = null;
		                    if (patch.has("modified")) {
		                    	currentModified = patch.getString("modified");
		                    }
	                        // A null stamp never matches the cache, so such collections are
	                        // reprocessed on every poll; the cache stores it as an empty string.
	                        if (currentModified == null || !currentModified.equals(collectionModified.get(sessionKey, category))) {
		                        if (discoveryMap.get(sessionKey, category) != null) {
		                              Map<String, JSONObject> oldMemberMap = discoveryMap.get(sessionKey, category);
		                              Map<String, JSONObject> newMemberMap = buildMemberMap(members);
		                              ListMultimap<DiscoveryAction, JSONObject> updates = getMemberListDeltas(oldMemberMap, newMemberMap);
		                              
		                             // Creates must run before the cache is rebuilt, because
		                             // createIndex writes the new _id onto each added member and
		                             // buildCachedMemberMap then reads it.
		                             List<JSONObject> addMembers = updates.get(DiscoveryAction.CREATE);
		                              if (addMembers.size() > 0) {
		                            	  logger.debug("updateIndex adding " + addMembers.size() + " new documents for category: " + category + "\n");
		                            	  createIndex(client, addMembers, fieldsToIndex, sessionToken, category, true);
		                              }
		                              
		                              List<JSONObject> removeMembers = updates.get(DiscoveryAction.DELETE);
		                              if (removeMembers.size() > 0) {
		                            	  logger.debug("updateIndex removing " + removeMembers.size() + " documents for category: " + category + "\n");
		                            	  createIndex(client, removeMembers, fieldsToIndex, sessionToken, category, false);
		                              }
		                              
		                              List<JSONObject> modifiedMembers = updates.get(DiscoveryAction.UPDATE);
		                              if (modifiedMembers.size() > 0) {
		                            	  logger.debug("updateIndex modifying " + modifiedMembers.size() + " documents for category: " + category + "\n");
		                            	  modifyIndex(client, modifiedMembers, fieldsToIndex, sessionToken, category);
		                              }
		                              
		                              // The cache keeps only each member's _id and modified stamp,
		                              // which is all that the next diff and the delete and update
		                              // requests need.
		                              discoveryMap.put(sessionKey, category, buildCachedMemberMap(newMemberMap));
	                            	  collectionModified.put(sessionKey, category, StringUtils.defaultString(currentModified));

		                        } else if (members != null && members.length() > 0) {
		                            	Map<String, JSONObject> newMemberMap = buildMemberMap(members);
		                               logger.debug("updateIndex initializing " + members.length() + " documents for category: " + category + "\n");
		                              createIndex(client, newMemberMap.values(), fieldsToIndex, sessionToken, category, true);
		                              discoveryMap.put(sessionKey, category, buildCachedMemberMap(newMemberMap));
	                            	  collectionModified.put(sessionKey, category, StringUtils.defaultString(currentModified));
		                        }
	                        }
	                    }
	                }
               } catch(JSONException e) {
            	   // A malformed entry is logged and skipped, so the remaining categories in the
            	   // array are still processed.
            	   logger.warn("Exception processing subscription response for category " + category, e);
               }
            }
         }
    }
    
	/**
	 * Keys each member by its uri; when two members share a uri, the later one replaces the
	 * earlier. getString throws on a member without a uri.
	 */
	private Map<String, JSONObject> buildMemberMap(JSONArray members) throws JSONException {
		Map<String, JSONObject> categoryMap = new HashMap<String, JSONObject>();
		for (int memberIndex = 0; memberIndex < members.length(); memberIndex++) {
			JSONObject item = members.getJSONObject(memberIndex);
			categoryMap.put(item.getString("uri"), item);
		}
		return categoryMap;
    }
	
	/**
	 * Copies only the _id and modified fields into fresh objects, so the long-lived cache does not
	 * hold full member JSON.
	 */
	private Map<String, JSONObject> buildCachedMemberMap(Map<String, JSONObject> memberMap) throws JSONException {
		Map<String, JSONObject> cachedMap = new HashMap<String, JSONObject>();
		for (Entry<String, JSONObject> entry : memberMap.entrySet()) {
            JSONObject newEntry = new JSONObject();
			newEntry.put("_id", entry.getValue().getString("_id"));
			newEntry.put("modified", entry.getValue().getString("modified"));
			cachedMap.put(entry.getKey(), newEntry);
		}
		return cachedMap;
	}


    /**
     * Schedules pollers for the default search group with the given credentials.
     */
    private void setArrayObjectWatchList(UriInfo uriInfo, String username, String password, boolean isAdmin) throws JSONException, BaseException
    {
    	setArrayObjectWatchList(uriInfo, username, password, isAdmin, DEFAULT_SEARCH_GROUP);
    }
    
    /**
     * Creates one periodic poller per indexed resource in the given search group and schedules
     * each one with its own start delay.
     */
    private void setArrayObjectWatchList(UriInfo uriInfo, String username, String password, boolean isAdmin, String searchGroup) throws JSONException, BaseException
    {
    	logger.debug("Set Array Object Watch List\n");

    	// Pollers are started with staggered delays spread over one minute
    	List<IndexedResource> resources = SearchIndexDiscovery.INSTANCE.getIndexedResources();
    	int delay = 0;
    	// Integer division spreads the start delays over sixty; for example, four resources give
    	// 15, so the pollers start at 0, 15, 30 and 45. With more than sixty resources the
    	// interval is 0 and they all start together.
    	int delayInterval = 60 / resources.size();
    	for (IndexedResource resource : resources) {
    		// Resources outside the group neither get a poller nor advance the delay.
    		if (resource.getSearchGroups().contains(searchGroup)) {
		    	SearchDiscoveryPoller poller = new SearchDiscoveryPoller(resource.category, uriInfo.getBaseUri(), username, password, isAdmin);
	    	    TPDJobScheduler.getInstance().schedulePeriodic(poller, delay);
	    	    delay += delayInterval;
    		}
    	}
    }
    
    /**
     * The credentials category has a single admin poller, scheduled with the scheduler's
     * fixed-delay variant instead of a staggered delay.
     */
    private void setAdminConsoleWatchList(UriInfo uriInfo, String username, String password, boolean isAdmin) throws JSONException, BaseException
    {
        logger.debug("Set Admin Console Watch List\n");
    	SearchDiscoveryPoller poller = new SearchDiscoveryPoller("credentials", uriInfo.getBaseUri(), username, password, isAdmin);
        TPDJobScheduler.getInstance().schedulePeriodicWithFixedDelay(poller);
    }

    /**
     * Posts index settings and mappings built from the configured fields and analyzers to the
     * navlink index root. It runs once per process until DELETE resets the flag, and a failure
     * status is only logged with the service's error body.
     */
    private boolean setupMapping(String sessionToken) throws BaseException
    {
    	if (elasticSearchMappingInitialized) 
    		{
            logger.debug("setupMapping: ElasticSearch is already configured\n");
            return true;    		
    		}
    	logger.debug("setupMapping: Configure Settings and Mappings for ElasticSearch\n");
    	
    	Set<String> fieldsAndAnalyzers = SearchIndexDiscovery.INSTANCE.getFieldsAndAnalyzers();
	  	String jsonConfig = IndexSettingsAndMappings.getSettingsJson(fieldsAndAnalyzers);
    	Response post = WebTargetHelper.post(
                getSearchNavlinkBaseUrl(),
                jsonConfig);
	  	
    	if (post.getStatus() != Response.Status.CREATED.getStatusCode() && post.getStatus() != Response.Status.OK.getStatusCode()) {
    		String error = post.readEntity(String.class);
    		logger.warn("Failed to create ElasticSearch Settings and Mappings -- got this status code: " + post.getStatus() + ", error = " + error);
    	}
    	post.close();

    	// Even if it failed, we assume it worked from now on
    	elasticSearchMappingInitialized = true;
    	return true;
    }
    
    /**
     * Looks up a classpath resource relative to this class and wraps the path of its URL in a
     * File.
     */
    private File getConfigFile(String file) {
     	URL configURL = SearchSuggestionRestV1.class.getResource(file);
    	return new File(configURL.getFile());
    }
    
    /**
     * For resources flagged alwaysUseViewService, every occurrence of "service" in the uri becomes
     * "viewservice", so /x/fooservice/1 turns into /x/fooviewservice/1. A uri that already
     * contains viewservice, or that belongs to an unknown resource, is returned unchanged.
     */
    private String updateUri(String category, String uri) {
    	IndexedResource resource = SearchIndexDiscovery.INSTANCE.getIndexedResource(category);
    	if (resource != null && resource.alwaysUseViewService) {
    		if (uri.contains("service") && !uri.contains("viewservice")) {
    			return uri.replace("service", "viewservice");
    		}
    	}
    	
        return uri;
    }


    /**
     * Writes a newline-delimited bulk body and posts it to the _bulk endpoint. With add it writes
     * an index action line plus a source document per item and assigns new ids; otherwise it
     * writes delete action lines using each item's stored _id. A failure status is only logged,
     * and the method returns true in every case where it does not throw.
     */
    private boolean createIndex(ResteasyClient client, Collection<JSONObject> indexData, Set<String> fieldsToIndex, String sessionToken, String groupCategory, Boolean add) throws IOException, JSONException, BaseException
    {
    	String operation = (add) ? "index" : "delete";
    	logger.debug("createIndex operation is: " + operation + "\n");
	  	logger.debug("createIndex category is: " + groupCategory + "\n");
	  	JsonFactory factory = new JsonFactory();
	  	StringWriter sw = new StringWriter();
		JsonGenerator jg = factory.createJsonGenerator(sw);
	  	jg.setPrettyPrinter(new MinimalPrettyPrinter(""));
    	for (JSONObject item : indexData) {
    		String name = "";
    		String systemName = null;
    		String domain = null;
    		String type = null;
    		String modified = null;
    		String status = null;
          	String tags = "";
          	// Items without a name fall back to hostname, and to an empty name when both are
          	// missing.
          	if (item.has("name"))
          		name = item.getString("name");
          	else if (item.has("hostname"))
          	    name = item.getString("hostname");
          	else
          	    logger.debug("createIndex: category: " + groupCategory + " has no name\n");
          	if (item.has("systemName"))
           	    systemName = item.getString("systemName");
          	else
          	    logger.debug("createIndex: category: " + groupCategory + " has no systemName\n");
          	if (item.has("domain"))
          		domain = item.getString("domain");
          	// An absent or empty domain is stored as DOMAIN_###_NONE, the value
          	// generateSystemEntry recognizes as not restricted to a domain.
          	if (domain == null || domain.isEmpty()) {
          		domain = "DOMAIN_###_NONE";
          	}
          	if (item.has("modified"))
          		modified = item.getString("modified");
          	if (item.has("status"))
          		status = item.getString("status");
          	// New ids come from the process-wide counter and are written back onto the item, which
          	// is how getMemberListDeltas and buildCachedMemberMap later find them; deletes read
          	// that stored id.
          	long id = 0;
            if (add) {
    	          id = nextIndex.incrementAndGet();
    	          item.put("_id", id);
            }
            else {
            	id = item.getLong("_id");
            }

    	    String entryCategory = groupCategory;
          	String displayName;
          	String displayCategory = SearchIndexDiscovery.INSTANCE.getCategoryDisplayName(groupCategory);
    	    // Credentials use the raw group name in the display name and the type Credential. The
    	    // filter and create groups take category, type and tags from the item itself, as the
    	    // items built by createFilterList and createList provide; getString throws if any of
    	    // these is missing. Everything else is typed Object.
    	    switch(groupCategory) {
    	    case "credentials":
    	    	displayName = groupCategory + ": " + name;
    	    	type = "Credential";
    	    	break;
    	    case "filter":
    	    case "create":
    	    	if(displayCategory != null && !displayCategory.equals(""))
    	    		displayName = displayCategory + ": " + name;
    	    	else
    	    		displayName = groupCategory + ": " + name;
    	    	entryCategory = item.getString("category");
    	    	type = item.getString("type");
    	    	tags = item.getString("tags");
              break;
    	    default:
    	    	if(displayCategory != null && !displayCategory.equals(""))
    	    		displayName = displayCategory + ": " + name;
    	    	else
    	    		displayName = groupCategory + ": " + name;
    		    	type = "Object";
    	    	break;
    	    }
          	
			// Bulk action line naming the index, type and id; the newline ends it as the bulk
			// format requires.
			jg.writeStartObject();
	  		jg.writeFieldName(operation);
			jg.writeStartObject();
			jg.writeStringField("_index", "navlink");
			jg.writeStringField("_type", "link");
			jg.writeNumberField("_id", id);
			jg.writeEndObject();
			jg.writeEndObject();
			jg.writeRaw('\n');
			
			// Only index actions carry a source line; delete actions consist of the action line
			// alone.
			if (add) {
				String uri = updateUri(groupCategory, item.getString("uri"));

                jg.writeStartObject();
                jg.writeStringField("displayName", displayName);
                jg.writeStringField("url", uri);
                jg.writeStringField("category", entryCategory);
                if (systemName != null) {
                	jg.writeStringField("systemName", systemName);
                }
                jg.writeStringField("domain", domain);
                writeFieldValues(jg, item, fieldsToIndex);
                jg.writeStringField("type", type);
                // Fields absent on the item are written as JSON null instead of being omitted,
                // unlike the values written by writeFieldValues.
                jg.writeStringField("modified", modified);
                jg.writeStringField("status", status);
                jg.writeStringField("tags", tags);
                jg.writeEndObject();
                jg.writeRaw('\n');
            }
                
            if (logger.isDebugEnabled()) {
				logger.debugf("%s object category = %s, systemName = %s, displayName =%s", add ? "Adding" : "Deleting", entryCategory, systemName, displayCategory);
            }
    	}
    	
    	// The generator must be flushed before sw.toString, or buffered output would be missing
    	// from the request body.
    	jg.flush();
		jg.close();
		
    	Response response = null;
		// The response is closed whether or not the status check passes.
		try {
    		response = WebTargetHelper.post(
                   client,
                   getSearchNavlinkBaseUrl() + "/_bulk",
                   sessionToken, 
                   sw.toString());
	     	if (response.getStatus() != Response.Status.CREATED.getStatusCode() && response.getStatus() != Response.Status.OK.getStatusCode()) {
	     		logger.warn("Failed to create ElasticSearch Indexes -- got this status code: " + response.getStatus());
	     	}
		} finally {
		    if (response != null) {
		        response.close();
		    }
		}
    	
    	return true;
    }
    
	// Only the fields listed in the supplied set are written, so any other field of an item
	// is neither indexed nor returned in search results.
	private void writeFieldValues(JsonGenerator jg, JSONObject item, Set<String> fieldsToIndex) throws JSONException, IOException {
		// A null field set means that no extra fields are written for this item.
		if (fieldsToIndex == null) {
			return;
		}
		for (String field : fieldsToIndex) {
			String value = getFieldValue(item, field);
			if (value != null) {
				jg.writeStringField(field, value);
			}
		}
	}

	/**
	 * Sends a delete-by-query to navlink/link/_query that matches documents whose url equals the
	 * given uri. A non-2xx status is logged with a generic message and is not thrown.
	 */
	private void deleteByUri(String uri, String sessionToken) throws BaseException, IOException
	{
    	JsonFactory factory = new JsonFactory();
    	StringWriter sw = new StringWriter();
		JsonGenerator jg = factory.createJsonGenerator(sw);
	  	jg.setPrettyPrinter(new MinimalPrettyPrinter(""));
	  	jg.writeStartObject();
	  	jg.writeFieldName("query");
	  	jg.writeStartObject();
	  	jg.writeFieldName("term");
	  	jg.writeStartObject();
	  	jg.writeStringField("url", uri);
	  	jg.writeEndObject();
	  	jg.writeEndObject();
	  	jg.writeEndObject();
		jg.writeRaw('\n');
	  	
    	jg.flush();
		jg.close();
		
		Response delete = WebTargetHelper.post(
			   getSearchNavlinkBaseUrl() + "/link/_query",
			   sessionToken, 
			   sw.toString());
		
    	if (delete.getStatus() != Response.Status.CREATED.getStatusCode() && delete.getStatus() != Response.Status.OK.getStatusCode()) {
    		String error = delete.readEntity(String.class);
            logger.warn("Failed to create ElasticSearch Indexes -- got this status code: " + delete.getStatus());
    	}
    	
	}
	
	/**
	 * Sends a delete-by-query whose single term object names category, systemName and name
	 * together, posted to the same _query endpoint as deleteByUri; failures are only logged.
	 */
	private void deleteByName(String sessionToken, String category, String systemName, String name) throws BaseException, IOException
	{
    	JsonFactory factory = new JsonFactory();
    	StringWriter sw = new StringWriter();
		JsonGenerator jg = factory.createJsonGenerator(sw);
	  	jg.setPrettyPrinter(new MinimalPrettyPrinter(""));
	  	jg.writeStartObject();
	  	jg.writeFieldName("query");
	  	jg.writeStartObject();
	  	jg.writeFieldName("term");
		jg.writeStartObject();
	  	jg.writeStringField("category", category);
	  	jg.writeStringField("systemName", systemName);
	  	jg.writeStringField("name", name);
		jg.writeEndObject();
	  	jg.writeEndObject();
	  	jg.writeEndObject();
		jg.writeRaw('\n');
	  	
    	jg.flush();
		jg.close();
		
		Response delete = WebTargetHelper.post(
			   getSearchNavlinkBaseUrl() + "/link/_query",
			   sessionToken, 
			   sw.toString());
		
    	if (delete.getStatus() != Response.Status.CREATED.getStatusCode() && delete.getStatus() != Response.Status.OK.getStatusCode()) {
    		String error = delete.readEntity(String.class);
            logger.warn("Failed to create ElasticSearch Indexes -- got this status code: " + delete.getStatus());
    	}
    	
	}
	
	/**
	 * A field name may be a dotted path; "a.b" reads the b field of the object found under a.
	 */
	private String getFieldValue(JSONObject item, String fieldName) throws JSONException {
		return getFieldValue(item, fieldName.split("\\."));
	}
	
	/**
	 * Walks the path one segment at a time and returns null as soon as a segment is absent. For
	 * example, for {"a":{"b":"x"}}, the path [a, b] yields "x" and [a, c] yields null.
	 * getJSONObject throws when an inner segment is not an object.
	 */
	private String getFieldValue(JSONObject item, String[] fieldParts) throws JSONException {
		if (fieldParts.length == 0 || !item.has(fieldParts[0])) {
			return null;
		}
		if (fieldParts.length > 1) {
			JSONObject fieldValue = item.getJSONObject(fieldParts[0]);
			return getFieldValue(fieldValue, Arrays.copyOfRange(fieldParts, 1, fieldParts.length));
		} else {
			return item.getString(fieldParts[0]);
		}
	}
	
	
	/**
	 * Sends one bulk partial-document update per changed member. It rewrites modified, name,
	 * displayName, status and every indexed field, addressed by the _id that getMemberListDeltas
	 * copied from the cache. A failure status is only logged.
	 */
	private void modifyIndex(ResteasyClient client, List<JSONObject> modifiedMembers, Set<String> fieldsToIndex, String sessionToken, String category) throws JSONException, IOException, BaseException {
	  	JsonFactory factory = new JsonFactory();
	  	StringWriter sw = new StringWriter();
		JsonGenerator jg = factory.createJsonGenerator(sw);
	  	jg.setPrettyPrinter(new MinimalPrettyPrinter(""));
		for (JSONObject item : modifiedMembers) {
			long id = item.getLong("_id");
    		String modified = null;
    		if (item.has("modified")) {
          		modified = item.getString("modified");
    		}
    		String name = null;
    		if (item.has("name")) {
    			name = item.getString("name");
    		}
    		String status = null;
    		if (item.has("status")) {
          		status = item.getString("status");
    		}
    		
			jg.writeStartObject();
	  		jg.writeFieldName("update");
			jg.writeStartObject();
			jg.writeStringField("_index", "navlink");
			jg.writeStringField("_type", "link");
			jg.writeNumberField("_id", id);
			jg.writeEndObject();
			jg.writeEndObject();
			jg.writeRaw('\n');
			jg.writeStartObject();
	  		jg.writeFieldName("doc");
			jg.writeStartObject();
	  		jg.writeStringField("modified", modified);
	  		jg.writeStringField("name", name);
	  		String displayCategory = SearchIndexDiscovery.INSTANCE.getCategoryDisplayName(category);
	  		// Credentials, and categories without a display name, fall back to the raw category,
	  		// matching how createIndex builds the name; for example, a category with the display
	  		// name Volumes and the member v1 gives "Volumes: v1".
	  		jg.writeStringField("displayName",  (StringUtils.isEmpty(displayCategory) || category.equals("credentials") ? category : displayCategory) + ": " + name);
	  		jg.writeStringField("status", status);
	  		// A field missing from the member is written as null, which clears a value left in the
	  		// document by an earlier version of the member.
	  		for (String field : (fieldsToIndex == null) ? Collections.<String>emptySet() : fieldsToIndex) {
		  		jg.writeObjectField(field, getFieldValue(item, field));
	  		}
			jg.writeEndObject();
			jg.writeEndObject();
			jg.writeRaw('\n');
           logger.debug("Modifying object uri = " + item.get("uri"));
		}
		jg.flush();
		jg.close();
		
		Response response = null;
		try {
    		// This request goes to /link/_bulk rather than /_bulk; each action line still names
    		// the index and type explicitly.
    		response = WebTargetHelper.post(
                   client,
                   getSearchNavlinkBaseUrl() + "/link/_bulk",
                   sessionToken, 
                   sw.toString());
	     	if (response.getStatus() != Response.Status.CREATED.getStatusCode() && response.getStatus() != Response.Status.OK.getStatusCode()) {
	     		logger.warn("Failed to modify ElasticSearch Indexes -- got this status code: " + response.getStatus());
	     	}
		} finally {
		    if (response != null) {
		        response.close();
		    }
		}
	}

	/**
	 * Builds one Filter document per label. Each label's status feeds an activity link of the form
	 * activity?f_q=status:critical. Every document is tagged help, in the alerts category, and has
	 * empty system and domain fields. Only the four labels in createIndexAll are mapped to a
	 * status; apiVersion, sessionToken and uriInfo are not read.
	 */
	private List<JSONObject> createFilterList(String[] filterList, String apiVersion, String sessionToken, UriInfo uriInfo) throws JSONException
    {
        List<JSONObject> items = new ArrayList<JSONObject>();
        for(String filterItem : filterList) {
        	String status = null;
        	switch (filterItem) {
        	case "filter critical alerts":
        		status = "critical";
        		break;
        	case "filter warning alerts":
        		status = "warning";
        		break;
        	case "filter ok alerts":
        		status = "ok";
        		break;
        	case "filter unknown alerts":
        		status = "unknown";
        		break;
        	}
            JSONObject item = new JSONObject();
            item.put("name", filterItem);
            item.put("uri", "activity" + "?f_q=" + "status:" + status);
            item.put("category", "alerts");
            item.put("systemName", "");
            item.put("domain",  "");
            item.put("type", "Filter");
            item.put("tags",  "help");
            items.add(item);
        }
        
        return items;
    }
    
    /**
     * Builds one Action document per indexed action, named by the action label followed by its
     * category, typed Action and tagged help, so the help query and the Action branch of the
     * domain filter both find it.
     */
    private List<JSONObject> createList(Set<IndexedAction> indexedActions) throws JSONException
    {
        List<JSONObject> items = new ArrayList<JSONObject>();
        for(IndexedAction indexedAction : indexedActions) {
            JSONObject item = new JSONObject();
            item.put("name", indexedAction.action.getLabel() + " " + indexedAction.category);
            item.put("uri", indexedAction.getUri());
            item.put("category", indexedAction.category);
            item.put("systemName", "");
            item.put("domain", "");
            item.put("type", "Action");
            item.put("tags", "help");
            items.add(item);
        }
        
        return items;
    }

    /**
     * Path of the session service, resolved against each poller's base URI when a discovery
     * session is created.
     */
    public static final String sessionUri = "/foundation/REST/sessionservice/sessions";

	/**
	 * Source of document ids for the whole process; the first id is 1, and the counter is never
	 * reset, not even by DELETE.
	 */
	private static AtomicLong nextIndex = new AtomicLong();
	/**
	 * Set once the action and filter documents have been indexed, so a repeated PUT does not add
	 * them again; DELETE clears it.
	 */
	private static boolean tasksCreated = false;
	private static boolean adminConsoleCreated = false;
	/**
	 * Last collection modified stamp seen for each session key and category; updateIndex skips a
	 * poll whose stamp equals this value.
	 */
	private static final Table<SessionKey, String, String> collectionModified = Tables.synchronizedTable(HashBasedTable.<SessionKey, String, String>create());
	/**
	 * For each session key and category, maps a member uri to a reduced copy holding only _id and
	 * modified; it is the baseline that the next poll is diffed against.
	 */
	private static Table<SessionKey, String, Map<String, JSONObject>> discoveryMap = Tables.synchronizedTable(HashBasedTable.<SessionKey, String, Map<String, JSONObject>>create());
	/**
	 * Session token per credential set. Pollers with equal SessionKeys share one token,
	 * tickleSessions keeps every entry alive, and a 401 removes the entry so the next run logs in
	 * again.
	 */
	private static final ConcurrentMap<SessionKey, String> sessionTokens = new ConcurrentHashMap<>();

    /**
     * Array credentials that already have pollers; getNewSessions compares against it so a
     * credential is not scheduled twice.
     */
    private static  List<TPDTrustedCredentials> finalTrustedCredentialList = new ArrayList<TPDTrustedCredentials>();
            
    private static Thread poll;
    private static Map<String, SearchDiscoveryPoller> subscriptionList = new HashMap<String, SearchDiscoveryPoller>();
    /**
     * True once createIndexAll has finished its global documents; deleteAll and delete both
     * consult it before removing anything.
     */
    private static boolean elasticSearchInitialized = false;
    private static boolean elasticSearchMappingInitialized = false;
    private static boolean isSpTaskCreated = false;
    
    /**
     * Matches on username and password together; the connection state and the other credential
     * fields are not compared.
     */
    private static Boolean inTrustedList(TPDTrustedCredentials cred) {
    	TPDTrustedCredentials memberCred;
    	int i;
    	int length = finalTrustedCredentialList.size();
    	for (i = 0; i < length; i++) {
    			memberCred = finalTrustedCredentialList.get(i);
	    		if (memberCred.getUserName().equals(cred.getUserName()) & memberCred.getPassword().equals(cred.getPassword())) {
	    			return true;
	    		}
    	}
    	return false;    	
    }
    
    /**
     * Reads the trusted credentials from the lockbox and returns those that are connected, whose
     * array has finished its initial global load, and that are not already in the final list. With
     * the flag set, the returned credentials are also added to the final list, so a later call
     * skips them. Lockbox failures become a BaseException.
     */
    public static List<TPDTrustedCredentials> getNewSessions(Boolean updateFinalTrustedCredentialList) throws BaseException {
    	List<TPDTrustedCredentials> trustedCredentialList = null;
		List<TPDTrustedCredentials> newTrustedCredentialList = new ArrayList<TPDTrustedCredentials>();
		TPDTrustedCredentials cred;
    	int i;
        try {
			trustedCredentialList = CredentialUtils.getFromLockBox();
		} catch (LockBoxException e) {
			throw new BaseException(e);
		}
        for(i = 0; i < trustedCredentialList.size(); i++) {
        	cred = trustedCredentialList.get(i);
            // Credentials that are not yet connected or loaded are left out without being
            // recorded, so a later call can still pick them up.
            if ((finalTrustedCredentialList.size() ==0 | !inTrustedList(cred)) & cred.getConnectionState() == TPDConnectionState.CONNECTED && TPDApi.getInstance().isInitialGlobalLoadComplete(cred.getIpAddress())) {
            	if (updateFinalTrustedCredentialList ) {
            		finalTrustedCredentialList.add(cred);
            	}
            	newTrustedCredentialList.add(cred);
            }
        }
		return newTrustedCredentialList;
    }
    
	/**
	 * Starts the credentials poller under the local administrator account, returning false without
	 * scheduling anything when no password is found for that account.
	 */
	private boolean createAdminConsoleIndexes(UriInfo uriInfo) throws IOException, JSONException, BaseException
	{
		final LockBoxFactory instance = LockBoxFactory.getInstance("lockbox");
        String adminUsername = SecurityConfig.getLocalAdminName();
        String adminPassword = SecurityConfig.getLocalAdminPassword(adminUsername);
        if (adminPassword != null) {
        	setAdminConsoleWatchList(uriInfo, adminUsername, adminPassword, true);
        }	      
        else {
        	return false;
        }
        return true;
	}

	/**
	 * Schedules pollers for each newly usable array credential. A failure to list the credentials
	 * leaves the list empty, and a failure for one account is logged so the others still get
	 * pollers; the result is always true.
	 */
	private boolean createArrayObjectIndexes(UriInfo uriInfo) throws IOException, JSONException, BaseException
	{
		List<TPDTrustedCredentials> newTrustedCredentialList = Collections.emptyList();

        try {
        	newTrustedCredentialList = getNewSessions(true);
        } catch (BaseException e) {
			logger.warn("Exception occurred getting new sessions", e);
		}
        
        for (TPDTrustedCredentials cred : newTrustedCredentialList) {
            try {
            	setArrayObjectWatchList(uriInfo, cred.getUserName(), cred.getPassword(), false);
            } catch (BaseException ex) {
               logger.warn("Failed to create array objects index for account " + cred.getUID());
            }
        }
        return true;
	}
	
	/**
	 * Schedules the SP group's pollers once under the system account as an admin. The poller
	 * recognizes that pair and uses the internal local admin session instead of logging in. Later
	 * calls return false.
	 */
	private boolean createSPArrayObjectIndexes(UriInfo uriInfo) throws IOException, JSONException, BaseException
	{
		if(isSpTaskCreated)
			return false;
		
		logger.info("Set SP Object Watch List\n");
		
        try {
        	setArrayObjectWatchList(uriInfo, "system", "", true, "SP");
        } catch (BaseException ex) {
           logger.warn("Failed to create array objects index for account system");
        }
        isSpTaskCreated = true;
        return true;
	}

    /**
     * Starts the discovery pollers for the platform, then, once per index lifetime, indexes the
     * action documents grouped by action and the four alert filter documents. Every failure is
     * logged rather than thrown, and the method always returns true.
     */
    private Boolean createIndexAll(String apiVersion, String sessionToken, UriInfo uriInfo) throws BaseException {
    	final String[] filterList = {
    		"filter critical alerts",
    		"filter warning alerts",
    		"filter ok alerts",
    		"filter unknown alerts"
    	};
        
        // create CS tasks to discover array object for each array
        if(!TPDSPPlatform.isRunningOnSP())
        {
			try
			{
			   // Off the SP platform, pollers are created per trusted array credential; on SP, a
			   // single system-account set is created instead.
			   createArrayObjectIndexes(uriInfo);
			}
			catch(IOException | JSONException | BaseException ex)
			{
				logger.warn("Exception occurred creating array object indexes", ex);
			} 
        }
        // create SP tasks to discover array object for each array
        else
        {
	        try
	        {
	    	  	createSPArrayObjectIndexes(uriInfo);
	        }
	        catch(IOException | JSONException | BaseException ex)
	        {
	           logger.warn("Exception occurred creating array object indexes", ex);
	        } 
        }
        
        ResteasyClient client = WebTargetHelper.getResteasyClient(false);

        // create CS/SP index objects for global objects
       if(!tasksCreated)
        {
        	// Each action's documents are posted as their own bulk request, under the action label
        	// as the group name.
        	Map<Action, Set<IndexedAction>> actionMap = SearchIndexDiscovery.INSTANCE.getActionMap();
        	for (Action action : actionMap.keySet()) {
		        try
		        {
		          // Only the name field is indexed beyond the fixed fields that createIndex always
		          // writes.
		          createIndex(client, createList(actionMap.get(action)), Sets.newHashSet("name"), sessionToken, action.getLabel(), true);
		        }
		        catch(BaseException | JSONException | IOException ex)
		        {
		        	logger.warn("Exception occurred creating index for " + action.getLabel(), ex);
		        }
        	}

            try
            {
	           createIndex(client, createFilterList(filterList, apiVersion, sessionToken, uriInfo), Sets.newHashSet("name"), sessionToken, "filter", true);
            }
            catch(BaseException | JSONException | IOException ex)
            {
            	logger.warn("Exception occurred creating filter index", ex);
            }
        	// Both flags are set even when some of these bulk requests failed, since those
        	// failures were only logged.
        	tasksCreated = true;
        	elasticSearchInitialized = true;
        }
        return true;
    }
	    
    
	// Poke the session service to keep our session alive so that it will not time out.
	public static void tickleSessions() {
	    // The loop sits inside the try, so the first failing token stops the remaining tokens from
	    // being refreshed in that round.
	    try {
	        URI uri = new URI(ServerConfig.getUrlBase());
	        for(String token : sessionTokens.values()) {
	            SessionCommunicator.getSessionContext(uri, token);
	        }
	    } catch (BaseException | URISyntaxException ex) {
	        Logger.getLogger(SearchDiscoveryPoller.class).error("Failed to update session", ex);
	    }
	}
	
	/**
	 * Identifies a credential set by username, password and admin flag. It is the row key of
	 * collectionModified and discoveryMap and the key of sessionTokens, so pollers built from
	 * equal credentials share one session and one cache. equals and hashCode use the same three
	 * fields, as the hash-based tables require.
	 */
	class SessionKey {
		@Override
		public boolean equals(Object o) {
			if (this == o) {
				return true;
			}
			if (o == null || getClass() != o.getClass()) {
				return false;
			}
			
			SessionKey that = (SessionKey) o;
			return new EqualsBuilder().
					append(this.isAdmin, that.isAdmin).
					append(this.username, that.username).
					append(this.password, that.password).
					isEquals();
		}
		
		@Override
		public int hashCode() {
			return new HashCodeBuilder(17, 37).
					append(username).
					append(password).
					append(isAdmin).
					toHashCode();
		}
		
		String username;
		
		String password;
		
		boolean isAdmin;
		
		public SessionKey(String username, String password, boolean isAdmin) {
			this.isAdmin = isAdmin;
			this.password = password;
			this.username = username;
		}
	}
	
	/**
	 * Logs in to the session service with the given credentials and returns the Authorization
	 * value from the response's object field. The request asks for a 15-minute internal session
	 * marked for search discovery, and any non-2xx status throws.
	 */
	private static String getSessionToken(URI baseUri, String username, String password, boolean isAdmin) throws IOException, BaseException, JSONException
	{
		logger.info("Creating a new session for search discovery");
		
    	JsonFactory factory = new JsonFactory();
    	
        StringWriter sw = new StringWriter();
        JsonGenerator jg = factory.createJsonGenerator(sw);

        jg.setPrettyPrinter(new MinimalPrettyPrinter(""));  		

        jg.writeStartObject();
		jg.writeStringField("username", username);
		jg.writeStringField("password",password);
		jg.writeBooleanField("adminLogin", isAdmin);
		// Converting minutes to minutes leaves the value at 15.
		jg.writeNumberField("sessionTimeout", TimeUnit.MINUTES.toMinutes(15));
		jg.writeStringField("purpose", "search discovery");
		jg.writeBooleanField("isInternal", true);
        jg.writeEndObject();  		
        jg.flush();
        jg.close();
     	
		// The service URI is built from the base URI the poller was created with.
		String sessionURI = URIUtil.buildServiceURI(baseUri,sessionUri).toString();
		Response post = InbandRestRequestUtil.post( sessionURI, null, sw.toString() );
		
		if (post.getStatus() != Response.Status.CREATED.getStatusCode() && post.getStatus() != Response.Status.OK.getStatusCode()) {
			throw new BaseException("Failed to create new session for account " + username + " -- got this status code: " + post.getStatus());
		}
		
    	JSONObject resObj = InbandRestRequestUtil.parseJSONString(post);
		return resObj.getJSONObject("object").getString("Authorization");
	}
	
	/**
	 * Periodic job that keeps one category's documents in the index current for one credential
	 * set. Each run fetches the category collection under a cached session token and passes the
	 * result to updateIndex.
	 */
	class SearchDiscoveryPoller extends TPDPeriodicJob {
		private final String category;
		private final URI baseUri;
		private final SessionKey sessionKey;
		
		SearchDiscoveryPoller(String category, URI baseUri, String username, String password, boolean isAdmin) {
			this.category = category;
			this.baseUri = baseUri;
			this.sessionKey = new SessionKey(username, password, isAdmin);
		}
		
		/**
		 * Returns the cached token or creates one. If the mapping function returns null, the
		 * concurrent map records nothing, so the next run tries again; a checked failure is
		 * rethrown unchecked.
		 */
		private String getSessionToken() {
			return sessionTokens.computeIfAbsent(sessionKey, key -> {
				try {
				    String newToken = null;
				    // The system admin account used for the SP group has no password here, so it
				    // takes the internal local admin token instead of a login.
				    if (this.sessionKey.isAdmin && "system".equals(sessionKey.username)) {
				    	// Use internal LocalAdmin
				    	newToken = SessionCommunicator.getInternalLocalAdminSessiontoken();
				    } else {
				    	newToken = SearchSuggestionRestV1.getSessionToken(baseUri, this.sessionKey.username, this.sessionKey.password, this.sessionKey.isAdmin);
				    }
					// Logging the session's available and selected systems shows which systems
					// this poller's results can cover; a failure to read the context is logged and
					// the token is still used.
					if (newToken != null) {
                        try {
                            SessionContextV1 context = SessionCommunicator.getSessionContext(baseUri, newToken);
                            Set<String> availableSystems = context != null ? context.getAvailableSystems() : Collections.<String>emptySet();
                            Set<String> selectedSystems = context != null ? context.getSelectedSystems() : Collections.<String>emptySet();
                            logger.warnf("Search session created with these available systems: [%s]", TPDStringUtil.getCSVString(availableSystems));
                            logger.warnf("Search session created with these selected systems: [%s]", TPDStringUtil.getCSVString(selectedSystems));
                        } catch (BaseException ex) {
                            logger.error("Failed to get session context for search", ex);
                        }
					}
					return newToken;
				} catch (IOException | BaseException | JSONException ex) {
					// Throwables.propagate always throws, so the return that follows only
					// satisfies the compiler.
					Throwables.propagate(ex);
				}
				return null;
			});
		}
		
		@Override
		public int getInterval() {
			// The interval comes from the search.poll.interval.seconds server setting, read in the
			// seconds unit that getIntervalUnits reports.
			return ServerConfig.getValueAsInteger("search.poll.interval.seconds", 120, 60, null);
		}
		
		@Override
		public TimeUnit getIntervalUnits() {
			return TimeUnit.SECONDS;
		}
		@Override
		public String getThreadName() {
			// The thread name carries the category, so each category's poller can be told apart.
			return "SearchDiscoveryPoll:" + category;
		}
		
		@Override
		protected TPDThreadContext updateThreadContext(TPDThreadContext context) {
			return context;
		}
		
		@Override
		public void _run() {
			// Resolves the category's collection URI against the base URI the poller was created
			// with.
			IndexedResource indexedResource = SearchIndexDiscovery.INSTANCE.getIndexedResource(category);
	    	String categoryUri = indexedResource.makeUri(baseUri);
			Response response = null;
			Stopwatch sw = Stopwatch.createStarted();
		    String sessionToken = getSessionToken();
			try {
                // The GET runs inside a transaction and a per-request cache, and both are closed
                // in the finally block even when the request fails.
                TransactionManager.startTransaction();
                PerRequestCache.create();
				response = InbandRestRequestUtil.get(categoryUri, sessionToken, null, "en-US");
				Metrics.manualRecord("SearchDiscoveryPoller:get", sw);
				Metrics.manualRecord("SearchDiscoveryPoller:get:" + category, sw);
			} catch(BaseException ex) {
				// A 401 surfacing as an exception drops the cached token so the next run logs in
				// again; any other failure is logged and leaves response null.
				if (ex.getHttpStatusCode() != 401) {
					Logger.getLogger(SearchDiscoveryPoller.class).warn("Exception occurred getting search data for uri " + categoryUri, ex);
				} else {
					sessionTokens.remove(sessionKey);
				}
            } finally {
                PerRequestCache.unset();
                TransactionManager.commit();
            }
			if (response != null) {
				try {
					// An exception carried as the entity is logged as an error and does not touch
					// the index.
					if (response.getEntity() instanceof Exception) {
                        Logger.getLogger(SearchDiscoveryPoller.class).error(5, "An error was returned from " + categoryUri, (Exception) response.getEntity());
					} else if (response.getStatus() == Response.Status.OK.getStatusCode() ) {
						sw.reset().start();
						// The OK entity is read as a JSON string; parse time and index-update time
						// are recorded separately, both overall and per category.
						JSONObject result = new JSONObject((String) response.getEntity());
                        Metrics.manualRecord("SearchDiscoveryPoller:parse", sw);
                        Metrics.manualRecord("SearchDiscoveryPoller:parse:" + category, sw);
						// Wraps the result in the entry shape updateIndex expects, with category,
						// fulljson and code, as a one-element array.
						JSONObject entry = new JSONObject();
						entry.put("category", category);
						entry.put("fulljson", result);
						entry.put("code", response.getStatus());
						JSONArray updates = new JSONArray();
						updates.put(entry);
						sw.reset().start();
						updateIndex(updates, sessionToken, sessionKey);
                        Metrics.manualRecord("SearchDiscoveryPoller:updateIndex", sw);
                        Metrics.manualRecord("SearchDiscoveryPoller:updateIndex:" + category, sw);
					} else if (response.getStatus() == Response.Status.UNAUTHORIZED.getStatusCode()) {
						// Session no longer valid, need to remove the token from the cache, so that it will get regenerated
						sessionTokens.remove(sessionKey);
					} else if (response.getStatus() == Response.Status.NO_CONTENT.getStatusCode() ) {
						// No change, this is ok
					} else {
						// For other statuses the body is logged, using its localizedMessage or
						// Message field when the body is a JSON object.
						String entity = ResponseUtil.getObjectFromGet(response, String.class);
						if (entity.trim().startsWith("{")) {
						    JSONObject json = new JSONObject(entity);
						    String message = entity;
						    if (json.has("localizedMessage")) {
						    	message = json.getString("localizedMessage");
						    } else if (json.has("Message")) {
						    	message = json.getString("Message");
						    }
						    logger.warn(5, "Unexpected response code from search category " + category + ", code = " + response.getStatus() + ", reason = " + message);
						} else {
							logger.warn(5, "Unexpected response code from search caregory " + category + ", code = " + response.getStatus() + ", reason = " + entity);
						}
					}
				} catch(JSONException | BaseException | IOException ex) {
					Logger.getLogger(SearchDiscoveryPoller.class).warn("Exception occurred updating index", ex);
				}
			}
		}
	}
}
