/*
 * Stand-in for the HTTP interface of the embedded 1.x search node (see Node): the cluster health
 * check, index creation with settings and mappings, bulk index/update/delete, filtered
 * match/multi_match searches with term/missing/and/or filters, sorting and explanations, and
 * deleting a type or an index. Documents are kept in memory.
 */
package standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.codehaus.jackson.map.ObjectMapper;

@SuppressWarnings("unchecked")
public class SearchServer {
    private static final ObjectMapper MAPPER = new ObjectMapper();

    private final HttpServer server;
    private final ExecutorService executor = Executors.newFixedThreadPool(4, runnable -> {
        Thread thread = new Thread(runnable, "SearchServer");
        thread.setDaemon(true);
        return thread;
    });
    private final Map<String, Index> indices = new HashMap<>();

    private static final class Index {
        final Map<String, Object> settings;
        final Map<String, Object> properties = new HashMap<>();
        final Map<String, Map<String, Map<String, Object>>> types = new LinkedHashMap<>();

        Index(Map<String, Object> settings) {
            this.settings = settings;
        }
    }

    /**
     * How a field is indexed: the document key it reads, and whether its value is one exact token,
     * lower-case words, or (minGram > 0) the prefixes of those words.
     */
    private record Indexing(String key, boolean exact, int minGram, int maxGram) {
    }

    private record Reply(int status, Object body) {
    }

    private record Hit(String id, Map<String, Object> source, double score, List<Map<String, Object>> details) {
    }

    private SearchServer(String host, int port) throws IOException {
        server = HttpServer.create(new InetSocketAddress(host, port), 0);
        server.createContext("/", this::handle);
        server.setExecutor(executor);
        server.start();
    }

