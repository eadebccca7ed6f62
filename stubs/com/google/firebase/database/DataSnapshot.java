// Stand-in for Firebase Realtime Database's DataSnapshot: an unchanging copy of one node.
package com.google.firebase.database;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class DataSnapshot {

    private final String mKey;
    /** Long, Double, Boolean, String, a Map of nodes, or null. */
    private final Object mNode;

    DataSnapshot(String key, Object node) {
        mKey = key;
        mNode = node;
    }

    public String getKey() {
        return mKey;
    }

    public boolean exists() {
        return mNode != null;
    }

    public long getChildrenCount() {
        return mNode instanceof Map ? ((Map<?, ?>) mNode).size() : 0;
    }

    public DataSnapshot child(String path) {
        Object node = mNode;
        String[] keys = FirebaseDatabase.keys(FirebaseDatabase.join("", path));
        for (String key : keys) {
            node = node instanceof Map ? ((Map<?, ?>) node).get(key) : null;
        }
        return new DataSnapshot(keys.length == 0 ? mKey : keys[keys.length - 1], node);
    }

    /** Long, Double, Boolean, String, HashMap, ArrayList (for nodes keyed 0, 1, 2...) or null. */
    public Object getValue() {
        return export(mNode);
    }

    /** Converts numbers to int, long or double as the real client does; throws on other mismatches. */
    @SuppressWarnings("unchecked")
    public <T> T getValue(Class<T> valueType) {
        Object value = getValue();
        if (value == null) {
            return null;
        }
        if (valueType == int.class || valueType == Integer.class) {
            double number = number(value, "int");
            if (number < Integer.MIN_VALUE || number > Integer.MAX_VALUE) {
                throw new DatabaseException("Numeric value out of 32-bit integer range: " + number + ". Did you mean to use a long or double instead of an int?");
            }
            return (T) Integer.valueOf(((Number) value).intValue());
        }
        if (valueType == long.class || valueType == Long.class) {
            double number = number(value, "long");
            if (number < Long.MIN_VALUE || number > Long.MAX_VALUE) {
                throw new DatabaseException("Numeric value out of 64-bit long range: " + number + ". Did you mean to use a double instead of a long?");
            }
            return (T) Long.valueOf(((Number) value).longValue());
        }
        if (valueType == double.class || valueType == Double.class) {
            return (T) Double.valueOf(number(value, "double"));
        }
        // Other types must already match, so there is no POJO mapping, unlike the real
        // getValue(Class).
        Class<?> boxed = valueType == boolean.class ? Boolean.class : valueType;
        if (!boxed.isInstance(value)) {
            throw new DatabaseException("Failed to convert value of type " + value.getClass().getName() + " to " + valueType.getSimpleName());
        }
        return (T) value;
    }

    private static double number(Object value, String type) {
        if (!(value instanceof Number)) {
            throw new DatabaseException("Failed to convert a value of type " + value.getClass().getName() + " to " + type);
        }
        return ((Number) value).doubleValue();
    }

    /** The real client's rule: all keys non-negative integers and the largest below twice their count gives a list. */
    private static Object export(Object node) {
        if (!(node instanceof Map)) {
            return node;
        }
        Map<?, ?> children = (Map<?, ?>) node;
        HashMap<String, Object> map = new HashMap<>();
        boolean allIntegerKeys = true;
        int maxKey = 0;
        for (Map.Entry<?, ?> entry : children.entrySet()) {
            String key = (String) entry.getKey();
            map.put(key, export(entry.getValue()));
            if (allIntegerKeys) {
                if (key.length() > 1 && key.charAt(0) == '0' || !key.matches("\\d{1,9}")) {
                    allIntegerKeys = false;
                } else {
                    maxKey = Math.max(maxKey, Integer.parseInt(key));
                }
            }
        }
        if (allIntegerKeys && maxKey < 2 * children.size()) {
            List<Object> list = new ArrayList<>(maxKey + 1);
            for (int i = 0; i <= maxKey; i++) {
                list.add(map.get("" + i));
            }
            return list;
        }
        return map;
    }
}
