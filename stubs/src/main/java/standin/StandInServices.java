/*
 * Stand-in for the management server's own services and its storage view services, on the same
 * host and port as the resources index: sessions, lists, preferences, and the resources of the
 * stand-in data as single resources, collections (BQL query, sort, paging), map indexes, a
 * domain's hosts and performance samples. A change to a resource fires its category's
 * notification.
 */
package standin;

import com.hp.tpd.foundation.map.DeviceMapEntry;
import com.hp.tpd.foundation.map.DeviceMapIndex;
import com.hp.tpd.foundation.preferences.PreferenceChangeNotifier;
import com.hp.tpd.share.web.wrappers.base.StringValue;
import com.tpd.inform.api.internal.tracker.TPDNotificationTracker;
import com.tpd.inform.data.notification.TPDNotificationType;
import com.tpd.inform.data.notification.TPDUpdateNotification;

import java.io.IOException;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Predicate;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import javax.ws.rs.GET;
import javax.ws.rs.HeaderParam;
import javax.ws.rs.POST;
import javax.ws.rs.PUT;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;
import javax.ws.rs.Produces;
import javax.ws.rs.core.Application;
import javax.ws.rs.core.Context;
import javax.ws.rs.core.HttpHeaders;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.MultivaluedMap;
import javax.ws.rs.core.Response;
import javax.ws.rs.core.UriInfo;

import org.codehaus.jackson.map.ObjectMapper;

public class StandInServices extends Application {
    private static final ObjectMapper mapper = new ObjectMapper();
    private static final Pattern DOMAIN_HOSTS =
            Pattern.compile("/provisioning/REST/hostviewservice/systems/([^/]+)/domains/([^/]+)/hosts");

    @Override
    public Set<Class<?>> getClasses() {
        return Collections.<Class<?>>singleton(Services.class);
    }

    @Path("/")
    @Produces(MediaType.APPLICATION_JSON)
    @SuppressWarnings("unchecked")
    public static class Services {
        private final StandInData data = StandInData.get();

        @POST
        @Path("foundation/REST/sessionservice/sessions")
        public Response login(String body) throws IOException {
            Map<String, Object> login = mapper.readValue(body, Map.class);
            String token = data.login((String) login.get("username"), (String) login.get("password"));
            if (token == null) {
                return error(401, "Unknown user or wrong password");
            }
            return json(201, Collections.singletonMap("object", Collections.singletonMap("Authorization", token)));
        }

        @POST
        @Path("foundation/REST/listservice/lists")
        public Response createList(String body) throws IOException {
            Map<String, Object> list = mapper.readValue(body, Map.class);
            List<String> members = ((List<Object>) list.get("members")).stream().map(String::valueOf).collect(Collectors.toList());
            return json(200, new StringValue(data.createList(members)));
        }

        /**
         * Sets one preference, {"name": ..., "value": ...}, of the session's user.
         */
        @PUT
        @Path("foundation/REST/preferenceservice/preferences")
        public Response setPreference(@HeaderParam(HttpHeaders.AUTHORIZATION) String token, String body) throws IOException {
            Map<String, Object> user = data.sessionUser(token);
            if (user == null) {
                return error(401, "Not logged in");
            }
            Map<String, Object> preference = mapper.readValue(body, Map.class);
            data.preferences(user).put((String) preference.get("name"), String.valueOf(preference.get("value")));
            PreferenceChangeNotifier.preferencesChanged();
            return json(200, preference);
        }

