// Stand-in for Firebase Realtime Database's DatabaseReference: a path in FirebaseDatabase's tree.
package com.google.firebase.database;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import java.util.Collections;
import java.util.Map;

public class DatabaseReference {

    private final FirebaseDatabase mDatabase;
    private final String mPath;

    DatabaseReference(FirebaseDatabase database, String path) {
        mDatabase = database;
        mPath = path;
    }

    /** pathString may hold several keys separated by '/'. */
    public DatabaseReference child(String pathString) {
        // Keys are not checked here, unlike Firebase, which rejects paths holding '.', '#', '$',
        // '[' or ']'.
        return new DatabaseReference(mDatabase, FirebaseDatabase.join(mPath, pathString));
    }

    /** null removes the node. */
    public Task<Void> setValue(Object value) {
        mDatabase.write(mPath, Collections.singletonMap("", value));
        // The Task is already complete; Firebase completes it only once the server confirms the
        // write.
        return Tasks.forResult(null);
    }

    /** Each key is a path under this node; all are written at once. */
    public Task<Void> updateChildren(Map<String, Object> update) {
        mDatabase.write(mPath, update);
        return Tasks.forResult(null);
    }

    public Task<Void> removeValue() {
        return setValue(null);
    }

    public void addListenerForSingleValueEvent(ValueEventListener listener) {
        mDatabase.deliver(mPath, listener, false);
    }

    /** Called with the current value, then again after every change under this path. */
    public ValueEventListener addValueEventListener(ValueEventListener listener) {
        mDatabase.listen(mPath, listener);
        return listener;
    }

    public void removeEventListener(ValueEventListener listener) {
        mDatabase.stopListening(mPath, listener);
    }
}
