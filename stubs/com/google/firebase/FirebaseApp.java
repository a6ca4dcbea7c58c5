/*
 * Stand-in for Firebase's FirebaseApp, which no registry serves: the one default app that
 * FirebaseDatabase is asked for. See README.md.
 */
package com.google.firebase;

/**
 * getInstance never throws here, unlike Firebase, which throws when no default app was
 * initialized.
 */
public class FirebaseApp {
    private static final FirebaseApp DEFAULT = new FirebaseApp();

    public static FirebaseApp getInstance() {
        return DEFAULT;
    }
}