        @GET
        @Path("{path:.*}")
        public Response get(@HeaderParam(HttpHeaders.AUTHORIZATION) String token, @Context UriInfo uriInfo,
                @PathParam("path") String path) {
            Map<String, Object> user = data.sessionUser(token);
            if (user == null) {
                return error(401, "Not logged in");
            }
            path = "/" + path;
            MultivaluedMap<String, String> query = uriInfo.getQueryParameters();
            String root = root(uriInfo);
            Matcher domainHosts = DOMAIN_HOSTS.matcher(path);
            if (domainHosts.matches()) {
                String systemWWN = domainHosts.group(1);
                String domain = domainHosts.group(2);
                return collection(user, Collections.singletonList("hosts"), query, root,
                        r -> systemWWN.equals(r.get("systemWWN")) && domain.equals(r.get("domain")));
            }
            if (path.startsWith(data.setting("performanceService") + "/systems/")) {
                return performance(path.substring(data.setting("performanceService").length() + "/systems/".length()),
                        query.getFirst("fields"));
            }
            if (path.equals(data.setting("genericCollection"))) {
                return collection(user, query.get("category"), query, root, r -> true);
            }
            String collectionCategory = categoryAt(path);
            if (collectionCategory != null) {
                return collection(user, Collections.singletonList(collectionCategory), query, root, r -> true);
            }
            boolean mapIndex = path.endsWith("/mapindex");
            Map<String, Object> resource = data.resource(mapIndex ? path.substring(0, path.length() - "/mapindex".length()) : path);
            if (resource == null) {
                return error(404, "No resource at " + path);
            }
            if (!StandInData.visible(user, resource)) {
                return error(403, "Not authorized for " + path);
            }
            if (mapIndex) {
                return json(200, mapIndex(user, resource, Integer.parseInt(query.getFirst("childLimit"))));
            }
            Map<String, Object> body = render(resource, root);
            Map<String, Object> category = data.category((String) resource.get("category"));
            return json(200, (category != null && Boolean.TRUE.equals(category.get("nested")))
                    ? Collections.singletonMap("object", body) : body);
        }

        /**
         * Replaces fields of a resource and fires its category's notification.
         */
        @PUT
        @Path("{path:.*}")
        public Response put(@HeaderParam(HttpHeaders.AUTHORIZATION) String token, @Context UriInfo uriInfo,
                @PathParam("path") String path, String body) throws IOException {
            Map<String, Object> user = data.sessionUser(token);
            if (user == null) {
                return error(401, "Not logged in");
            }
            Map<String, Object> resource = data.resource("/" + path);
            if (resource == null || !StandInData.visible(user, resource)) {
                return error(resource == null ? 404 : 403, "Cannot change /" + path);
            }
            Map<String, Object> updated = data.update("/" + path, mapper.readValue(body, Map.class));
            Object type = data.category((String) updated.get("category")).get("notificationType");
            if (type != null) {
                TPDNotificationTracker.getInstance().fire(new TPDUpdateNotification(TPDNotificationType.valueOf((String) type)));
            }
            return json(200, render(updated, root(uriInfo)));
        }

        private Response collection(Map<String, Object> user, List<String> categories, MultivaluedMap<String, String> query,
                String root, Predicate<Map<String, Object>> scope) {
            List<String> listMembers = (query.getFirst("listUID") == null) ? null : data.listMembers(query.getFirst("listUID"));
            List<Map<String, Object>> base = data.resources().stream()
                    .filter(r -> categories != null && categories.contains(r.get("category")))
                    .filter(r -> StandInData.visible(user, r) && scope.test(r))
                    .filter(r -> listMembers == null || listMembers.contains(r.get("uid")))
                    .collect(Collectors.toList());
            List<Map<String, Object>> matches;
            try {
                String bql = query.getFirst("query");
                matches = (bql == null || bql.trim().isEmpty()) ? base
                        : base.stream().filter(Bql.parse(bql)).collect(Collectors.toList());
            } catch (IllegalArgumentException e) {
                return error(400, e.getMessage());
            }
            if (query.getFirst("sort") != null) {
                matches.sort(comparator(query.getFirst("sort")));
            }
            int start = (query.getFirst("start") == null) ? 0 : Integer.parseInt(query.getFirst("start"));
            String referenceUid = query.getFirst("referenceUid");
            if (referenceUid != null) {
                int padding = (query.getFirst("padding") == null) ? 0 : Integer.parseInt(query.getFirst("padding"));
                for (int i = 0; i < matches.size(); i++) {
                    if (referenceUid.equals(matches.get(i).get("uid"))) {
                        start = Math.max(0, i - padding);
                    }
                }
            }
            start = Math.min(Math.max(0, start), matches.size());
            int count = (query.getFirst("count") == null) ? matches.size() : Integer.parseInt(query.getFirst("count"));
            List<Map<String, Object>> page = matches.subList(start, Math.min(matches.size(), start + Math.max(0, count)));
            Map<String, Object> body = new LinkedHashMap<>();
            if (!query.containsKey("noMembers")) {
                body.put("members", page.stream().map(r -> render(r, root)).collect(Collectors.toList()));
            }
            body.put("count", page.size());
            body.put("total", matches.size());
            body.put("unFilteredTotal", base.size());
            body.put("start", start);
            body.put("columnSummary", matches.stream().collect(Collectors.groupingBy(r -> String.valueOf(r.get("status")),
                    LinkedHashMap::new, Collectors.counting())));
            Map<String, Object> category = (categories == null || categories.isEmpty()) ? null : data.category(categories.get(0));
            if (category != null) {
                body.put("memberType", category.get("memberType"));
                if (category.containsKey("columnHeaders")) {
                    body.put("metadata", Collections.singletonMap("columnHeaders", category.get("columnHeaders")));
                }
            }
            return json(200, body);
        }

