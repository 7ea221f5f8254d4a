/*
 * Stand-in for the Firebase Realtime Database client (not served by any registry here): a real
 * in-memory JSON tree shared by everything in this process, with only the members this app calls.
 * Listeners are told of changes on the main looper, as the real client does.
 */
package com.google.firebase.database;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.TreeMap;

/**
 * Reads one path of the shared in-memory tree through an optional first-or-last child limit, and
 * turns each tree change into value events or child added, changed and removed events, which are
 * posted to the main looper.
 */
public class Query {
    final FirebaseDatabase database;
    final List<String> path;
    private final int limitFirst;
    private final int limitLast;

    Query(FirebaseDatabase database, List<String> path, int limitFirst, int limitLast) {
        this.database = database;
        this.path = path;
        this.limitFirst = limitFirst;
        this.limitLast = limitLast;
    }

    /** Children are kept in key order, so ordering by key changes nothing. */
    public Query orderByKey() {
        return this;
    }

    /**
     * In this stub a limit of zero or below keeps every child, and each limit call replaces the
     * other limit. The real client throws IllegalArgumentException for a limit that is not
     * positive, or when a second limit is set.
     */
    public Query limitToFirst(int limit) {
        return new Query(database, path, limit, 0);
    }

    public Query limitToLast(int limit) {
        return new Query(database, path, 0, limit);
    }

    public ValueEventListener addValueEventListener(ValueEventListener listener) {
        database.register(new Registration(listener, null));
        return listener;
    }

    public void addListenerForSingleValueEvent(ValueEventListener listener) {
        new Registration(listener, null).changed(null, database.root(), true);
    }

    public ChildEventListener addChildEventListener(ChildEventListener listener) {
        database.register(new Registration(null, listener));
        return listener;
    }

    public void removeEventListener(ValueEventListener listener) {
        database.unregister(path, listener);
    }

    public void removeEventListener(ChildEventListener listener) {
        database.unregister(path, listener);
    }

    private DatabaseReference ref() {
        return new DatabaseReference(database, path);
    }

    /** The value at this query's path in the given tree, with the limits applied to its children. */
    private Object view(Object root) {
        Object value = FirebaseDatabase.valueAt(root, path);
        if (!(value instanceof Map) || (limitFirst == 0 && limitLast == 0)) {
            return value;
        }
        List<String> keys = new ArrayList<>(((Map<String, Object>) value).keySet());
        int from = limitLast > 0 ? Math.max(0, keys.size() - limitLast) : 0;
        int to = limitFirst > 0 ? Math.min(keys.size(), limitFirst) : keys.size();
        TreeMap<String, Object> limited = new TreeMap<>();
        for (String key : keys.subList(from, to)) {
            limited.put(key, ((Map<String, Object>) value).get(key));
        }
        return limited;
    }

    class Registration {
        private final ValueEventListener valueListener;
        private final ChildEventListener childListener;

        Registration(ValueEventListener valueListener, ChildEventListener childListener) {
            this.valueListener = valueListener;
            this.childListener = childListener;
        }

        boolean isFor(List<String> at, Object listener) {
            return path.equals(at) && (valueListener == listener || childListener == listener);
        }

        /** Tells the listener what differs between two trees; a new listener is told all there is. */
        void changed(Object oldRoot, Object newRoot, boolean initial) {
            final Object before = initial ? null : view(oldRoot);
            final Object after = view(newRoot);
            if (valueListener != null) {
                if (initial || !Objects.equals(before, after)) {
                    final DataSnapshot snapshot = new DataSnapshot(ref(), after);
                    FirebaseDatabase.post(() -> valueListener.onDataChange(snapshot));
                }
                return;
            }
            Map<String, Object> old = before instanceof Map ? (Map<String, Object>) before : new TreeMap<String, Object>();
            Map<String, Object> now = after instanceof Map ? (Map<String, Object>) after : new TreeMap<String, Object>();
            String previous = null;
            for (Map.Entry<String, Object> entry : now.entrySet()) {
                final DataSnapshot snapshot = new DataSnapshot(ref().child(entry.getKey()), entry.getValue());
                final String previousKey = previous;
                if (!old.containsKey(entry.getKey())) {
                    FirebaseDatabase.post(() -> childListener.onChildAdded(snapshot, previousKey));
                } else if (!Objects.equals(old.get(entry.getKey()), entry.getValue())) {
                    FirebaseDatabase.post(() -> childListener.onChildChanged(snapshot, previousKey));
                }
                previous = entry.getKey();
            }
            for (Map.Entry<String, Object> entry : old.entrySet()) {
                if (!now.containsKey(entry.getKey())) {
                    final DataSnapshot snapshot = new DataSnapshot(ref().child(entry.getKey()), entry.getValue());
                    FirebaseDatabase.post(() -> childListener.onChildRemoved(snapshot));
                }
            }
        }
    }
}
