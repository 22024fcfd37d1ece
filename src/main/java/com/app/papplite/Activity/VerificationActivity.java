/*
 * Completes phone sign-in. It receives the verificationId and phone number from the previous
 * screen and checks that the typed code is six characters. It builds a PhoneAuthCredential from
 * the id and the trimmed code and signs in with Firebase Auth. On success, it opens
 * InitialProfileActivity with the signed-in uid and the phone number. The progress dialog shown on
 * submit stays up until the sign-in task completes.
 */
package com.app.papplite.Activity;

import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Bundle;
import android.support.design.widget.TextInputLayout;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.app.papplite.R;
import com.app.papplite.util.CommonUtils;
import com.getbase.floatingactionbutton.FloatingActionButton;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.auth.AuthResult;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.auth.FirebaseAuthInvalidCredentialsException;
import com.google.firebase.auth.PhoneAuthCredential;
import com.google.firebase.auth.PhoneAuthProvider;

public class VerificationActivity extends AppCompatActivity {

    EditText codeEditText;
    TextInputLayout codeInputLayout;
    FloatingActionButton submitButton;


    String verificationId;
    String phoneNumber;

    TextView headingText;
    ProgressDialog progressDialog;

    private FirebaseAuth firebaseAuth;

    /**
     * The progress dialog is hidden on both success and failure. On failure, only an exception of
     * type FirebaseAuthInvalidCredentialsException shows a message; other failures show nothing.
     */
    private void signInWithCredential(PhoneAuthCredential credential) {

        // The listener is bound to this activity, so Firebase drops it when the activity stops.
        // Success starts the next screen without finishing this one, so back returns here.
        firebaseAuth.signInWithCredential(credential)
                .addOnCompleteListener(this, new OnCompleteListener<AuthResult>() {
                    @Override
                    public void onComplete(Task<AuthResult> task) {

                        CommonUtils.hideProgressDialog(progressDialog);
                        if (task.isSuccessful()) {

                            Intent intent = new Intent(getApplicationContext(), InitialProfileActivity.class);

                            intent.putExtra("uid", firebaseAuth.getUid());
                            intent.putExtra("phone", phoneNumber);
                            startActivity(intent);

                        } else {

                            Exception exception = task.getException();

                            if (exception instanceof FirebaseAuthInvalidCredentialsException) {
                                Toast.makeText(getApplicationContext(), "Verification failed due to invalid code. Please try again", Toast.LENGTH_LONG).show();
                            }
                        }
                    }
                });
    }


    /**
     * The trimmed text must be exactly six characters; the characters are not checked to be
     * digits. For example, "12345 " trims to five characters and shows "Please enter 6-digit
     * code". Empty or whitespace-only input shows "Please enter code". The method returns true
     * only after clearing the error.
     */
    private boolean validateCode() {

        if (!codeEditText.getText().toString().trim().equalsIgnoreCase("") && codeEditText.getText().toString().trim().length() == 6) {
            codeInputLayout.setErrorEnabled(false);
            return true;
        } else {
            if (codeEditText.getText().toString().trim().equalsIgnoreCase("")) {
                codeInputLayout.setError("Please enter code");
            } else {
                codeInputLayout.setError("Please enter 6-digit code");
            }
            return false;
        }
    }


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_verification);

        firebaseAuth = FirebaseAuth.getInstance();
        codeEditText = findViewById(R.id.et_code);
        headingText = findViewById(R.id.tv_phone_heading);

        codeInputLayout = findViewById(R.id.input_layout_code);
        submitButton = findViewById(R.id.submit_btn);


        // Without extras, verificationId and phoneNumber stay null and the heading keeps its
        // layout text.
        Bundle bundle = getIntent().getExtras();
        if (bundle != null) {
            verificationId = bundle.getString("verificationId");
            phoneNumber = bundle.getString("phone");

            headingText.setText("Verify " + phoneNumber);
        }


        submitButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                if (validateCode()) {

                    // The dialog is kept in the field so the completion listener hides the same
                    // instance. The credential uses the same trimmed text that validateCode
                    // checked.
                    progressDialog = CommonUtils.showProgressDialog(VerificationActivity.this, progressDialog);
                    PhoneAuthCredential credential = PhoneAuthProvider.getCredential(verificationId, codeEditText.getText().toString().trim());
                    signInWithCredential(credential);

                }
            }
        });

    }
}
