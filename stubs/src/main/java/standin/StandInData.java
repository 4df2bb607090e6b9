/*
 * Stand-in for the management server's and storage systems' state: the users, trusted
 * credentials, categories and resources of stubs/src/main/resources/standin-data.json (or of the
 * file the standin.data setting names), with the sessions, lists and preferences made at run time.
 * Every other stand-in asks this class.
 */
package standin;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

import org.codehaus.jackson.map.ObjectMapper;

@SuppressWarnings("unchecked")
public final class StandInData {
    public static final String NO_DOMAIN = "DOMAIN_###_NONE";
    private static StandInData instance;

    private final Map<String, Object> root;
    private final List<Map<String, Object>> resources;
    private final Map<String, Map<String, Object>> sessions = new ConcurrentHashMap<>();
    private final Map<String, List<String>> lists = new ConcurrentHashMap<>();

    private StandInData(Map<String, Object> root) {
        this.root = root;
        this.resources = new CopyOnWriteArrayList<>((List<Map<String, Object>>) root.get("resources"));
    }

    public static synchronized StandInData get() {
        if (instance == null) {
            String path = System.getProperty("standin.data");
            try (InputStream in = (path != null) ? new java.io.FileInputStream(new File(path))
                    : StandInData.class.getResourceAsStream("/standin-data.json")) {
                instance = new StandInData(new ObjectMapper().readValue(in, Map.class));
            } catch (IOException e) {
                throw new IllegalStateException("Cannot read the stand-in data", e);
            }
        }
        return instance;
    }

    public String setting(String name) {
        return (String) root.get(name);
    }

    public <T> List<T> list(String name) {
        List<T> list = (List<T>) root.get(name);
        return (list == null) ? Collections.<T>emptyList() : list;
    }

    public Map<String, Map<String, Object>> categories() {
        return (Map<String, Map<String, Object>>) root.get("categories");
    }

    public Map<String, Object> category(String name) {
        return (name == null) ? null : categories().get(name);
    }

    public Map<String, Object> user(String name) {
        for (Map<String, Object> user : this.<Map<String, Object>>list("users")) {
            if (user.get("name").equals(name)) {
                return user;
            }
        }
        return null;
    }

    /**
     * The first user with the flag, such as "localAdmin" or "internal" (the server's own local
     * administrator, which has no password).
     */
    public Map<String, Object> firstUser(String flag) {
        for (Map<String, Object> user : this.<Map<String, Object>>list("users")) {
            if (Boolean.TRUE.equals(user.get(flag))) {
                return user;
            }
        }
        return null;
    }

    public static Map<String, List<String>> domains(Map<String, Object> user) {
        return (Map<String, List<String>>) user.get("domains");
    }

    public Map<String, String> preferences(Map<String, Object> user) {
        return (Map<String, String>) user.computeIfAbsent("preferences", key -> new ConcurrentHashMap<>());
    }

    // Sessions

    public String login(String userName, String password) {
        Map<String, Object> user = user(userName);
        if (user == null || user.get("password") == null || !user.get("password").equals(password)) {
            return null;
        }
        return openSession(user);
    }

    public String openSession(Map<String, Object> user) {
        String token = UUID.randomUUID().toString();
        sessions.put(token, user);
        return token;
    }

    /**
     * The user of a session token, or null for a missing or unknown token.
     */
    public Map<String, Object> sessionUser(String token) {
        return (token == null) ? null : sessions.get(token);
    }

    // Lists

    public String createList(List<String> members) {
        String uid = UUID.randomUUID().toString();
        lists.put(uid, new ArrayList<>(members));
        return uid;
    }

    public List<String> listMembers(String uid) {
        return lists.get(uid);
    }

    // Resources

    public List<Map<String, Object>> resources() {
        return resources;
    }

    public Map<String, Object> resource(String uri) {
        return find("uri", uri);
    }

    public Map<String, Object> find(String field, Object value) {
        for (Map<String, Object> resource : resources) {
            if (value != null && value.equals(resource.get(field))) {
                return resource;
            }
        }
        return null;
    }

    public Map<String, Object> find(String category, String systemWWN, String field, Object value) {
        for (Map<String, Object> resource : resources) {
            if (category.equals(resource.get("category")) && systemWWN.equals(resource.get("systemWWN"))
                    && value != null && value.equals(resource.get(field))) {
                return resource;
            }
        }
        return null;
    }

    /**
     * Replaces the given fields of the resource at uri; the resource is copied, so readers see it
     * whole before or after.
     */
    public Map<String, Object> update(String uri, Map<String, Object> fields) {
        Map<String, Object> old = resource(uri);
        if (old == null) {
            return null;
        }
        Map<String, Object> updated = new LinkedHashMap<>(old);
        updated.putAll(fields);
        resources.set(resources.indexOf(old), updated);
        return updated;
    }

    /**
     * A resource of no system is seen by everyone; one of a system by users with that system,
     * and with its domain unless they have all domains of it.
     */
    public static boolean visible(Map<String, Object> user, Map<String, Object> resource) {
        Object systemWWN = resource.get("systemWWN");
        if (systemWWN == null) {
            return true;
        }
        List<String> userDomains = domains(user).get(systemWWN);
        return userDomains != null && (userDomains.contains(NO_DOMAIN) || userDomains.contains(resource.get("domain")));
    }
}
