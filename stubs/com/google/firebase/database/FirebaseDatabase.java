// Stand-in for Firebase Realtime Database (com.google.firebase:firebase-database): one in-memory
// tree per process. Its first contents are the server's data in firebase-database.json, next to
// this class. Listeners are called on the main looper, never inside the caller.
package com.google.firebase.database;

import android.os.Handler;
import android.os.Looper;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Scanner;

@SuppressWarnings("unchecked")
public class FirebaseDatabase {

    private static FirebaseDatabase sInstance;

    /** Root node: a Map, or null when empty. Nodes are never changed, a write builds new maps. */
    private Object mRoot;
    private final Map<String, List<ValueEventListener>> mListeners = new HashMap<>();
    private boolean mUsed = false;

    private FirebaseDatabase() {
        // ".info/connected" starts true and changes only through setConnectedForTests, while in
        // Firebase it follows the real connection to the server.
        mRoot = with(load(), new String[]{".info", "connected"}, 0, true);
    }

    public static synchronized FirebaseDatabase getInstance() {
        if (sInstance == null) {
            sInstance = new FirebaseDatabase();
        }
        return sInstance;
    }

    /** Test hook: forgets every write and listener and reloads the first contents. */
    public static synchronized void resetForTests() {
        sInstance = null;
    }

    /** Test hook: the game's process starts again: its listeners are gone, the server's data stays. */
    public static synchronized void newProcessForTests() {
        if (sInstance != null) {
            synchronized (sInstance) {
                sInstance.mListeners.clear();
                sInstance.mUsed = false;
            }
        }
    }

    /** Test hook: sets ".info/connected" and notifies its listeners. */
    public static void setConnectedForTests(boolean connected) {
        getInstance().write("", java.util.Collections.singletonMap(".info/connected", connected));
    }

    /**
     * The enabled argument is ignored and nothing is kept on disk, unlike Firebase, which caches
     * data and pending writes on disk when it is true.
     */
    public synchronized void setPersistenceEnabled(boolean enabled) {
        if (mUsed) {
            throw new DatabaseException("Calls to setPersistenceEnabled() must be made before any other usage of FirebaseDatabase instance.");
        }
    }

    public synchronized DatabaseReference getReference() {
        mUsed = true;
        return new DatabaseReference(this, "");
    }

    synchronized void write(String basePath, Map<String, Object> values) {
        Map<String, Object> updates = new HashMap<>();
        for (Map.Entry<String, Object> entry : values.entrySet()) {
            updates.put(join(basePath, entry.getKey()), normalize(entry.getValue()));
        }
        List<String> touched = new ArrayList<>();
        List<Object> before = new ArrayList<>();
        for (String listened : mListeners.keySet()) {
            for (String written : updates.keySet()) {
                if (listened.isEmpty() || written.isEmpty() || listened.equals(written)
                        || listened.startsWith(written + "/") || written.startsWith(listened + "/")) {
                    touched.add(listened);
                    before.add(get(listened));
                    break;
                }
            }
        }
        // Overlapping paths are applied here in HashMap order, while Firebase's updateChildren
        // throws when one update path is an ancestor of another.
        for (Map.Entry<String, Object> update : updates.entrySet()) {
            mRoot = with(mRoot, keys(update.getKey()), 0, update.getValue());
        }
        for (int i = 0; i < touched.size(); i++) {
            if (!Objects.equals(before.get(i), get(touched.get(i)))) {
                for (ValueEventListener listener : new ArrayList<>(mListeners.get(touched.get(i)))) {
                    deliver(touched.get(i), listener, true);
                }
            }
        }
    }

    synchronized void listen(String path, ValueEventListener listener) {
        List<ValueEventListener> listeners = mListeners.get(path);
        if (listeners == null) {
            listeners = new ArrayList<>();
            mListeners.put(path, listeners);
        }
        listeners.add(listener);
        deliver(path, listener, true);
    }

    synchronized void stopListening(String path, ValueEventListener listener) {
        List<ValueEventListener> listeners = mListeners.get(path);
        if (listeners != null) {
            listeners.removeAll(java.util.Collections.singleton(listener));
            if (listeners.isEmpty()) {
                mListeners.remove(path);
            }
        }
    }

