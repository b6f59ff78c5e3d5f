/*
 * Stand-in for the MEGA SDK's sign-in screen, written for this project (the SDK needs its native library and
 * the MEGA service, neither of which can be had). Started with the extra "user" (the email to fill in), it
 * signs in through the stand-in MegaApiAndroid (its account: see MegaApiJava) and returns RESULT_OK with the
 * extras "user" (the email) and "session" (the session string for fastLogin). A failed sign-in shows the
 * SDK's error and stays. Its views are made in code: the email is android.R.id.text1, the password
 * android.R.id.text2, the sign-in button android.R.id.button1 and the error android.R.id.message.
 */
package nz.pribenia.ui;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.text.InputType;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import nz.pribenia.sdk.MegaApiAndroid;
import nz.pribenia.sdk.MegaApiJava;
import nz.pribenia.sdk.MegaError;
import nz.pribenia.sdk.MegaRequest;
import nz.pribenia.sdk.MegaRequestListenerInterface;

public class LoginActivity extends Activity implements MegaRequestListenerInterface {
    private MegaApiAndroid api;
    private EditText email;
    private TextView message;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        api = new MegaApiAndroid(null, null, getCacheDir().getPath());
        email = field(android.R.id.text1, InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS, "Email");
        email.setText(getIntent().getStringExtra("user"));
        final EditText password = field(android.R.id.text2, InputType.TYPE_TEXT_VARIATION_PASSWORD, "Password");
        message = new TextView(this);
        message.setId(android.R.id.message);
        final Button signIn = new Button(this);
        signIn.setId(android.R.id.button1);
        signIn.setText(android.R.string.ok);
        signIn.setOnClickListener(v -> {
            message.setText(null);
            api.login(email.getText().toString().trim(), password.getText().toString(), this);
        });
        final LinearLayout layout = new LinearLayout(this);
        layout.setOrientation(LinearLayout.VERTICAL);
        final int padding = (int) (16 * getResources().getDisplayMetrics().density);
        layout.setPadding(padding, padding, padding, padding);
        layout.addView(email);
        layout.addView(password);
        layout.addView(signIn);
        layout.addView(message);
        setContentView(layout);
    }

    private EditText field(int id, int variation, String hint) {
        final EditText field = new EditText(this);
        field.setId(id);
        field.setInputType(InputType.TYPE_CLASS_TEXT | variation);
        field.setHint(hint);
        return field;
    }

    @Override
    public void onRequestStart(MegaApiJava api, MegaRequest request) {
    }

    @Override
    public void onRequestUpdate(MegaApiJava api, MegaRequest request) {
    }

    @Override
    public void onRequestTemporaryError(MegaApiJava api, MegaRequest request, MegaError e) {
    }

    @Override
    public void onRequestFinish(MegaApiJava api, MegaRequest request, MegaError e) {
        if (e.getErrorCode() != MegaError.API_OK) {
            message.setText(e.getErrorString());
            return;
        }
        final Intent data = new Intent();
        data.putExtra("user", email.getText().toString().trim());
        data.putExtra("session", api.dumpSession());
        setResult(RESULT_OK, data);
        finish();
    }
}
