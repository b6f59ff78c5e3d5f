/*
 * Shows a login form whose user field is filled in from the "user" extra. Login passes the
 * intent's data URI, the typed user name and password, and this activity to the file helper's
 * loginKavita. finishWithAuth returns the outcome to the caller as an OK result, while Cancel just
 * finishes.
 */
package com.galdenor.cdisplay.settings;

import android.content.Intent;
import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.AppCompatButton;
import androidx.core.graphics.Insets;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowInsetsCompat;

import com.google.android.material.textfield.TextInputEditText;
import com.galdenor.cdisplay.R;
import com.galdenor.cdisplay.database.ComicKavita;

import app.core.ReaderApplication;

public class KavitaAuth extends AppCompatActivity {
    // Pads the content so it stays clear of the window insets
    private void setupInsets() {
        ViewCompat.setOnApplyWindowInsetsListener(getWindow().getDecorView(), (view, windowInsets) -> {
            Insets insets = windowInsets.getInsets(WindowInsetsCompat.Type.systemBars());
            view.setPadding(insets.left, insets.top, insets.right, insets.bottom);
            // Consuming the insets stops them from reaching child views, so the padding is applied
            // only once.
            return WindowInsetsCompat.CONSUMED;
        });
    }

    /**
     * The result carries the user name under "user" and the string form of authData under
     * "session".
     */
    public void finishWithAuth(ComicKavita.AuthData authData) {
        Intent data = new Intent();
        data.putExtra("user", authData.username);
        data.putExtra("session", authData.toString());
        setResult(RESULT_OK, data);
        finish();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        setContentView(R.layout.activity_auth);
        setupInsets();
        final TextInputEditText userName = findViewById(R.id.user_name_edit);
        final TextInputEditText password = findViewById(R.id.password);
        final AppCompatButton cancel = findViewById(R.id.cancel);
        final AppCompatButton login = findViewById(R.id.ok);
        userName.setText(getIntent().getStringExtra("user"));
        // Finishing without setResult leaves the caller with RESULT_CANCELED.
        cancel.setOnClickListener(v-> this.finish());
        // Both fields are read at click time, so the text they hold when Login is pressed is what
        // gets sent.
        login.setOnClickListener(v-> ReaderApplication.getFileHelper().loginKavita(getIntent().getData(), userName.getText().toString(),password.getText().toString(),this));
        super.onCreate(savedInstanceState);
    }
}
