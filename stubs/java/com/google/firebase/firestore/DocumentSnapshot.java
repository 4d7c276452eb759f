/* Replacement of Firestore's snapshot: the fields of one document, or none when it does not exist. */
package com.google.firebase.firestore;

import org.json.JSONObject;

public class DocumentSnapshot {
    private final JSONObject data;

    DocumentSnapshot(JSONObject data) {
        this.data = data;
    }

    public boolean exists() {
        return data != null;
    }

    public String getString(String field) {
        // Non-string values become text here, where Firestore throws.
        return data == null || data.isNull(field) ? null : data.optString(field);
    }
}
