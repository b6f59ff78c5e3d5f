/*
 * Builds the connection form for cloud drives and media servers and runs the sign-in flow for each
 * one, storing the result in the form fields for the base dialog to save. For codes 3 to 5, a
 * click creates an AuthState and starts an OAuth authorization in the browser. The result comes
 * back in onActivityResult and is exchanged for tokens, and a background task then fetches the
 * account name. Codes 6 and 8 sign in through a separate activity instead, which returns a user
 * and session. The dialog is made non-cancelable while any flow runs and made cancelable again
 * when it ends or fails.
 */
package com.galdenor.cdisplay.settings;

import okio.BufferedSource;
import okio.Okio;

import android.app.Activity;

import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.view.View;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.AppCompatButton;

import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.galdenor.cdisplay.R;
import com.galdenor.cdisplay.database.ComicDatabase;
import com.galdenor.cdisplay.database.ComicKavita;
import com.galdenor.cdisplay.database.ComicKomga;
import com.galdenor.cdisplay.database.SourceRouter;

import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.Charset;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import net.openid.appauth.AuthState;
import net.openid.appauth.AuthorizationException;
import net.openid.appauth.AuthorizationRequest;
import net.openid.appauth.AuthorizationResponse;
import net.openid.appauth.AuthorizationService;
import net.openid.appauth.AuthorizationServiceConfiguration;
import net.openid.appauth.TokenRequest;
import net.openid.appauth.TokenResponse;

import app.core.ReaderApplication;

import nz.pribenia.ui.LoginActivity;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Dialog for cloud and media-server locations. The protocol codes are 3 Drive, 4 Dropbox, 5
 * OneDrive, 6 mega, 7 Komga and 8 Kavita, and any other code is handled by ConnectionDialog. It also
 * serves as the callback for OAuth discovery and token exchange, and as the Runnable that fetches
 * the signed-in account.
 */
