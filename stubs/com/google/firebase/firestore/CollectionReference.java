// Stand-in for Cloud Firestore's CollectionReference: keeps the documents added to it.
package com.google.firebase.firestore;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class CollectionReference {

    private final List<Map<String, Object>> mDocuments = new ArrayList<>();

    CollectionReference() {
    }

    /**
     * Returns Task<Void>, unlike Firestore, whose add gives a Task<DocumentReference> for the new
     * document.
     */
    public synchronized Task<Void> add(Map<String, Object> data) {
        mDocuments.add(new HashMap<>(data));
        return Tasks.forResult(null);
    }

    /** Test hook: copies of the documents added so far. */
    public synchronized List<Map<String, Object>> getDocumentsForTests() {
        return new ArrayList<>(mDocuments);
    }
}
