// Stand-in for Cloud Firestore (Google's servers cannot be reached here).
package com.google.firebase.firestore;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class CollectionReference {
    private final FirebaseFirestore store;
    private final String path;

    CollectionReference(FirebaseFirestore store, String path) {
        this.store = store;
        this.path = path;
    }

    public DocumentReference document(String id) {
        return new DocumentReference(documents(), id);
    }

    /**
     * Unlike Firestore, which reads in the background, this task is already finished and holds
     * copies of the in-memory documents.
     */
    public Task<QuerySnapshot> get() {
        List<QueryDocumentSnapshot> found = new ArrayList<>();
        synchronized (store) {
            for (Map<String, Object> data : documents().values()) {
                found.add(new QueryDocumentSnapshot(new LinkedHashMap<>(data)));
            }
        }
        return Tasks.forResult(new QuerySnapshot(found));
    }

    private Map<String, Map<String, Object>> documents() {
        synchronized (store) {
            return store.collections.computeIfAbsent(path, key -> new LinkedHashMap<>());
        }
    }
}
