/* Stand-in for Cloud Firestore's DocumentReference: see FirebaseFirestore. */
package com.google.firebase.firestore;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

public class DocumentReference {
    private final FirebaseFirestore firestore;
    private final String path;

    DocumentReference(FirebaseFirestore firestore, String path) {
        this.firestore = firestore;
        this.path = path;
    }

    /** Keeps the data (a map or an object) as the document's content. */
    public Task<Void> set(Object data) {
        firestore.documents.put(path, data);
        return Tasks.forResult(null);
    }

    /** Answers with the stored document, or with one that does not exist. */
    public Task<DocumentSnapshot> get() {
        return Tasks.forResult(new DocumentSnapshot(firestore.documents.get(path)));
    }
}
