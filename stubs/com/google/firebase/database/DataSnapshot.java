/*
 * Stand-in for Firebase's DataSnapshot: one node of the JSON tree. Objects and arrays have
 * children (array items under their index); leaves give String, Long, Double or Boolean values.
 */
package com.google.firebase.database;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class DataSnapshot {
    private final String key;
    private final Object node;

    DataSnapshot(String key, Object node) {
        this.key = key;
        this.node = node == JSONObject.NULL ? null : node;
    }

    public String getKey() {
        return key;
    }

    /**
     * A slash in name is taken as part of one key here, unlike Firebase, where child accepts a
     * slash-separated path.
     */
    public DataSnapshot child(String name) {
        Object value = null;
        if (node instanceof JSONObject) {
            value = ((JSONObject) node).opt(name);
        } else if (node instanceof JSONArray && name.matches("\\d+")) {
            value = ((JSONArray) node).opt(Integer.parseInt(name));
        }
        return new DataSnapshot(name, value);
    }

    public Iterable<DataSnapshot> getChildren() {
        List<DataSnapshot> children = new ArrayList<>();
        if (node instanceof JSONObject) {
            for (Iterator<String> keys = ((JSONObject) node).keys(); keys.hasNext(); ) {
                children.add(child(keys.next()));
            }
        } else if (node instanceof JSONArray) {
            for (int i = 0; i < ((JSONArray) node).length(); i++) {
                children.add(child(String.valueOf(i)));
            }
        }
        return children;
    }

    public Object getValue() {
        // Arrays come back as a Map keyed "0", "1" and so on, unlike Firebase, which returns a
        // List.
        if (node instanceof JSONObject || node instanceof JSONArray) {
            Map<String, Object> map = new LinkedHashMap<>();
            for (DataSnapshot child : getChildren()) {
                map.put(child.getKey(), child.getValue());
            }
            return map;
        }
        return node instanceof Integer ? Long.valueOf((Integer) node) : node;
    }

    public <T> T getValue(Class<T> type) {
        Object value = getValue();
        if (value instanceof Number && type == Long.class) {
            value = ((Number) value).longValue();
        } else if (value instanceof Number && type == Double.class) {
            value = ((Number) value).doubleValue();
        }
        return type.cast(value);
    }
}