    public static SearchServer start(String host, int port) {
        try {
            return new SearchServer(host, port);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    public void stop() {
        server.stop(0);
        executor.shutdownNow();
    }

    private void handle(HttpExchange exchange) throws IOException {
        Reply reply;
        try {
            String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
            // The URL's query string is dropped, so parameters such as refresh or pretty have no
            // effect.
            List<String> path = new ArrayList<>(Arrays.asList(exchange.getRequestURI().getPath().split("/")));
            path.removeIf(String::isEmpty);
            synchronized (indices) {
                reply = route(exchange.getRequestMethod(), path, body);
            }
        } catch (Exception e) {
            reply = error(400, e.toString());
        }
        byte[] bytes = MAPPER.writeValueAsBytes(reply.body());
        exchange.getResponseHeaders().set("Content-Type", "application/json; charset=UTF-8");
        exchange.sendResponseHeaders(reply.status(), bytes.length);
        exchange.getResponseBody().write(bytes);
        exchange.close();
    }

    private Reply route(String method, List<String> path, String body) throws IOException {
        int size = path.size();
        String last = (size == 0) ? "" : path.get(size - 1);
        // Always green and with no other fields, whatever the cluster holds.
        if (method.equals("GET") && path.equals(List.of("_cluster", "health"))) {
            return new Reply(200, Map.of("status", "green"));
        } else if (method.equals("POST") && last.equals("_bulk") && (size == 2 || size == 3)) {
            return bulk(path.get(0), (size == 3) ? path.get(1) : null, body);
        } else if (method.equals("POST") && last.equals("_search") && size == 3) {
            return search(path.get(0), path.get(1), parse(body));
        } else if ((method.equals("POST") || method.equals("PUT")) && size == 1 && !last.startsWith("_")) {
            return createIndex(last, parse(body));
        } else if (method.equals("DELETE") && (size == 1 || size == 2)) {
            Index index = indices.get(path.get(0));
            if (index == null) {
                return missingIndex(path.get(0));
            }
            if (size == 1) {
                indices.remove(path.get(0));
            } else {
                index.types.remove(path.get(1));
            }
            return new Reply(200, Map.of("acknowledged", true));
        }
        return error(404, "no handler for " + method + " /" + String.join("/", path));
    }

    private static Map<String, Object> parse(String body) throws IOException {
        return body.isBlank() ? new HashMap<>() : MAPPER.readValue(body, Map.class);
    }

    private static Reply error(int status, String message) {
        Map<String, Object> body = new LinkedHashMap<>();
        body.put("error", message);
        body.put("status", status);
        return new Reply(status, body);
    }

    private static Reply missingIndex(String name) {
        return error(404, "index [" + name + "] is missing");
    }

    /**
     * The map at the end of a path of keys, or null when a step is missing or not a map.
     */
    private static Map<String, Object> child(Object node, String... path) {
        for (String key : path) {
            if (!(node instanceof Map)) {
                return null;
            }
            node = ((Map<String, Object>) node).get(key);
        }
        return (node instanceof Map) ? (Map<String, Object>) node : null;
    }

    // Indices and documents

    private Reply createIndex(String name, Map<String, Object> body) {
        if (indices.containsKey(name)) {
            return error(400, "index [" + name + "] already exists");
        }
        Map<String, Object> settings = child(body, "settings");
        Index index = new Index((settings == null) ? new HashMap<>() : settings);
        Map<String, Object> mappings = child(body, "mappings");
        if (mappings != null) {
            // All types' properties are pooled into one map, so a field defined in two types takes
            // the last spec, where ElasticSearch keeps a mapping per type.
            for (String type : mappings.keySet()) {
                Map<String, Object> properties = child(mappings, type, "properties");
                if (properties != null) {
                    index.properties.putAll(properties);
                }
            }
        }
        indices.put(name, index);
        return new Reply(200, Map.of("acknowledged", true));
    }

    private Reply bulk(String pathIndex, String pathType, String body) throws IOException {
        List<Object> items = new ArrayList<>();
        boolean errors = false;
        String[] lines = body.split("\n");
        for (int i = 0; i < lines.length; i++) {
            if (lines[i].isBlank()) {
                continue;
            }
            Map<String, Object> action = MAPPER.readValue(lines[i], Map.class);
            String operation = action.keySet().iterator().next();
            Map<String, Object> meta = child(action, operation);
            String indexName = (String) meta.getOrDefault("_index", pathIndex);
            String type = (String) meta.getOrDefault("_type", pathType);
            Object idValue = meta.get("_id");
            String id = (idValue == null) ? UUID.randomUUID().toString() : String.valueOf(idValue);
            if (type == null) {
                throw new IllegalArgumentException("bulk action without a type: " + lines[i]);
            }
            Index index = indices.computeIfAbsent(indexName, name -> new Index(new HashMap<>()));
            Map<String, Map<String, Object>> docs = index.types.computeIfAbsent(type, name -> new LinkedHashMap<>());
            int status;
            // Documents are searchable at once, with no refresh as in ElasticSearch; create and
            // other actions fail the request.
            switch (operation) {
                case "index":
                    status = (docs.put(id, MAPPER.readValue(lines[++i], Map.class)) == null) ? 201 : 200;
                    break;
                case "delete":
                    status = (docs.remove(id) == null) ? 404 : 200;
                    break;
                case "update":
                    // Only the partial doc form: top-level keys replace old ones, where
                    // ElasticSearch merges nested objects; a body without doc fails the request if
                    // the document exists.
                    Map<String, Object> doc = child(MAPPER.readValue(lines[++i], Map.class), "doc");
                    Map<String, Object> old = docs.get(id);
                    status = (old == null) ? 404 : 200;
                    if (old != null) {
                        // A new map, so that a search reply being written does not see it change
                        Map<String, Object> merged = new LinkedHashMap<>(old);
                        merged.putAll(doc);
                        docs.put(id, merged);
                    }
                    break;
                default:
                    throw new IllegalArgumentException("unsupported bulk action " + operation);
            }
            errors |= status == 404 && !operation.equals("delete");
            Map<String, Object> item = new LinkedHashMap<>();
            item.put("_index", indexName);
            item.put("_type", type);
            item.put("_id", id);
            item.put("status", status);
            items.add(Map.of(operation, item));
        }
        Map<String, Object> reply = new LinkedHashMap<>();
        reply.put("took", 1);
        reply.put("errors", errors);
        reply.put("items", items);
        return new Reply(200, reply);
    }

    // Analysis

    private static Indexing indexing(Index index, String field) {
        String key = field;
        Map<String, Object> spec = child(index.properties, field);
        int dot = field.lastIndexOf('.');
        if (spec == null && dot > 0) {
            Map<String, Object> sub =
                    child(index.properties, field.substring(0, dot), "fields", field.substring(dot + 1));
            if (sub != null) {
                key = field.substring(0, dot);
                spec = sub;
            }
        }
        if (spec != null && "not_analyzed".equals(spec.get("index"))) {
            return new Indexing(key, true, 0, 0);
        }
        Map<String, Object> analyzer = (spec == null) ? null : analysis(index, "analyzer", spec.get("analyzer"));
        if (analyzer != null && analyzer.get("filter") instanceof List) {
            for (Object name : (List<Object>) analyzer.get("filter")) {
                Map<String, Object> filter = analysis(index, "filter", name);
                if (filter != null && List.of("edge_ngram", "edgeNGram").contains(filter.get("type"))) {
                    // max_gram defaults to no limit here, where ElasticSearch's edge n-gram filter
                    // defaults to 2; other filters and the tokenizer have no effect.
                    return new Indexing(key, false, number(filter.get("min_gram"), 1),
                            number(filter.get("max_gram"), Integer.MAX_VALUE));
                }
            }
        }
        return new Indexing(key, false, 0, 0);
    }

    private static Map<String, Object> analysis(Index index, String kind, Object name) {
        if (name == null) {
            return null;
        }
        Map<String, Object> found = child(index.settings, "analysis", kind, name.toString());
        return (found != null) ? found : child(index.settings, "index", "analysis", kind, name.toString());
    }

    private static int number(Object value, int otherwise) {
        return (value == null) ? otherwise : Integer.parseInt(value.toString());
    }

    /**
     * The standard analysis: lower-case runs of letters and digits.
     */
    private static List<String> words(String text) {
        List<String> words = new ArrayList<>(Arrays.asList(text.toLowerCase(Locale.ROOT).split("[^\\p{L}\\p{N}]+")));
        words.removeIf(String::isEmpty);
        return words;
    }

    private static Set<String> tokens(Indexing indexing, Map<String, Object> doc) {
        // Only a top-level key is read, so a dotted path into an object finds nothing; a list is
        // read as its toString text, one token when exact.
        Object value = doc.get(indexing.key());
        if (value == null) {
            return Collections.emptySet();
        }
        if (indexing.exact()) {
            return Set.of(value.toString());
        }
        Set<String> tokens = new HashSet<>();
        for (String word : words(value.toString())) {
            if (indexing.minGram() == 0) {
                tokens.add(word);
            }
            int longest = Math.min(indexing.maxGram(), word.length());
            for (int length = indexing.minGram(); length > 0 && length <= longest; length++) {
                tokens.add(word.substring(0, length));
            }
        }
        return tokens;
    }

    // Search

    private Reply search(String indexName, String type, Map<String, Object> body) {
        Index index = indices.get(indexName);
        if (index == null) {
            return missingIndex(indexName);
        }
        Map<String, Object> query = child(body, "query");
        Map<String, Object> filter = null;
        Map<String, Object> filtered = child(query, "filtered");
        if (filtered != null) {
            query = child(filtered, "query");
            filter = child(filtered, "filter");
        }
        List<String> fields;
        String text;
        if (child(query, "multi_match") != null) {
            fields = (List<String>) child(query, "multi_match").get("fields");
            text = child(query, "multi_match").get("query").toString();
        } else if (child(query, "match") != null && child(query, "match").size() == 1) {
            Map.Entry<String, Object> match = child(query, "match").entrySet().iterator().next();
            fields = List.of(match.getKey());
            text = match.getValue().toString();
        } else {
            // A body without a query fails here, where ElasticSearch matches all documents.
            throw new IllegalArgumentException("unsupported query " + query);
        }

        List<Hit> hits = new ArrayList<>();
        for (Map.Entry<String, Map<String, Object>> entry : index.types.getOrDefault(type, Map.of()).entrySet()) {
            Map<String, Object> doc = entry.getValue();
            if (filter != null && !matches(index, filter, doc)) {
                continue;
            }
            double score = 0;
            List<Map<String, Object>> details = new ArrayList<>();
            for (String field : fields) {
                int caret = field.indexOf('^');
                String name = (caret < 0) ? field : field.substring(0, caret);
                double boost = (caret < 0) ? 1 : Double.parseDouble(field.substring(caret + 1));
                Indexing indexing = indexing(index, name);
                Set<String> tokens = tokens(indexing, doc);
                // Query text gets the plain analysis, never grams, where ElasticSearch runs the
                // field's analyzer on it unless a search analyzer is set.
                for (String word : indexing.exact() ? List.of(text) : words(text)) {
                    if (tokens.contains(word)) {
                        // Each query word found adds its field's boost, summed over fields, unlike
                        // ElasticSearch's TF/IDF scores and best_fields default, which keeps the
                        // best field.
                        score += boost;
                        Map<String, Object> detail = new LinkedHashMap<>();
                        detail.put("value", boost);
                        detail.put("description", "weight(" + name + ":" + word + " in " + entry.getKey()
                                + ") [PerFieldSimilarity], result of:");
                        details.add(detail);
                    }
                }
            }
            if (!details.isEmpty()) {
                hits.add(new Hit(entry.getKey(), doc, score, details));
            }
        }
        hits.sort(order(body.get("sort")));

        boolean explain = Boolean.TRUE.equals(body.get("explain"));
        int from = number(body.get("from"), 0);
        int size = number(body.get("size"), 10);
        List<Object> page = new ArrayList<>();
        Double maxScore = null;
        for (int i = 0; i < hits.size(); i++) {
            Hit hit = hits.get(i);
            maxScore = (maxScore == null) ? hit.score() : Math.max(maxScore, hit.score());
            if (i < from || i >= from + size) {
                continue;
            }
            Map<String, Object> item = new LinkedHashMap<>();
            item.put("_index", indexName);
            item.put("_type", type);
            item.put("_id", hit.id());
            item.put("_score", hit.score());
            item.put("_source", hit.source());
            if (explain) {
                Map<String, Object> explanation = new LinkedHashMap<>();
                explanation.put("value", hit.score());
                explanation.put("description", "sum of:");
                explanation.put("details", hit.details());
                item.put("_explanation", explanation);
            }
            page.add(item);
        }
        Map<String, Object> outer = new LinkedHashMap<>();
        outer.put("total", hits.size());
        outer.put("max_score", maxScore);
        outer.put("hits", page);
        Map<String, Object> reply = new LinkedHashMap<>();
        reply.put("took", 1);
        reply.put("timed_out", false);
        reply.put("hits", outer);
        return new Reply(200, reply);
    }

    private static boolean matches(Index index, Map<String, Object> filter, Map<String, Object> doc) {
        if (filter.size() != 1) {
            throw new IllegalArgumentException("unsupported filter " + filter);
        }
        String kind = filter.keySet().iterator().next();
        Object argument = filter.get(kind);
        switch (kind) {
            case "and":
                return ((List<Map<String, Object>>) argument).stream().allMatch(sub -> matches(index, sub, doc));
            case "or":
                return ((List<Map<String, Object>>) argument).stream().anyMatch(sub -> matches(index, sub, doc));
            case "term":
                Map.Entry<String, Object> term = ((Map<String, Object>) argument).entrySet().iterator().next();
                return tokens(indexing(index, term.getKey()), doc).contains(String.valueOf(term.getValue()));
            case "missing":
                return missing(doc.get(indexing(index, (String) ((Map<String, Object>) argument).get("field")).key()));
            default:
                throw new IllegalArgumentException("unsupported filter " + kind);
        }
    }

    private static boolean missing(Object value) {
        return value == null || value.toString().isEmpty();
    }

    /**
     * The sort fields in turn (lower-case string values, missing ones last), then the score,
     * highest first. The sort is a list of {field: {order}} objects or one such object.
     */
    private static Comparator<Hit> order(Object sort) {
        // A sort given as a plain field name fails the cast to a map with a 400; ElasticSearch
        // accepts it.
        List<Object> specs = (sort instanceof List) ? (List<Object>) sort : (sort == null) ? List.of() : List.of(sort);
        Comparator<Hit> order = (a, b) -> 0;
        for (Object spec : specs) {
            for (Map.Entry<String, Object> entry : ((Map<String, Object>) spec).entrySet()) {
                String field = entry.getKey();
                Object direction =
                        (entry.getValue() instanceof Map) ? child(entry.getValue()).get("order") : entry.getValue();
                boolean descending = "desc".equals(direction);
                order = order.thenComparing((a, b) -> {
                    Object x = a.source().get(field);
                    Object y = b.source().get(field);
                    if (missing(x) || missing(y)) {
                        return Boolean.compare(missing(x), missing(y));
                    }
                    // Values compare as lower-case text, so numbers sort as strings, 10 before 9;
                    // fields come from the source, so _score or a subfield like name.raw is
                    // missing for every hit.
                    int result = x.toString().toLowerCase(Locale.ROOT).compareTo(y.toString().toLowerCase(Locale.ROOT));
                    return descending ? -result : result;
                });
            }
        }
        return order.thenComparing(Comparator.comparingDouble(Hit::score).reversed());
    }
}
