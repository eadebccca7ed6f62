// Stand-in for Firebase Realtime Database's DatabaseError. The in-memory tree never cancels a
// listener, so none is ever made.
package com.google.firebase.database;

/**
 * Has no getMessage, getCode or toException, which Firebase's DatabaseError provides.
 */
public class DatabaseError {

    private DatabaseError() {
    }
}
