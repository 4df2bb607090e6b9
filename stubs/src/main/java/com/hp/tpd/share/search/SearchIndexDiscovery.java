/*
 * Stand-in for the management server's registry of searchable categories, read from the stand-in
 * data: the indexed categories with their fields, display names and search groups, the fields and
 * analyzers of the index, and the actions a search can offer.
 */
package com.hp.tpd.share.search;

import java.net.URI;
import java.util.ArrayList;
import java.util.EnumMap;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import standin.StandInData;

@SuppressWarnings("unchecked")
public enum SearchIndexDiscovery {
    INSTANCE;

    public enum Action {
        CREATE("create");

        private final String label;

        Action(String label) {
            this.label = label;
        }

        public String getLabel() {
            return label;
        }
    }

    public static class IndexedResource {
        public final String category;
        public final String returnType;
        public final boolean alwaysUseViewService;
        private final Set<String> searchGroups;

        IndexedResource(String category, Map<String, Object> definition) {
            Map<String, Object> search = (Map<String, Object>) definition.get("search");
            this.category = category;
            this.returnType = (String) definition.get("memberType");
            this.alwaysUseViewService = Boolean.TRUE.equals(search.get("useViewService"));
            this.searchGroups = new HashSet<>((List<String>) search.get("groups"));
        }

        public Set<String> getSearchGroups() {
            return searchGroups;
        }

        /**
         * This index's own listing of the category, whose members carry the modified hashes.
         */
        public String makeUri(URI baseUri) {
            return baseUri.resolve("index/resources?category=" + category).toString();
        }
    }

    public static class IndexedAction {
        public final Action action;
        public final String category;
        private final String uri;

        IndexedAction(Action action, String category, String uri) {
            this.action = action;
            this.category = category;
            this.uri = uri;
        }

        public String getUri() {
            return uri;
        }
    }

    private static Map<String, Object> search(String category) {
        Map<String, Object> definition = StandInData.get().category(category);
        return (definition == null) ? null : (Map<String, Object>) definition.get("search");
    }

    public List<IndexedResource> getIndexedResources() {
        List<IndexedResource> resources = new ArrayList<>();
        for (Map.Entry<String, Map<String, Object>> entry : StandInData.get().categories().entrySet()) {
            if (entry.getValue().containsKey("search")) {
                resources.add(new IndexedResource(entry.getKey(), entry.getValue()));
            }
        }
        return resources;
    }

    public IndexedResource getIndexedResource(String category) {
        return (search(category) == null) ? null : new IndexedResource(category, StandInData.get().category(category));
    }

    public String getCategoryDisplayName(String category) {
        Map<String, Object> search = search(category);
        return (search == null) ? null : (String) search.get("displayName");
    }

    public Set<String> getFieldsToIndexForClass(String memberType) {
        for (Map<String, Object> definition : StandInData.get().categories().values()) {
            if (definition.containsKey("search") && definition.get("memberType").equals(memberType)) {
                return new LinkedHashSet<>((List<String>) ((Map<String, Object>) definition.get("search")).get("fields"));
            }
        }
        return null;
    }

    public Set<String> getFieldsAndAnalyzers() {
        return new LinkedHashSet<>(StandInData.get().<String>list("fieldsAndAnalyzers"));
    }

    public Map<Action, Set<IndexedAction>> getActionMap() {
        Map<Action, Set<IndexedAction>> actionMap = new EnumMap<>(Action.class);
        for (Map<String, String> action : StandInData.get().<Map<String, String>>list("actions")) {
            Action key = Action.valueOf(action.get("action").toUpperCase());
            actionMap.computeIfAbsent(key, k -> new LinkedHashSet<>())
                    .add(new IndexedAction(key, action.get("category"), action.get("uri")));
        }
        return actionMap;
    }
}
