/*
 * Stand-in for the Firebase Realtime Database client (not served by any registry here): a real
 * in-memory JSON tree shared by everything in this process, with only the members this app calls.
 * Listeners are told of changes on the main looper, as the real client does.
 */
package com.google.firebase.database;

import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.TreeMap;

public class FirebaseDatabase {

    private static FirebaseDatabase instance;

    /** The whole tree: a TreeMap for an inner node, a String, Long, Double or Boolean for a leaf. */
    private Object root;
    private final List<Query.Registration> registrations = new ArrayList<>();
    /** Writes the server would make once this client disconnects. */
    private final List<Object[]> onDisconnectWrites = new ArrayList<>();
    private long lastPushTime;
    private int pushCounter;

    public static synchronized FirebaseDatabase getInstance() {
        if (instance == null) {
            instance = new FirebaseDatabase();
        }
        return instance;
    }

    public DatabaseReference getReference() {
        return new DatabaseReference(this, Collections.<String>emptyList());
    }

    synchronized Object root() {
        return root;
    }

    static Object valueAt(Object node, List<String> path) {
        for (String key : path) {
            if (!(node instanceof Map)) {
                return null;
            }
            node = ((Map<?, ?>) node).get(key);
        }
        return node;
    }

    synchronized void write(List<String> path, Object value) {
        Object oldRoot = root;
        root = replace(root, path, 0, normalize(value));
        for (Query.Registration registration : new ArrayList<>(registrations)) {
            registration.changed(oldRoot, root, false);
        }
    }

    synchronized void keepOnDisconnect(List<String> path, Object value) {
        onDisconnectWrites.add(new Object[]{path, normalize(value)});
    }

    synchronized void register(Query.Registration registration) {
        registrations.add(registration);
        registration.changed(null, root, true);
    }

    /** The listener at the path is told of no later change. */
    synchronized void unregister(List<String> path, Object listener) {
        registrations.removeIf(registration -> registration.isFor(path, listener));
    }

    /** A key after every key pushed before it, so that children sort in the order they were pushed. */
    synchronized String pushKey() {
        long now = Math.max(System.currentTimeMillis(), lastPushTime);
        pushCounter = now == lastPushTime ? pushCounter + 1 : 0;
        lastPushTime = now;
        return String.format("-%013d%05d", now, pushCounter);
    }

    static void post(Runnable event) {
        new Handler(Looper.getMainLooper()).post(event);
    }

    /** Copies the nodes along the path, so a tree handed to a listener never changes. */
    private static Object replace(Object node, List<String> path, int depth, Object value) {
        if (depth == path.size()) {
            return value;
        }
        TreeMap<String, Object> copy = node instanceof Map ? new TreeMap<>((Map<String, Object>) node) : new TreeMap<String, Object>();
        Object child = replace(copy.get(path.get(depth)), path, depth + 1, value);
        if (child == null) {
            copy.remove(path.get(depth));
        } else {
            copy.put(path.get(depth), child);
        }
        return copy.isEmpty() ? null : copy;
    }

    private static Object normalize(Object value) {
        if (value == null || value instanceof String || value instanceof Boolean || value instanceof Long || value instanceof Double) {
            return value;
        }
        if (value.equals(ServerValue.TIMESTAMP)) {
            return System.currentTimeMillis();
        }
        if (value instanceof Float) {
            return ((Float) value).doubleValue();
        }
        if (value instanceof Number) {
            return ((Number) value).longValue();
        }
        if (value instanceof Map) {
            TreeMap<String, Object> node = new TreeMap<>();
            for (Map.Entry<?, ?> entry : ((Map<?, ?>) value).entrySet()) {
                Object child = normalize(entry.getValue());
                if (child != null) {
                    node.put(Objects.toString(entry.getKey()), child);
                }
            }
            return node.isEmpty() ? null : node;
        }
        throw new DatabaseException("Cannot store a value of " + value.getClass());
    }
}
