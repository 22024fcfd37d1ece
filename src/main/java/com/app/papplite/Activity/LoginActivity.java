/*
 * Signs the user in with a phone number through Firebase phone authentication. Submitting a valid
 * number shows a progress dialog and starts verification with a 60-second timeout. The callbacks
 * then sign in directly when the number is verified automatically, pass the verification ID to
 * VerificationActivity when a code is sent, or report the failure. A successful sign-in opens
 * InitialProfileActivity with the user's uid and full number.
 */
package com.app.papplite.Activity;

import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.design.widget.Snackbar;
import android.support.design.widget.TextInputLayout;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.EditText;
import android.widget.Toast;

import com.app.papplite.R;
import com.app.papplite.util.CommonUtils;
import com.getbase.floatingactionbutton.FloatingActionButton;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.FirebaseException;
import com.google.firebase.FirebaseTooManyRequestsException;
import com.google.firebase.auth.AuthResult;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.auth.FirebaseAuthInvalidCredentialsException;
import com.google.firebase.auth.PhoneAuthCredential;
import com.google.firebase.auth.PhoneAuthProvider;
import com.hbb20.CountryCodePicker;

import java.util.concurrent.TimeUnit;

public class LoginActivity extends AppCompatActivity {

    EditText phoneField;
    FloatingActionButton submitButton;
    TextInputLayout phoneLayout;
    CountryCodePicker countryPicker;
    ProgressDialog progressDialog;
    private FirebaseAuth auth;
    /**
     * Assigned in onCreate. A click cannot reach sendVerificationCode until onCreate has finished,
     * so the callbacks exist before verification starts.
     */
    private PhoneAuthProvider.OnVerificationStateChangedCallbacks callbacks;

    /**
     * Used for credentials obtained by automatic verification. Only an invalid-credentials failure
     * shows a message; other failures just close the dialog. The phone extra includes the plus
     * sign and country code, and InitialProfileActivity cuts it to its last ten characters.
     */
    private void signInWithCredential(PhoneAuthCredential credential) {
        auth.signInWithCredential(credential)
                .addOnCompleteListener(this, new OnCompleteListener<AuthResult>() {
                    @Override
                    public void onComplete(@NonNull Task<AuthResult> task) {
                        CommonUtils.hideProgressDialog(progressDialog);
                        if (task.isSuccessful()) {
                            Intent initialIntent = new Intent(getApplicationContext(), InitialProfileActivity.class);
                            initialIntent.putExtra("uid", auth.getUid());
                            initialIntent.putExtra("phone", countryPicker.getFullNumberWithPlus());
                            startActivity(initialIntent);
                        } else {
                            if (task.getException() instanceof FirebaseAuthInvalidCredentialsException) {
                                Toast.makeText(getApplicationContext(), "Verification failed. Please try again", Toast.LENGTH_LONG).show();
                            }
                        }
                    }
                });
    }

    /**
     * The 60-second timeout bounds automatic code retrieval. Passing this activity ties the
     * callbacks to its lifecycle.
     */
    private void sendVerificationCode(String phone) {
        PhoneAuthProvider.getInstance().verifyPhoneNumber(
                phone,
                60,
                TimeUnit.SECONDS,
                this,
                callbacks);
    }

    /**
     * An empty field gives "Please enter phone number". A non-empty number that fails the picker's
     * full-number check gives "Invalid phone number". The result depends on the selected country,
     * because the picker joins it with the typed digits.
     */
    private boolean validatePhone() {
        boolean valid = false;

        String phone = phoneField.getText().toString().trim();

        if (phone.equalsIgnoreCase("") || !countryPicker.isValidFullNumber()) {
            if (phoneField.getText().toString().trim().equalsIgnoreCase("")) {
                phoneLayout.setError("Please enter phone number");
            } else {
                phoneLayout.setError("Invalid phone number");
            }
        } else {
            phoneLayout.setErrorEnabled(false);
            valid = true;
        }
        return valid;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_login);
        auth = FirebaseAuth.getInstance();
        countryPicker = findViewById(R.id.country_code);
        phoneField = findViewById(R.id.et_phne);
        phoneLayout = findViewById(R.id.input_layout_phone);
        submitButton = findViewById(R.id.submit_btn);
        // Links the field to the picker so that isValidFullNumber and getFullNumberWithPlus use
        // the typed digits.
        countryPicker.registerCarrierNumberEditText(phoneField);
        submitButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                if (validatePhone()) {
                    progressDialog = CommonUtils.showProgressDialog(LoginActivity.this, progressDialog);
                    sendVerificationCode(countryPicker.getFullNumberWithPlus());
                }
            }
        });
        callbacks = new PhoneAuthProvider.OnVerificationStateChangedCallbacks() {

            @Override
            public void onVerificationCompleted(PhoneAuthCredential credential) {
                signInWithCredential(credential);
            }

            @Override
            public void onVerificationFailed(FirebaseException e) {
                // The failure type selects the message: a bad number shows a field error, quota
                // exhaustion and other errors show a snackbar.
                CommonUtils.hideProgressDialog(progressDialog);
                if (e instanceof FirebaseAuthInvalidCredentialsException) {
                    phoneLayout.setError("Invalid phone number.");
                } else if (e instanceof FirebaseTooManyRequestsException) {
                    Snackbar snackbar = Snackbar.make(
                            LoginActivity.this.findViewById(android.R.id.content), "Quota exceeded.",
                            Snackbar.LENGTH_SHORT);
                    snackbar.show();
                } else {
                    Snackbar.make(LoginActivity.this.findViewById(android.R.id.content), "Something went wrong. Please try again",
                            Snackbar.LENGTH_SHORT).show();
                }
            }

            @Override
            public void onCodeSent(String verificationId, PhoneAuthProvider.ForceResendingToken token) {
                // The verification ID and the same full number are passed to VerificationActivity;
                // this screen stays in the back stack.
                CommonUtils.hideProgressDialog(progressDialog);
                Intent verifyIntent = new Intent(getApplicationContext(), VerificationActivity.class);
                verifyIntent.putExtra("verificationId", verificationId);
                verifyIntent.putExtra("phone", countryPicker.getFullNumberWithPlus());
                startActivity(verifyIntent);
            }
        };
    }
}