    /** Posts the value now at path; a continuing listener removed meanwhile is not called. */
    synchronized void deliver(String path, ValueEventListener listener, boolean continuing) {
        Object node = get(path);
        if (path.isEmpty() && node != null) {
            Map<String, Object> withoutInfo = new HashMap<>((Map<String, Object>) node);
            withoutInfo.remove(".info");
            node = withoutInfo.isEmpty() ? null : withoutInfo;
        }
        String[] keys = keys(path);
        DataSnapshot snapshot = new DataSnapshot(keys.length == 0 ? null : keys[keys.length - 1], node);
        new Handler(Looper.getMainLooper()).post(() -> {
            if (continuing) {
                synchronized (this) {
                    List<ValueEventListener> listeners = mListeners.get(path);
                    if (listeners == null || !listeners.contains(listener)) {
                        return;
                    }
                }
            }
            listener.onDataChange(snapshot);
        });
    }

    private Object get(String path) {
        Object node = mRoot;
        for (String key : keys(path)) {
            node = node instanceof Map ? ((Map<?, ?>) node).get(key) : null;
        }
        return node;
    }

    static String join(String base, String path) {
        StringBuilder joined = new StringBuilder(base);
        for (String key : path.split("/")) {
            if (!key.isEmpty()) {
                joined.append(joined.length() > 0 ? "/" : "").append(key);
            }
        }
        return joined.toString();
    }

    static String[] keys(String path) {
        return path.isEmpty() ? new String[0] : path.split("/");
    }

    /** Copy of node with value at keys[i..]; emptied maps disappear, as on the server. */
    private static Object with(Object node, String[] keys, int i, Object value) {
        if (i == keys.length) {
            return value;
        }
        Map<String, Object> map = node instanceof Map ? new HashMap<>((Map<String, Object>) node) : new HashMap<>();
        Object child = with(map.get(keys[i]), keys, i + 1, value);
        if (child == null) {
            map.remove(keys[i]);
        } else {
            map.put(keys[i], child);
        }
        return map.isEmpty() ? null : map;
    }

    /** What the server keeps of a written value: Long, Double, Boolean, String or a Map of them. */
    private static Object normalize(Object value) {
        if (value == null || value instanceof String || value instanceof Boolean || value instanceof Double) {
            return value;
        } else if (value instanceof Float) {
            return ((Float) value).doubleValue();
        } else if (value instanceof Number) {
            // Any other Number, such as a Short or a BigDecimal, becomes a Long here; Firebase
            // accepts only int, long, float and double and throws for other Number types.
            return ((Number) value).longValue();
        } else if (value instanceof Enum) {
            return ((Enum<?>) value).name();
        } else if (value instanceof Map) {
            Map<String, Object> map = new HashMap<>();
            for (Map.Entry<?, ?> entry : ((Map<?, ?>) value).entrySet()) {
                if (!(entry.getKey() instanceof String)) {
                    throw new DatabaseException("Maps with non-string keys are not supported");
                }
                Object child = normalize(entry.getValue());
                if (child != null) {
                    map.put((String) entry.getKey(), child);
                }
            }
            return map.isEmpty() ? null : map;
        } else if (value instanceof Collection) {
            Map<String, Object> map = new HashMap<>();
            int index = 0;
            for (Object element : (Collection<?>) value) {
                Object child = normalize(element);
                if (child != null) {
                    map.put("" + index, child);
                }
                index++;
            }
            return map.isEmpty() ? null : map;
        } else if (value.getClass().isArray()) {
            throw new DatabaseException("Serializing Arrays is not supported, please use Lists instead");
        }
        // Every other class throws here, while Firebase maps a plain class through its public
        // fields and getters.
        throw new DatabaseException("Class " + value.getClass().getName() + " is not supported by this stand-in");
    }

    private static Object load() {
        try (InputStream in = FirebaseDatabase.class.getResourceAsStream("firebase-database.json")) {
            return normalize(fromJson(new JSONObject(new Scanner(in, "UTF-8").useDelimiter("\\A").next())));
        } catch (Exception e) {
            throw new DatabaseException("Cannot read firebase-database.json: " + e);
        }
    }

    private static Object fromJson(Object json) throws JSONException {
        if (json instanceof JSONObject) {
            Map<String, Object> map = new HashMap<>();
            for (Iterator<String> it = ((JSONObject) json).keys(); it.hasNext(); ) {
                String key = it.next();
                map.put(key, fromJson(((JSONObject) json).get(key)));
            }
            return map;
        } else if (json instanceof JSONArray) {
            List<Object> list = new ArrayList<>();
            for (int i = 0; i < ((JSONArray) json).length(); i++) {
                list.add(fromJson(((JSONArray) json).get(i)));
            }
            return list;
        }
        return json == JSONObject.NULL ? null : json;
    }
}
