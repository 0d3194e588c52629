/* Stand-in for Cloud Firestore's DocumentSnapshot: see FirebaseFirestore. */
package com.google.firebase.firestore;

import com.google.gson.Gson;

public class DocumentSnapshot {
    private final Object data;

    DocumentSnapshot(Object data) {
        this.data = data;
    }

    /** The document's fields mapped onto the class's fields by name; null when there is none. */
    public <T> T toObject(Class<T> valueType) {
        if (data == null) {
            return null;
        }
        final Gson gson = new Gson();
        return gson.fromJson(gson.toJsonTree(data), valueType);
    }
}