        /**
         * "field:ascending|descending", comma separated.
         */
        private static Comparator<Map<String, Object>> comparator(String sort) {
            Comparator<Map<String, Object>> comparator = (a, b) -> 0;
            for (String key : sort.split(",")) {
                String[] parts = key.split(":");
                Comparator<Map<String, Object>> byField = (a, b) -> {
                    Object x = Bql.value(a, parts[0]);
                    Object y = Bql.value(b, parts[0]);
                    return (x == null || y == null) ? Boolean.compare(x == null, y == null) : Bql.compare(x, y);
                };
                comparator = comparator.thenComparing((parts.length > 1 && parts[1].equals("descending")) ? byField.reversed() : byField);
            }
            return comparator;
        }

        /**
         * The samples of a category on a system, or of one resource of it; "fields" (comma
         * separated) keeps only those values of each sample beside its time.
         */
        private Response performance(String key, String fields) {
            String[] parts = key.split("/");
            for (Map<String, Object> entry : data.<Map<String, Object>>list("performance")) {
                if (parts[0].equals(entry.get("systemWWN")) && parts.length > 1 && parts[1].equals(entry.get("category"))
                        && (parts.length > 2 ? parts[2].equals(entry.get("uid")) : !entry.containsKey("uid"))) {
                    Map<String, Object> body = new LinkedHashMap<>(entry);
                    if (fields != null) {
                        List<String> kept = new ArrayList<>(List.of(fields.split(",")));
                        kept.add("time");
                        List<Map<String, Object>> samples = new ArrayList<>();
                        for (Map<String, Object> sample : (List<Map<String, Object>>) entry.get("samples")) {
                            Map<String, Object> values = new LinkedHashMap<>(sample);
                            values.keySet().retainAll(kept);
                            samples.add(values);
                        }
                        body.put("samples", samples);
                    }
                    return json(200, body);
                }
            }
            return error(404, "No performance samples for " + key);
        }

