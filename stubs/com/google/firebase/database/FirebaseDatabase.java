/*
 * Stand-in for Firebase's realtime database, which no registry serves. Its tree is read from the
 * JSON file that the system property "firebase.database.json" names. See README.md.
 */
package com.google.firebase.database;

import com.google.firebase.FirebaseApp;

public class FirebaseDatabase {
    public static final String TREE_PROPERTY = "firebase.database.json";
    private static final FirebaseDatabase INSTANCE = new FirebaseDatabase();

    /**
     * The app argument is ignored, unlike Firebase, which keeps one database instance per app.
     */
    public static FirebaseDatabase getInstance(FirebaseApp app) {
        return INSTANCE;
    }

    public DatabaseReference getReference() {
        return new DatabaseReference(new String[0]);
    }
}
