/*
 * Stand-in for Firebase's DatabaseReference: a path in the stand-in realtime database.
 */
package com.google.firebase.database;

import java.util.Arrays;

public class DatabaseReference extends Query {

    DatabaseReference(String[] path) {
        super(path, null, 0);
    }

    /**
     * A slash in name stays inside one path segment, unlike Firebase, which splits it into a path.
     */
    public DatabaseReference child(String name) {
        String[] childPath = Arrays.copyOf(path, path.length + 1);
        childPath[path.length] = name;
        return new DatabaseReference(childPath);
    }
}
