/* Stand-in for Firebase Realtime Database's DatabaseError: see FirebaseDatabase. */
package com.google.firebase.database;

public class DatabaseError {
}
