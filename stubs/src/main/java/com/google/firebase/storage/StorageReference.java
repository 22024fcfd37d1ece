// Stand-in for Firebase Storage references (the SDK is not served here; see README): an object at path p is the file <filesDir>/firebase-storage/p.
package com.google.firebase.storage;

import android.app.ActivityThread;
import android.net.Uri;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.TaskCompletionSource;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class StorageReference {

    private final String path;

    StorageReference(String path) {
        this.path = path;
    }

    public StorageReference child(String path) {
        return new StorageReference((this.path + "/" + path).replaceAll("/+", "/").replaceAll("^/|/$", ""));
    }

    private File file() {
        return new File(ActivityThread.currentApplication().getFilesDir(), "firebase-storage/" + path);
    }

    /** Copies the content behind the Uri; a partial read leaves any earlier object in place. */
    public UploadTask putFile(Uri uri) {
        TaskCompletionSource<UploadTask.TaskSnapshot> source = new TaskCompletionSource<>();
        File file = file();
        File part = new File(file.getPath() + ".part");
        // Firebase uploads in the background, but here the copy runs on the calling thread and the
        // returned task is already complete.
        try {
            try (InputStream in = ActivityThread.currentApplication().getContentResolver().openInputStream(uri)) {
                if (in == null) {
                    throw new FileNotFoundException("Cannot read " + uri);
                }
                file.getParentFile().mkdirs();
                try (OutputStream out = new FileOutputStream(part)) {
                    in.transferTo(out);
                }
            }
            if (!part.renameTo(file)) {
                throw new IOException("Cannot store " + path);
            }
            source.setResult(new UploadTask.TaskSnapshot());
        } catch (Exception e) {
            part.delete();
            source.setException(e);
        }
        return new UploadTask(source.getTask());
    }

    public Task<Uri> getDownloadUrl() {
        TaskCompletionSource<Uri> source = new TaskCompletionSource<>();
        File file = file();
        if (file.isFile()) {
            // The real service gives an https download URL, while this stub gives a file Uri
            // pointing at the local copy.
            source.setResult(Uri.fromFile(file));
        } else {
            source.setException(new FileNotFoundException("Object does not exist at location: " + path));
        }
        return source.getTask();
    }
}