        /**
         * The origin, its parents up the tree and the members of its child links, at most
         * childLimit a link.
         */
        private DeviceMapIndex mapIndex(Map<String, Object> user, Map<String, Object> origin, int childLimit) {
            List<Map<String, Object>> ancestors = new ArrayList<>();
            Map<String, Set<String>> parent2children = new LinkedHashMap<>();
            List<Map<String, Object>> level = Collections.singletonList(origin);
            while (!level.isEmpty()) {
                List<Map<String, Object>> parents = new ArrayList<>();
                for (Map<String, Object> child : level) {
                    for (String parentUri : (List<String>) child.getOrDefault("parents", Collections.emptyList())) {
                        Map<String, Object> parent = data.resource(parentUri);
                        if (parent != null && StandInData.visible(user, parent)) {
                            parent2children.computeIfAbsent(parentUri, k -> new LinkedHashSet<>()).add((String) child.get("uri"));
                            if (!ancestors.contains(parent) && !parents.contains(parent)) {
                                parents.add(parent);
                            }
                        }
                    }
                }
                ancestors.addAll(0, parents);
                level = parents;
            }
            Map<String, LinkedHashSet<DeviceMapEntry>> entries = new LinkedHashMap<>();
            for (Map<String, Object> resource : ancestors) {
                entries.computeIfAbsent((String) resource.get("category"), k -> new LinkedHashSet<>()).add(entry(resource));
            }
            entries.computeIfAbsent((String) origin.get("category"), k -> new LinkedHashSet<>()).add(entry(origin));
            for (Map<String, Object> link : (List<Map<String, Object>>) origin.getOrDefault("links", Collections.emptyList())) {
                String[] href = ((String) link.get("href")).split("\\?query=", 2);
                Predicate<Map<String, Object>> query = (href.length < 2) ? r -> true
                        : Bql.parse(URLDecoder.decode(href[1], StandardCharsets.UTF_8));
                String category = categoryAt(href[0]);
                List<Map<String, Object>> children = data.resources().stream()
                        .filter(r -> r.get("category").equals(category))
                        .filter(r -> StandInData.visible(user, r) && query.test(r)).limit(childLimit).collect(Collectors.toList());
                for (Map<String, Object> child : children) {
                    entries.computeIfAbsent((String) child.get("category"), k -> new LinkedHashSet<>()).add(entry(child));
                    parent2children.computeIfAbsent((String) origin.get("uri"), k -> new LinkedHashSet<>()).add((String) child.get("uri"));
                }
            }
            DeviceMapIndex index = new DeviceMapIndex();
            index.setOriginURI((String) origin.get("uri"));
            index.setCategoriesOrder(new ArrayList<>(entries.keySet()));
            index.setCategory2Entries(entries);
            index.setParent2ChildURIs(parent2children);
            return index;
        }

        /**
         * The category whose collection is at path, or null.
         */
        private String categoryAt(String path) {
            for (Map.Entry<String, Map<String, Object>> category : data.categories().entrySet()) {
                if (path.equals(category.getValue().get("collection"))) {
                    return category.getKey();
                }
            }
            return null;
        }

        private static DeviceMapEntry entry(Map<String, Object> resource) {
            DeviceMapEntry entry = new DeviceMapEntry();
            entry.setCategory((String) resource.get("category"));
            entry.setUri((String) resource.get("uri"));
            entry.setName((String) resource.getOrDefault("mapname", resource.get("name")));
            entry.setStatus((String) resource.get("status"));
            entry.setDescription((String) resource.get("mapNodeDescription"));
            return entry;
        }
    }

    private static String root(UriInfo uriInfo) {
        return uriInfo.getBaseUri().getScheme() + "://" + uriInfo.getBaseUri().getRawAuthority();
    }

    /**
     * A copy of the resource whose parent URIs and link targets are absolute on this server.
     */
    @SuppressWarnings("unchecked")
    private static Map<String, Object> render(Map<String, Object> resource, String root) {
        Map<String, Object> body = new LinkedHashMap<>(resource);
        if (body.get("parents") instanceof List) {
            body.put("parents", ((List<String>) body.get("parents")).stream().map(p -> root + p).collect(Collectors.toList()));
        }
        if (body.get("links") instanceof List) {
            List<Map<String, Object>> links = new ArrayList<>();
            for (Map<String, Object> link : (List<Map<String, Object>>) body.get("links")) {
                Map<String, Object> absolute = new LinkedHashMap<>(link);
                absolute.put("href", root + link.get("href"));
                links.add(absolute);
            }
            body.put("links", links);
        }
        return body;
    }

    private static Response json(int status, Object body) {
        try {
            return Response.status(status).type(MediaType.APPLICATION_JSON_TYPE).entity(mapper.writeValueAsString(body)).build();
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }

    private static Response error(int status, String message) {
        return json(status, Collections.singletonMap("message", message));
    }
}
