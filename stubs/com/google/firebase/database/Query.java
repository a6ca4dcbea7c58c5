/*
 * Stand-in for Firebase's Query: the children of a path, optionally ordered by a child's value
 * and starting at a value. Listeners get the result of one read of the JSON tree.
 */
package com.google.firebase.database;

import org.json.JSONObject;
import org.json.JSONTokener;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class Query {
    final String[] path;
    private final String orderBy;
    private final double start;

    Query(String[] path, String orderBy, double start) {
        this.path = path;
        this.orderBy = orderBy;
        this.start = start;
    }

    public Query orderByChild(String child) {
        return new Query(path, child, Double.NEGATIVE_INFINITY);
    }

    public Query startAt(double value) {
        return new Query(path, orderBy, value);
    }

    /**
     * The listener runs before this method returns, unlike Firebase, which delivers the result
     * later on the main thread.
     */
    public void addListenerForSingleValueEvent(ValueEventListener listener) {
        Object node;
        try {
            String file = System.getProperty(FirebaseDatabase.TREE_PROPERTY);
            if (file == null) {
                throw new IOException("no database tree: set " + FirebaseDatabase.TREE_PROPERTY);
            }
            String json = new String(Files.readAllBytes(Paths.get(file)), StandardCharsets.UTF_8);
            node = new JSONTokener(json).nextValue();
        } catch (Exception e) {
            listener.onCancelled(new DatabaseError(e.getMessage()));
            return;
        }
        for (String name : path) {
            node = node instanceof JSONObject ? ((JSONObject) node).opt(name) : null;
        }
        String key = path.length == 0 ? null : path[path.length - 1];
        listener.onDataChange(new DataSnapshot(key, orderBy == null ? node : filter(node)));
    }

    public void removeEventListener(ValueEventListener listener) {
        // A single-value read keeps no listener.
    }

    private JSONObject filter(Object node) {
        JSONObject result = new JSONObject();
        if (!(node instanceof JSONObject)) {
            return result;
        }
        JSONObject object = (JSONObject) node;
        List<String> keys = new ArrayList<>();
        for (Iterator<String> it = object.keys(); it.hasNext(); ) {
            String name = it.next();
            // Children that are not objects are always dropped here, unlike Firebase, which orders
            // them too.
            JSONObject child = object.optJSONObject(name);
            if (child != null && child.optDouble(orderBy, Double.NEGATIVE_INFINITY) >= start) {
                keys.add(name);
            }
        }
        // Children with equal values keep their iteration order here, unlike Firebase, which sorts
        // such ties by key.
        keys.sort((a, b) -> Double.compare(object.optJSONObject(a).optDouble(orderBy),
                object.optJSONObject(b).optDouble(orderBy)));
        try {
            for (String name : keys) {
                result.put(name, object.get(name));
            }
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
        return result;
    }
}
