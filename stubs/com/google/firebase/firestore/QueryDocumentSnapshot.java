// Stand-in for Cloud Firestore (Google's servers cannot be reached here).
package com.google.firebase.firestore;

import java.util.Map;

public class QueryDocumentSnapshot {
    private final Map<String, Object> data;

    QueryDocumentSnapshot(Map<String, Object> data) {
        this.data = data;
    }

    public Boolean getBoolean(String field) {
        return (Boolean) data.get(field);
    }
}
