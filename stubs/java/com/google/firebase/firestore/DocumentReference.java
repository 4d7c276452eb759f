/* Replacement of Firestore's document reference: reads the document from its local JSON file. */
package com.google.firebase.firestore;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.TaskCompletionSource;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.json.JSONObject;

public class DocumentReference {
    private final String path;

    DocumentReference(String path) {
        this.path = path;
    }

    /** A missing file is a snapshot that does not exist; an unreadable one fails the task. */
    public Task<DocumentSnapshot> get() {
        TaskCompletionSource<DocumentSnapshot> source = new TaskCompletionSource<>();
        File file = new File(System.getProperty("firestore.dir", "stubs/firestore"), path + ".json");
        try {
            JSONObject data = file.exists()
                    ? new JSONObject(new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8)) : null;
            source.setResult(new DocumentSnapshot(data));
        } catch (Exception e) {
            source.setException(e);
        }
        // The task is already complete when returned, unlike Firestore, whose get() completes
        // after the read.
        return source.getTask();
    }
}
