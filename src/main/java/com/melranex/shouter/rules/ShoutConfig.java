/*
 * Lazily created holder for the Firebase references to rule data, which live under prod/data in
 * the default app's database; getRulesSince selects stores whose modified field is at least the
 * given timestamp.
 */
package com.melranex.shouter.rules;

import com.google.firebase.FirebaseApp;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.Query;

public class ShoutConfig {
    private static ShoutConfig instance;

    public static ShoutConfig getInstance() {
        if (instance == null) instance = new ShoutConfig();
        return instance;
    }

    private final FirebaseApp app = FirebaseApp.getInstance();
    private final DatabaseReference rules = FirebaseDatabase.getInstance(app).getReference().child("prod");


    ShoutConfig() {
    }

    public Query getRulesSince(long timestamp) {
        return getRules().orderByChild("modified").startAt(timestamp);
    }

    public DatabaseReference getRules() {
        return rules.child("data");
    }


}
