/*
 * Reads typed fields from a Firebase DataSnapshot, with one getFromData overload per value type,
 * and puts each value on a shared start Intent as an extra under the same label. When the child
 * named by label is absent, the caller's default is put on the Intent and returned instead. For
 * every overload except the HashMap and ArrayList ones, the default is also stored in nullValues
 * under that label. After a series of calls, nullValues therefore holds every absent scalar or
 * int-array field together with the default used for it.
 */
package xyz.aldelix.longestgameever2.online_related;

import android.content.Intent;

import com.google.firebase.database.DataSnapshot;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class GetFromData {

    /**
     * Unboxes each Long through the addition and narrows it to int by cast, which keeps only the
     * low 32 bits. The result has the same length and order as the list, and is empty for an empty
     * list.
     */
    private static int[] convertLongToInt(List<Long> list) {
        int[] f = new int[list.size()];
        for (int i = 0; i < f.length; i++) {
            f[i] = (int) (list.get(i) + 0);
        }
        return f;
    }

    public static int[] getFromData(Intent startHome, Map<String, Object> nullValues,
                                    DataSnapshot dataSnapshot, String label, int[] initialValue) {
        if (dataSnapshot.child(label).exists()) {
            // Array-like nodes come back from getValue() as a list of Long, so they are converted
            // to int[] before being put on the Intent and returned.
            int[] killedProgress = convertLongToInt((List<Long>) dataSnapshot.child(label).getValue());
            startHome.putExtra(label, killedProgress);
            return killedProgress;
        } else {
            // The default goes into nullValues as a list of boxed Integers copied element by
            // element, while the Intent and the caller receive the int[] itself.
            ArrayList<Integer> inttoarray = new ArrayList<>();
            for (int i = 0; i < initialValue.length; i++) {
                inttoarray.add(initialValue[i]);
            }
            nullValues.put(label, inttoarray);
            startHome.putExtra(label, initialValue);
            return initialValue;
        }
    }

    public static long getFromData(Intent startHome, Map<String, Object> nullValues,
                                   DataSnapshot dataSnapshot, String label, long initialValue) {
        if (dataSnapshot.child(label).exists()) {
            // getValue(long.class) asks the Firebase mapper to convert the stored number; this
            // branch runs only after exists() has confirmed the child is present.
            long v = dataSnapshot.child(label).getValue(long.class);
            startHome.putExtra(label, v);
            return v;
        } else {
            nullValues.put(label, initialValue);
            startHome.putExtra(label, initialValue);
            return initialValue;
        }
    }
    public static int getFromData(Intent startHome, Map<String, Object> nullValues,
                                   DataSnapshot dataSnapshot, String label, int initialValue) {
        if (dataSnapshot.child(label).exists()) {
            // Same pattern as the long overload, with the stored number requested as int.
            int v = dataSnapshot.child(label).getValue(int.class);
            startHome.putExtra(label, v);
            return v;
        } else {
            nullValues.put(label, initialValue);
            startHome.putExtra(label, initialValue);
            return initialValue;
        }
    }

    public static double getFromData(Intent startHome, Map<String, Object> nullValues,
                                     DataSnapshot dataSnapshot, String label, double initialValue) {
        if (dataSnapshot.child(label).exists()) {
            // Same pattern for double values; the default path records the boxed Double in
            // nullValues.
            double killedProgress = dataSnapshot.child(label).getValue(double.class);
            startHome.putExtra(label, killedProgress);
            return killedProgress;
        } else {
            nullValues.put(label, initialValue);
            startHome.putExtra(label, initialValue);
            return initialValue;
        }
    }

    public static boolean getFromData(Intent startHome, Map<String, Object> nullValues,
                                      DataSnapshot dataSnapshot, String label, boolean initialValue) {
        if (dataSnapshot.child(label).exists()) {
            // Same pattern for boolean flags.
            boolean v = dataSnapshot.child(label).getValue(boolean.class);
            startHome.putExtra(label, v);
            return v;
        } else {
            nullValues.put(label, initialValue);
            startHome.putExtra(label, initialValue);
            return initialValue;
        }
    }

    public static String getFromData(Intent startHome, Map<String, Object> nullValues,
                                     DataSnapshot dataSnapshot, String label, String initialValue) {
        if (dataSnapshot.child(label).exists()) {
            // Strings follow the same path; a missing child falls back to initialValue, which may
            // itself be null.
            String s = dataSnapshot.child(label).getValue(String.class);
            startHome.putExtra(label, s);
            return s;
        } else {
            nullValues.put(label, initialValue);
            startHome.putExtra(label, initialValue);
            return initialValue;
        }
    }

    /**
     * Takes no nullValues map, so an absent map is not recorded anywhere; the default is only put
     * on the Intent and returned. The raw value is cast to HashMap<String, Object>.
     */
    public static HashMap<String, Object> getFromData(Intent startHome,
                                                      DataSnapshot dataSnapshot, String label, HashMap<String, Object> initialValue) {
        if (dataSnapshot.child(label).exists()) {
            HashMap<String, Object> v = (HashMap<String, Object>) dataSnapshot.child(label).getValue();
            startHome.putExtra(label, v);
            return v;
        } else {
            startHome.putExtra(label, initialValue);
            return initialValue;
        }
    }
    public static ArrayList<String> getFromData(Intent startHome,
                                                DataSnapshot dataSnapshot, String label, ArrayList<String> initialValue) {
        if (dataSnapshot.child(label).exists()) {
            // The raw value is cast to ArrayList<String>; as with the map overload, absence only
            // falls back to the default.
            ArrayList<String> s = (ArrayList<String>) dataSnapshot.child(label).getValue();
            startHome.putExtra(label, s);
            return s;
        } else {
            startHome.putExtra(label, initialValue);
            return initialValue;
        }
    }



}
