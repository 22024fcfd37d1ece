// Stand-in for Firebase Auth phone sign-in (the SDK is not served here); see README.
package com.google.firebase.auth;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.TaskCompletionSource;

import java.nio.charset.StandardCharsets;
import java.util.UUID;

public class FirebaseAuth {

    private static final FirebaseAuth INSTANCE = new FirebaseAuth();
    private volatile String uid;

    private FirebaseAuth() {
    }

    public static FirebaseAuth getInstance() {
        return INSTANCE;
    }

    /** Succeeds only with the code made for the credential's verification id; the code is then used up. */
    public Task<AuthResult> signInWithCredential(PhoneAuthCredential credential) {
        TaskCompletionSource<AuthResult> source = new TaskCompletionSource<>();
        String[] sent = credential == null || credential.verificationId == null ? null
                : PhoneAuthProvider.getInstance().pending.get(credential.verificationId);
        if (sent == null || !sent[1].equals(credential.smsCode)
                || !PhoneAuthProvider.getInstance().pending.remove(credential.verificationId, sent)) {
            source.setException(new FirebaseAuthInvalidCredentialsException("The SMS verification code is invalid."));
        } else {
            // The uid is a name-based UUID of the phone number, made here without any server; the
            // SDK gets the user from the Firebase Auth service.
            FirebaseUser user = new FirebaseUser(UUID.nameUUIDFromBytes(sent[0].getBytes(StandardCharsets.UTF_8)).toString());
            uid = user.getUid();
            source.setResult(() -> user);
        }
        return source.getTask();
    }

    public String getUid() {
        return uid;
    }

    public void signOut() {
        uid = null;
    }
}
