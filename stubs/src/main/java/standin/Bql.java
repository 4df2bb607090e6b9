/*
 * Stand-in for the storage views' query language, as the resources index writes it: clauses
 * "field OP value" (OP one of EQ LT LE GT GE CONTAINSIGNORECASE contains, "NOT field" negating the
 * clause), joined by AND and OR, with parentheses; values in single quotes ('' inside) or bare.
 */
package standin;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.function.Predicate;

final class Bql {
    private final List<String> tokens = new ArrayList<>();
    private int next;

    private Bql(String query) {
        int i = 0;
        while (i < query.length()) {
            char c = query.charAt(i);
            if (Character.isWhitespace(c)) {
                i++;
            } else if (c == '(' || c == ')') {
                tokens.add(String.valueOf(c));
                i++;
            } else if (c == '\'') {
                StringBuilder literal = new StringBuilder("'");
                for (i++; i < query.length(); i++) {
                    if (query.charAt(i) == '\'') {
                        if (i + 1 < query.length() && query.charAt(i + 1) == '\'') {
                            i++;
                        } else {
                            break;
                        }
                    }
                    literal.append(query.charAt(i));
                }
                if (i++ >= query.length()) {
                    throw new IllegalArgumentException("Unterminated quote in query: " + query);
                }
                tokens.add(literal.toString());
            } else {
                int start = i;
                while (i < query.length() && !Character.isWhitespace(query.charAt(i)) && "()".indexOf(query.charAt(i)) < 0) {
                    i++;
                }
                tokens.add(query.substring(start, i));
            }
        }
    }

    /**
     * The resources a query selects; a field is read at the top of a resource or else under its
     * "object".
     */
    static Predicate<Map<String, Object>> parse(String query) {
        Bql parser = new Bql(query);
        Predicate<Map<String, Object>> predicate = parser.or();
        if (parser.next != parser.tokens.size()) {
            throw new IllegalArgumentException("Unexpected '" + parser.tokens.get(parser.next) + "' in query: " + query);
        }
        return predicate;
    }

    private String take() {
        if (next >= tokens.size()) {
            throw new IllegalArgumentException("The query ends too soon");
        }
        return tokens.get(next++);
    }

    private boolean at(String word) {
        return next < tokens.size() && tokens.get(next).equalsIgnoreCase(word);
    }

    private Predicate<Map<String, Object>> or() {
        Predicate<Map<String, Object>> predicate = and();
        while (at("OR")) {
            next++;
            predicate = predicate.or(and());
        }
        return predicate;
    }

    private Predicate<Map<String, Object>> and() {
        Predicate<Map<String, Object>> predicate = unary();
        while (at("AND")) {
            next++;
            predicate = predicate.and(unary());
        }
        return predicate;
    }

    private Predicate<Map<String, Object>> unary() {
        if (at("(")) {
            next++;
            Predicate<Map<String, Object>> predicate = or();
            if (!take().equals(")")) {
                throw new IllegalArgumentException("Missing )");
            }
            return predicate;
        }
        boolean not = at("NOT");
        if (not) {
            next++;
        }
        String field = take();
        String operator = take();
        String value = take();
        String literal = value.startsWith("'") ? value.substring(1) : value;
        Predicate<Object> test = test(operator, literal);
        Predicate<Map<String, Object>> clause = resource -> {
            Object found = value(resource, field);
            if (found instanceof List) {
                return ((List<?>) found).stream().anyMatch(test);
            }
            return found != null && test.test(found);
        };
        return not ? clause.negate() : clause;
    }

    @SuppressWarnings("unchecked")
    static Object value(Map<String, Object> resource, String field) {
        if (resource.containsKey(field) || !(resource.get("object") instanceof Map)) {
            return resource.get(field);
        }
        return ((Map<String, Object>) resource.get("object")).get(field);
    }

    private static Predicate<Object> test(String operator, String literal) {
        switch (operator.toUpperCase()) {
            case "EQ":
                return found -> String.valueOf(found).equals(literal);
            case "CONTAINSIGNORECASE":
                return found -> String.valueOf(found).toLowerCase().contains(literal.toLowerCase());
            case "CONTAINS":
                return found -> String.valueOf(found).contains(literal);
            case "LT":
                return found -> compare(found, literal) < 0;
            case "LE":
                return found -> compare(found, literal) <= 0;
            case "GT":
                return found -> compare(found, literal) > 0;
            case "GE":
                return found -> compare(found, literal) >= 0;
            default:
                throw new IllegalArgumentException("Unknown operator " + operator);
        }
    }

    /**
     * Numbers compare as numbers, anything else as text without case.
     */
    static int compare(Object found, Object other) {
        try {
            return Double.compare(Double.parseDouble(String.valueOf(found)), Double.parseDouble(String.valueOf(other)));
        } catch (NumberFormatException e) {
            return String.valueOf(found).compareToIgnoreCase(String.valueOf(other));
        }
    }
}
