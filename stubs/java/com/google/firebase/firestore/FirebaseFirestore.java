/*
 * Replacement of the cloud document store's client (Firestore is not served here): documents are
 * JSON files under the folder named by the system property "firestore.dir" (default
 * stubs/firestore), a document "a/b" being the file a/b.json.
 */
package com.google.firebase.firestore;

public class FirebaseFirestore {
    private static final FirebaseFirestore instance = new FirebaseFirestore();

    /**
     * Needs no FirebaseApp setup, unlike Firestore.
     */
    public static FirebaseFirestore getInstance() {
        return instance;
    }

    public DocumentReference document(String path) {
        return new DocumentReference(path);
    }
}
