/* Stand-in for Firebase Realtime Database's DatabaseReference: see FirebaseDatabase. */
package com.google.firebase.database;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

public class DatabaseReference {
    private final FirebaseDatabase db;
    private final String path;

    DatabaseReference(FirebaseDatabase db, String path) {
        this.db = db;
        this.path = path;
    }

    public DatabaseReference child(String pathString) {
        return new DatabaseReference(db, path + "/" + pathString);
    }

    /** Answers at once with the stored value, or with an empty snapshot. */
    public void addListenerForSingleValueEvent(ValueEventListener listener) {
        listener.onDataChange(new DataSnapshot(db.values.get(path)));
    }

    /** ServerValue.TIMESTAMP is stored as the current time. */
    public Task<Void> setValue(Object value) {
        db.values.put(path, value == ServerValue.TIMESTAMP ? System.currentTimeMillis() : value);
        return Tasks.forResult(null);
    }
}
