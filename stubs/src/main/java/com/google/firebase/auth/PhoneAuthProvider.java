// Stand-in for Firebase Auth phone verification (the SDK is not served here; see README): the "SMS" code is written to android.util.Log under tag "FirebaseAuth".
package com.google.firebase.auth;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.google.firebase.FirebaseException;

import java.security.SecureRandom;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.TimeUnit;

public class PhoneAuthProvider {

    private static final PhoneAuthProvider INSTANCE = new PhoneAuthProvider();
    // verification id -> {phone number, code}
    final Map<String, String[]> pending = new ConcurrentHashMap<>();
    private final SecureRandom random = new SecureRandom();

    private PhoneAuthProvider() {
    }

    public static PhoneAuthProvider getInstance() {
        return INSTANCE;
    }

    public static PhoneAuthCredential getCredential(String verificationId, String smsCode) {
        return new PhoneAuthCredential(verificationId, smsCode);
    }

    /**
     * Here timeout, unit and activity are ignored, no SMS goes out and onVerificationCompleted
     * never fires; the SDK sends the code by SMS and may verify on its own.
     */
    public void verifyPhoneNumber(String phoneNumber, long timeout, TimeUnit unit, Activity activity, OnVerificationStateChangedCallbacks callbacks) {
        Handler main = new Handler(Looper.getMainLooper());
        if (phoneNumber == null || !phoneNumber.matches("\\+[1-9]\\d{6,14}")) {
            main.post(() -> callbacks.onVerificationFailed(new FirebaseAuthInvalidCredentialsException("The format of the phone number provided is incorrect: " + phoneNumber)));
            return;
        }
        String id = UUID.randomUUID().toString();
        String code = String.format(Locale.US, "%06d", random.nextInt(1000000));
        pending.put(id, new String[]{phoneNumber, code});
        Log.i("FirebaseAuth", "SMS verification code for " + phoneNumber + ": " + code);
        main.post(() -> callbacks.onCodeSent(id, new ForceResendingToken()));
    }

    public abstract static class OnVerificationStateChangedCallbacks {

        public abstract void onVerificationCompleted(PhoneAuthCredential credential);

        public abstract void onVerificationFailed(FirebaseException e);

        public void onCodeSent(String verificationId, ForceResendingToken token) {
        }
    }

    public static class ForceResendingToken {

        ForceResendingToken() {
        }
    }
}
