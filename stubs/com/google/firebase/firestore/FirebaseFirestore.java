// Stand-in for Cloud Firestore (com.google.firebase:firebase-firestore): collections kept in memory.
package com.google.firebase.firestore;

import java.util.HashMap;
import java.util.Map;

public class FirebaseFirestore {

    private static final FirebaseFirestore INSTANCE = new FirebaseFirestore();

    private final Map<String, CollectionReference> mCollections = new HashMap<>();

    public static FirebaseFirestore getInstance() {
        return INSTANCE;
    }

    /**
     * The path is not checked here; Firestore throws unless it has an odd number of segments.
     */
    public synchronized CollectionReference collection(String collectionPath) {
        CollectionReference collection = mCollections.get(collectionPath);
        if (collection == null) {
            collection = new CollectionReference();
            mCollections.put(collectionPath, collection);
        }
        return collection;
    }
}
