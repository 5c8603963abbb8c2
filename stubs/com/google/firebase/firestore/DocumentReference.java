// Stand-in for Cloud Firestore (Google's servers cannot be reached here).
package com.google.firebase.firestore;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import java.util.LinkedHashMap;
import java.util.Map;

public class DocumentReference {
    private final Map<String, Map<String, Object>> documents;
    private final String id;

    DocumentReference(Map<String, Map<String, Object>> documents, String id) {
        this.documents = documents;
        this.id = id;
    }

    /**
     * Replaces the whole document with the given fields.
     */
    public Task<Void> set(Map<String, Object> data) {
        synchronized (FirebaseFirestore.getInstance()) {
            documents.put(id, new LinkedHashMap<>(data));
        }
        return Tasks.forResult(null);
    }
}