public class CloudAccountDialog extends ConnectionDialog
        implements AuthorizationServiceConfiguration.RetrieveConfigurationCallback, AuthorizationService.TokenResponseCallback, Runnable {

    /**
     * Sign-in button for codes 4, 5, 6 and 8, relabelled to sign out once an account is linked;
     * clicks go to onClick together with signInButton.
     */
    private AppCompatButton authButton = null;
    /**
     * Shown only for code 3, and handled by the same onClick branch as authButton.
     */
    private AppCompatButton signInButton = null;
    /**
     * Server options row, visible only for codes 2, 7 and 8 (see setProtocol).
     */
    private View serverOptionsLayout = null;
    /**
     * OAuth state for codes 3 to 5: created on click, updated by the authorization response and
     * the token exchange, saved across recreation under "authstate", and serialized into the
     * password field.
     */
    private AuthState authState = null;
    /**
     * Single-thread executor created on the first successful token exchange, used to run the
     * user-info request, and shut down in onDestroy.
     */
    private ExecutorService executor = null;

    /**
     * These three are set in onTokenRequestCompleted just before run is submitted, which reads
     * them on the executor thread.
     */
    private String userInfoUrl = null;
    private String userInfoMethod = null;
    private String userInfoField = null;

    @Override
    protected void configureTitle(final AlertDialog.Builder builder) {
        // Codes outside 3 to 8 fall back to the base title and icon.
        switch (protocol) {
            case 3:
                builder.setTitle(R.string.drive);
                builder.setIcon(R.drawable.icon_drive);
                break;

            case 4:
                builder.setTitle(R.string.dropbox);
                builder.setIcon(R.drawable.icon_dropbox);
                break;

            case 5:
                builder.setTitle(R.string.onedrive);
                builder.setIcon(R.drawable.icon_onedrive);
                break;

            case 6:
                builder.setTitle(R.string.mega);
                builder.setIcon(R.drawable.icon_mega);
                break;

            case 7:
                builder.setTitle(R.string.komga);
                builder.setIcon(R.drawable.icon_komga);
                break;

            case 8:
                builder.setTitle(R.string.kavita);
                builder.setIcon(R.drawable.icon_kavita);
                break;

            default:
                super.configureTitle(builder);
                break;
        }
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {

        // Restores the state written by onSaveInstanceState; if the JSON can't be parsed, the
        // state is dropped and the user must sign in again.
        if (savedInstanceState != null) {
            final String data = savedInstanceState.getString("authstate");
            if (data != null) {
                try {
                    authState = AuthState.jsonDeserialize(data);
                } catch (final JSONException ignored) {
                    authState = null;
                }
            }
        }

        return super.onCreateDialog(savedInstanceState);
    }

    @Override
    public View inflateForm() {

        final View form = super.inflateForm();
        authButton = form.findViewById(R.id.auth_button);
        signInButton = form.findViewById(R.id.auth_page);
        serverOptionsLayout = form.findViewById(R.id.p_server_options);
        authButton.setOnClickListener(this);
        signInButton.setOnClickListener(this);
        return form;
    }

    @Override
    protected void applyUriScheme(final Uri url) {
        // For OAuth service URIs, the saved AuthState JSON comes in the "password" argument; any
        // parse failure is ignored, leaving the button label unchanged.
        if (SourceRouter.isOAuthService(url)) {
            fillFromUri(url);
            try {
                authState = AuthState.jsonDeserialize(getArguments().getString("password"));
                authButton.setText(R.string.signout);
            } catch (final Throwable e) {
                // ignore
            }
        }
        // Maps the scheme to a protocol code; the second argument of setProtocol shows the SSL
        // checkbox, which is true only for the Komga and Kavita schemes.
        switch (url.getScheme()) {
            case "drive":
                setProtocol(3, false);
                break;
            case "dropbox":
                setProtocol(4, false);
                break;
            case "onedrive":
                setProtocol(5, false);
                break;
            case "mega":
                setProtocol(6, false);
                fillFromUri(url);
                // When entryId is positive, the form shows a sign-out label right away.
                if (entryId > 0) {
                    authButton.setText(R.string.signout);
                }
                break;
            case "kmg":
            case "kmgs":
                setProtocol(7, true);
                fillFromUri(url);
                break;
            case "kvt":
            case "kvts":
                setProtocol(8, true);
                fillFromUri(url);
                if (entryId > 0) {
                    authButton.setText(R.string.signout);
                }
                break;
            default:
                super.applyUriScheme(url);
                break;
        }
    }

    /**
     * Returns null for codes other than 3 to 5; only those codes reach startAuthorization.
     */
    private String clientId() {
        switch (protocol) {
            case 3:
                return "YOUR_GOOGLE_CLIENT_ID.apps.googleusercontent.com";
            case 4:
                return "YOUR_DROPBOX_APP_KEY";
            case 5:
                return "YOUR_MICROSOFT_CLIENT_ID";
        }
        return null;
    }

    /**
     * Redirect target that AppAuth puts in the authorization request for codes 3 to 5; null
     * otherwise.
     */
    private Uri redirectUri() {
        switch (protocol) {
            case 3:
                return Uri.parse("com.googleusercontent.apps.YOUR_GOOGLE_CLIENT_ID:/oauth2redirect");
            case 4:
                return Uri.parse("https://www.comic-reader.example/appredirect");
            case 5:
                return Uri.parse("msalYOUR_MICROSOFT_CLIENT_ID://auth");
        }
        return null;
    }

    /**
     * Only code 4 has a secret; onActivityResult adds it as a client_secret parameter to the token
     * exchange when it is non-null.
     */
    private String clientSecret() {
        switch (protocol) {
            case 4:
                return "YOUR_DROPBOX_APP_SECRET";
        }
        return null;
    }

    /**
     * Code 4 gets null here, so its request is built with a null scope.
     */
    private String scopes() {
        switch (protocol) {
            case 3:
                return "openid email profile https://www.googleapis.com/auth/drive";
            case 5:
                return "User.Read offline_access Files.ReadWrite";
        }
        return null;
    }

    /**
     * Codes 7 and 8 pick the secure scheme from sslBox, e.g. code 8 with the box checked gives
     * "kvts"; unknown codes use the base scheme.
     */
    @Override
    protected String getScheme() {
        switch (protocol) {
            case 3:
                return "drive";
            case 4:
                return "dropbox";
            case 5:
                return "onedrive";
            case 6:
                return "mega";
            case 7:
                return sslBox.isChecked() ? "kmgs" : "kmg";
            case 8:
                return sslBox.isChecked() ? "kvts" : "kvt";
        }
        return super.getScheme();
    }

    // Shows only the fields and buttons that the selected protocol uses.
    @Override
    public void setProtocol(final int protocol, boolean ssl) {
        // Host and port rows are shown for codes 1, 2, 7 and 8; e.g. code 2 gives VISIBLE and code
        // 3 gives GONE.
        final int serverVisibility = protocol > 0 && protocol < 3 || protocol == 7 || protocol == 8 ? View.VISIBLE : View.GONE;
        hostLayout.setVisibility(serverVisibility);
        // Kavita hides the user and path rows.
        if (protocol == 8) {
            userLayout.setVisibility(View.GONE);
            pathLayout.setVisibility(View.GONE);
        }
        portLayout.setVisibility(serverVisibility);
        serverOptionsLayout.setVisibility(protocol > 1 && protocol < 3 || protocol == 7 || protocol == 8 ? View.VISIBLE : View.GONE);
        // The monitor checkbox is only for code 0.
        monitorBox.setVisibility(protocol == 0 ? View.VISIBLE : View.GONE);
        sslBox.setVisibility(ssl ? View.VISIBLE : View.GONE);
        signInButton.setVisibility(protocol == 3 ? View.VISIBLE : View.GONE);
        // Codes 4, 5, 6 and 8 use authButton, while code 3 uses signInButton instead.
        authButton.setVisibility(protocol >= 4 && protocol <= 6 || protocol == 8 ? View.VISIBLE : View.GONE);
        // Path editing stays on for codes 1, 2 and 4, and for code 0 only below Android R; e.g.
        // code 5 disables it.
        setFieldEnabled(pathEdit, protocol != 3 && protocol != 5 && protocol != 6 && protocol != 7 && protocol != 8 && (protocol != 0 || Build.VERSION.SDK_INT < Build.VERSION_CODES.R));
        this.protocol = protocol;
    }

    /**
     * For Kavita, the URL-encoded username is put in front of the host, e.g. user "a b" and host
     * "srv" give "a%20b@srv"; for mega, the account name is the host.
     */
    @Override
    String getHost(final String scheme) {
        switch (scheme) {
            case "kvt":
            case "kvts":
                return Uri.encode(this.userEdit.getText().toString()) + "@" + hostEdit.getText().toString();
            case "mega":
                return this.userEdit.getText().toString();
        }
        return hostEdit.getText().toString();
    }

    /**
     * OAuth services store the whole serialized AuthState as the password, or an empty string
     * before sign-in.
     */
    @Override
    String getPassword(final String scheme) {
        switch (scheme) {
            case "drive":
            case "dropbox":
            case "onedrive":
                return authState != null ? authState.jsonSerializeString() : "";
            default:
                return passwordEdit.getText().toString();
        }
    }

    /**
     * OAuth codes need an authorized AuthState; codes 6 and 8 need a non-empty session in the
     * password field; every other code is always valid.
     */
    private boolean isFormValid() {

        switch (protocol) {
            case 3:
            case 4:
            case 5:
                return authState != null && authState.isAuthorized();
            case 6:
            case 8:
                return passwordEdit.getText().length() > 0;
        }
        return true;
    }


    /**
     * Also enables or disables the dialog buttons, so OK stays off while a flow runs or the form
     * is invalid; the dialog must already exist because getDialog is cast and queried.
     */
    @Override
    public void setCancelable(boolean cancelable) {
        super.setCancelable(cancelable);
        ((AlertDialog) getDialog()).getButton(DialogInterface.BUTTON_NEGATIVE).setEnabled(cancelable);
        ((AlertDialog) getDialog()).getButton(DialogInterface.BUTTON_POSITIVE).setEnabled(cancelable && isFormValid());
    }

    /**
     * Checks validity again whenever the dialog comes back, e.g. after returning from the browser.
     */
    @Override
    public void onResume() {
        ((AlertDialog) getDialog()).getButton(DialogInterface.BUTTON_POSITIVE).setEnabled(isFormValid());
        super.onResume();
    }

    /**
     * Needs authState with its configuration already set; passing false for nonce removes the
     * nonce parameter, which is done for code 4. The result comes back to onActivityResult with
     * request code 1.
     */
    private void startAuthorization(boolean nonce) {

        final AuthorizationRequest.Builder request = new AuthorizationRequest.Builder(authState.getAuthorizationServiceConfiguration(), clientId(), "code", redirectUri());
        if (!nonce)
            request.setNonce(null);
        request.setScope(scopes());
        // Code 4 also asks for offline token access through an extra parameter.
        if (protocol == 4) {
            final Map<String, String> extra = new HashMap<>();
            extra.put("token_access_type", "offline");
            request.setAdditionalParameters(extra);
        }
        final AuthorizationRequest requestBuilt = request.build();
        final AuthorizationService authService = new AuthorizationService(getActivity());
        final Intent authIntent;
        try {
            authIntent = authService.getAuthorizationRequestIntent(requestBuilt);
        } catch (final ActivityNotFoundException e) {
            setCancelable(true);
            ReaderApplication.showToastRes(R.string.no_browser_installed);
            return;
        }
        startActivityForResult(authIntent, 1);
    }

    // AuthorizationServiceConfiguration.RetrieveConfigurationCallback

    @Override
    public void onFetchConfigurationCompleted(final AuthorizationServiceConfiguration config, final AuthorizationException exception) {
        // Called after the discovery fetch started in onClick for code 3; both error cases make
        // the dialog cancelable again.
        if (exception != null) {
            setCancelable(true);
            ReaderApplication.showToast(exception.getLocalizedMessage());
        } else {
            if (config != null) {
                // A fresh AuthState is built from the discovered configuration, replacing any
                // earlier state.
                authState = new AuthState(config);
                startAuthorization(true);
            } else {
                setCancelable(true);
                ReaderApplication.showToast("no answer");
            }
        }
    }

    // AuthorizationService.TokenResponseCallback

    @Override
    public void onTokenRequestCompleted(final TokenResponse request, final AuthorizationException exception) {

        // The state is updated before the exception is checked, so a failed exchange is also
        // recorded in authState.
        authState.update(request, exception);
        if (exception == null) {
            if (executor == null)
                executor = Executors.newSingleThreadExecutor();

            // Code 3 takes the user-info endpoint from the discovery document, which is present
            // because its configuration was fetched; codes 4 and 5 use fixed URLs, and code 4
            // needs POST.
            switch (protocol) {
                case 3:
                    userInfoUrl = authState.getAuthorizationServiceConfiguration().discoveryDoc.getUserinfoEndpoint().toString();
                    userInfoField = "email";
                    userInfoMethod = "GET";
                    break;

                case 4:
                    userInfoUrl = "https://api.dropboxapi.com/2/users/get_current_account";
                    userInfoField = "email";
                    userInfoMethod = "POST";
                    break;

                case 5:
                    userInfoUrl = "https://graph.microsoft.com/v1.0/me";
                    userInfoField = "userPrincipalName";
                    userInfoMethod = "GET";
                    break;
            }
            // Runs this object's run method on the executor thread to fetch the account.
            executor.submit(this);
        } else {
            setCancelable(true);
            ReaderApplication.showToast(exception.getLocalizedMessage());
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Null data means the browser or login screen was closed without a result, so the dialog
        // is made cancelable again for either request code.
        if (data == null) {
            if (requestCode == 1 || requestCode == 2) {
                setCancelable(true);
            }
        } else if (requestCode == 1) {
            final AuthorizationResponse authResponse = AuthorizationResponse.fromIntent(data);
            final AuthorizationException authException = AuthorizationException.fromIntent(data);
            // Stores the authorization code or error in authState before the token exchange, which
            // needs it.
            authState.update(authResponse, authException);
            if (authException == null) {
                final AuthorizationService authService = new AuthorizationService(getActivity());
                final TokenRequest tokenRequest;
                final String secret = clientSecret();
                // When a client secret exists (code 4 only), it is sent with the exchange;
                // otherwise the plain request is used.
                if (secret != null) {
                    final Map<String, String> params = new HashMap<>(1);
                    params.put("client_secret", secret);
                    tokenRequest = authResponse.createTokenExchangeRequest(params);
                } else {
                    tokenRequest = authResponse.createTokenExchangeRequest();
                }
                // The token result comes back to onTokenRequestCompleted.
                authService.performTokenRequest(tokenRequest, this);
            } else {
                setCancelable(true);
                ReaderApplication.showToast(authException.getLocalizedMessage());
            }
        } else if (requestCode == 2) {
            // Request code 2 comes from LoginActivity or KavitaAuth: the returned user and session
            // fill the user and password fields, which makes codes 6 and 8 valid.
            userEdit.setText(data.getStringExtra("user"));
            passwordEdit.setText(data.getStringExtra("session"));
            setCancelable(true);
            authButton.setText(R.string.signout);
        }
        // The base class always sees the result as well, after this handling.
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.auth_button:
            case R.id.auth_page:
                // With no state, each protocol starts its own flow and returns early; with
                // existing state, codes 3 to 5 run the authorization again using the stored
                // configuration.
                if (authState == null) {
                    switch (protocol) {
                        case 3:
                            setCancelable(false);
                            // Code 3 fetches its endpoints from the OpenID discovery URL without
                            // blocking; the flow continues in onFetchConfigurationCompleted.
                            AuthorizationServiceConfiguration.fetchFromUrl(Uri.parse("https://accounts.google.com/.well-known/openid-configuration"), this);
                            return;

                        case 4:
                            setCancelable(false);
                            // Codes 4 and 5 have fixed endpoints, so authorization starts right
                            // away; code 4 sends no nonce.
                            authState = new AuthState(new AuthorizationServiceConfiguration(Uri.parse("https://www.dropbox.com/oauth2/authorize"), Uri.parse("https://api.dropbox.com/oauth2/token")));
                            startAuthorization(false);
                            return;

                        case 5:
                            setCancelable(false);
                            authState = new AuthState(new AuthorizationServiceConfiguration(Uri.parse("https://login.microsoftonline.com/common/oauth2/v2.0/authorize"), Uri.parse("https://login.microsoftonline.com/common/oauth2/v2.0/token")));
                            startAuthorization(true);
                            return;
                        case 6:
                            setCancelable(false);
                            // mega login is prefilled with the current account name and returns
                            // through request code 2.
                            final Intent login = new Intent(getContext(), LoginActivity.class);
                            login.putExtra("user", userEdit.getText().toString());
                            startActivityForResult(login, 2);
                            return;
                        case 7:
                            setCancelable(false);
                            return;
                        case 8:
                            setCancelable(false);
                            final Intent kavita = new Intent(getContext(), KavitaAuth.class);
                            // The Kavita sign-in activity gets a location URI with no password and
                            // no path, built from the current SSL, user, host and port fields.
                            kavita.setData(ComicDatabase.Location.buildUri(sslBox.isChecked() ? "kvts" : "kvt", userEdit.getText().toString(), null, hostEdit.getText().toString(), getPort(), null, null));
                            kavita.putExtra("user", userEdit.getText().toString());
                            startActivityForResult(kavita, 2);
                            return;
                    }
                } else {
                    switch (protocol) {
                        case 3:
                        case 5:
                            startAuthorization(true);
                            return;
                        case 4:
                            startAuthorization(false);
                            return;
                    }
                }
                break;
            default:
                // Other clicks (such as folder browsing) open the folder picker with a location
                // URI built for the current scheme.
                switch (getScheme()) {
                    case "kmg":
                    case "kmgs":
                        FolderPickerDialog.showFolderPicker(this, ComicDatabase.Location.buildUri(getScheme(), this.userEdit.getText().toString(), this.passwordEdit.getText().toString(), hostEdit.getText().toString(), getPort(), pathEdit.getText().toString(), this.query), null, false);
                        break;
                    case "drive":
                    case "dropbox":
                    case "onedrive":
                        if (authState != null) {
                            // Cloud locations encode the account as host and use port 0;
                            // credentials go to the picker as the serialized AuthState, and
                            // nothing opens before sign-in.
                            FolderPickerDialog.showFolderPicker(this, ComicDatabase.Location.buildUri(getScheme(), null, null, Uri.encode(hostEdit.getText().toString()), 0, pathEdit.getText().toString(), this.query), authState.jsonSerializeString(), false);
                        }
                        break;
                    case "mega":
                        if (passwordEdit.getText().length() > 0 && userEdit.getText().length() > 0) {
                            final String p = Uri.encode(passwordEdit.getText().toString());
                            final String[] userParts = this.userEdit.getText().toString().split("@");
                            if (userParts.length == 2) {
                                final Uri.Builder b = new Uri.Builder().scheme("mega").encodedAuthority(userParts[0] + ":" + p + "@" + userParts[1]).path(pathEdit.getText().toString());
                                // The saved query is added only when it is non-empty.
                                if (this.query != null && !this.query.isEmpty())
                                    b.query(this.query);
                                FolderPickerDialog.showFolderPicker(this, b.build(), null, false);
                            }
                        }
                        break;
                    case "kvt":
                    case "kvts":
                        // Kavita browsing needs a session in the password field, which is passed
                        // to the picker separately instead of in the URI.
                        if (!passwordEdit.getText().toString().isEmpty()) {
                            FolderPickerDialog.showFolderPicker(this, ComicDatabase.Location.buildUri(getScheme(), this.userEdit.getText().toString(), null, Uri.encode(hostEdit.getText().toString()), getPort(), pathEdit.getText().toString(), this.query),
                                    passwordEdit.getText().toString(), false);
                        }
                        break;
                    default:
                        super.onClick(v);
                        break;
                }
                break;
        }
    }

    @Override
    public void onSaveInstanceState(final Bundle outState) {

        // Saved under the key that onCreateDialog reads when the dialog is recreated.
        if (authState != null) {
            outState.putString("authstate", authState.jsonSerializeString());
        }
        super.onSaveInstanceState(outState);
    }

    @Override
    public void onDestroy() {
        // shutdownNow interrupts a user-info request that is still running when the dialog is
        // destroyed.
        if (executor != null)
            executor.shutdownNow();
        super.onDestroy();
    }

    @Override
    protected void fillFromUri(Uri uri) {
        // The base fills the common fields first; Komga and Kavita then replace host and path with
        // the server base URL and root path, and set SSL from the scheme.
        super.fillFromUri(uri);
        switch (uri.getScheme()) {
            case "kmgs":
                hostEdit.setText(ComicKomga.getBaseUrl(uri));
                pathEdit.setText(ComicKomga.getRootPath(uri));
                sslBox.setChecked(true);
                break;
            case "kmg":
                sslBox.setChecked(false);
                hostEdit.setText(ComicKomga.getBaseUrl(uri));
                pathEdit.setText(ComicKomga.getRootPath(uri));
                break;
            case "kvts":
                hostEdit.setText(ComicKavita.getBaseUrl(uri));
                pathEdit.setText(ComicKavita.getRootPath(uri));
                sslBox.setChecked(true);
                break;
            case "kvt":
                sslBox.setChecked(false);
                hostEdit.setText(ComicKavita.getBaseUrl(uri));
                pathEdit.setText(ComicKavita.getRootPath(uri));
                break;
            default:

                // For cloud URIs, the authority (the account shown after sign-in) goes into the
                // host field.
                if (SourceRouter.isCloud(uri)) {
                    hostEdit.setText(uri.getAuthority());
                }
                break;
        }
    }

    // Runnable: fetches the signed-in account from the service's user-info endpoint.

    @Override
    public void run() {
        // Runs on the executor thread and uses the access token from the completed token exchange
        // as a bearer credential.
        HttpURLConnection uc = null;
        try {
            uc = (HttpURLConnection) new URL(userInfoUrl).openConnection();
            uc.setRequestProperty("Authorization", "Bearer " + authState.getAccessToken());
            uc.setRequestProperty("Content-Type", "");
            uc.setRequestProperty("Accept", "application/json");
            // Redirects are not followed, so any 3xx response counts as a failure.
            uc.setInstanceFollowRedirects(false);
            uc.setRequestMethod(userInfoMethod);
            final int code = uc.getResponseCode();
            // Only status 200 is accepted; any other status shows the server's response message
            // and makes the dialog cancelable again.
            if (code == 200) {
                final String responseStr;
                try (BufferedSource source = Okio.buffer(Okio.source(uc.getInputStream()))) {
                    responseStr = source.readString(Charset.forName("UTF-8"));
                }
                final JSONObject response = new JSONObject(responseStr);
                // View updates have to run on the main thread, so the parsed JSON is posted there.
                getActivity().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            // The account field becomes the host, e.g. "email" for codes 3 and 4,
                            // or userPrincipalName for code 5.
                            hostEdit.setText(response.getString(userInfoField));
                            userEdit.setText(response.toString());
                            setCancelable(true);
                            ((AlertDialog) getDialog()).getButton(DialogInterface.BUTTON_POSITIVE).setEnabled(true);
                            authButton.setText(R.string.signout);
                        } catch (final Exception e) {
                            // Errors in the UI update (such as a missing field) are sent to
                            // Crashlytics, and the dialog stays as it is.
                            final FirebaseCrashlytics crash = FirebaseCrashlytics.getInstance();
                            crash.recordException(e);
                        }
                    }
                });
            } else {
                ReaderApplication.showToast(uc.getResponseMessage());
                restoreCancelable();
            }
        } catch (final Throwable e) {
            // Catches network, stream and JSON errors alike: shows the message, re-enables the
            // dialog and reports to Crashlytics.
            ReaderApplication.showToast(e.getLocalizedMessage());
            restoreCancelable();
            final FirebaseCrashlytics crash = FirebaseCrashlytics.getInstance();
            crash.recordException(e);
        } finally {
            // The connection is always closed, whether the request succeeded or failed.
            if (uc != null)
                uc.disconnect();
        }
    }

    /**
     * Posts setCancelable to the main thread from the background task, and does nothing once the
     * fragment has no activity.
     */
    private void restoreCancelable() {
        final Activity activity = getActivity();
        if (activity != null) {
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    setCancelable(true);
                }
            });
        }
    }
}
