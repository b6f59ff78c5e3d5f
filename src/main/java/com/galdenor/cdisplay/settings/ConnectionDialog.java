/*
 * Runs a dialog that creates or edits a comic source location on local media, an SMB share or an
 * FTP/FTPS server, and stores it through ComicDatabase. onCreateDialog reads the argument bundle
 * written by showEditor and inflates the form. When a URI is present, applyUriScheme and
 * fillFromUri prefill the fields and switch the visible panels by protocol. The password field's
 * end icon starts browsing: the folder picker is the registered OnFolderChosenListener target, and
 * onActivityResult also calls onFolderChosen, which writes host, path and query back into the
 * form. The positive button saves the form, tells the target fragment if it implements
 * EditorListener, and hands the entry to the application, while a text watcher checks the host
 * field as it is typed.
 */
package com.galdenor.cdisplay.settings;

import android.app.Activity;
import android.app.Dialog;
import android.content.ContentResolver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import com.google.android.material.textfield.TextInputLayout;
import com.galdenor.cdisplay.R;
import com.galdenor.cdisplay.database.ComicDatabase;
import com.galdenor.cdisplay.database.ComicDatabase.Location;
import com.galdenor.cdisplay.database.SourceRouter;
import com.galdenor.cdisplay.database.TreeDocumentFile;
import com.galdenor.cdisplay.database.UriHelper;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import app.core.ReaderApplication;

public class ConnectionDialog extends DialogFragment
        implements View.OnClickListener, FolderPickerDialog.OnFolderChosenListener, DialogInterface.OnClickListener {
    /**
     * Protocol codes are ordered: setProtocol compares them with >, so MEDIA (0) < SMB (1) < FTP
     * (2) decides which panels show.
     */
    public final int PROTOCOL_MEDIA = 0;
    public final int PROTOCOL_SMB = 1;
    public final int PROTOCOL_FTP = 2;

    /**
     * Negative for a new entry; zero or more is the id of the entry being edited, which picks
     * update over insert when saving.
     */
    long entryId;
    Uri initialUri;
    /**
     * Current protocol code; inflateForm sets it to PROTOCOL_MEDIA, setProtocol changes it, and
     * getScheme and configureTitle read it.
     */
    public int protocol;
    private boolean initialPinned;
    /**
     * Query part carried over from the initial URI or the last chosen folder; passed unchanged
     * into Location.buildUri and the database save.
     */
    public String query;

    public LinearLayout serverPanel;
    public TextInputLayout hostLayout;
    public EditText hostEdit;
    public TextInputLayout portLayout;
    public EditText portEdit;
    public TextInputLayout userLayout;
    public EditText userEdit;
    public TextInputLayout passwordLayout;
    public EditText passwordEdit;
    public CheckBox sslBox;
    public TextInputLayout pathLayout;
    public EditText pathEdit;
    private EditText nameEdit;
    private CheckBox pinnedBox;
    private CheckBox libraryBox;
    public CheckBox monitorBox;

    // Bit 1: pinned, bit 2: kept out of the library, bit 4: not monitored
    private int collectFlags() {
        // Example: pinned, in the library and not monitored gives 1 | 4 = 5; showEditorFor decodes
        // the same bits back.
        int flags = 0;
        if (pinnedBox.isChecked())
            flags |= 1;
        if (!libraryBox.isChecked())
            flags |= 2;
        if (!monitorBox.isChecked())
            flags |= 4;
        return flags;
    }

    protected View inflateForm() {
        // Inflates the form and caches its views; it must run before any prefill code, since
        // applyUriScheme, fillFromUri and the watcher all use these fields.
        View ret = LayoutInflater.from(getActivity()).inflate(R.layout.comic_edit, (ViewGroup) getView());

        nameEdit = (EditText) ret.findViewById(R.id.nameEditText);

        // Every form starts in media mode; a URI argument may later switch it through setProtocol.
        protocol = PROTOCOL_MEDIA;
        serverPanel = (LinearLayout) ret.findViewById(R.id.p_server);
        hostLayout = (TextInputLayout) ret.findViewById(R.id.il_host);
        portLayout = (TextInputLayout) ret.findViewById(R.id.il_port);
        userLayout = (TextInputLayout) ret.findViewById(R.id.il_user);
        pathLayout = (TextInputLayout) ret.findViewById(R.id.il_path);
        hostEdit = (EditText) ret.findViewById(R.id.et_host);
        userEdit = (EditText) ret.findViewById(R.id.et_user);
        passwordEdit = (EditText) ret.findViewById(R.id.et_passwd);
        portEdit = (EditText) ret.findViewById(R.id.et_port);
        sslBox = (CheckBox) ret.findViewById(R.id.cb_ssl);
        pathEdit = (EditText) ret.findViewById(R.id.et_path);
        passwordLayout = (TextInputLayout) ret.findViewById(R.id.il_passwd);
        // The password field's end icon triggers browsing: its clicks go to onClick(View), which
        // opens a picker for the current settings.
        passwordLayout.setEndIconOnClickListener(this);
        pinnedBox = (CheckBox) ret.findViewById(R.id.cb_pinned);
        libraryBox = (CheckBox) ret.findViewById(R.id.cb_lib);
        monitorBox = (CheckBox) ret.findViewById(R.id.cb_live);

        // Checks the host field on every edit; see AnonymousWatcher.
        hostEdit.addTextChangedListener(new AnonymousWatcher());
        return ret;
    }

    /**
     * Called after the URI has been applied, so the title and icon match the protocol taken from
     * it.
     */
    protected void configureTitle(AlertDialog.Builder builder) {
        switch (protocol) {
            case PROTOCOL_FTP:
                builder.setTitle(R.string.connect_ftp_title);
                builder.setIcon(R.drawable.ic_cloud_ftp);
                break;
            case PROTOCOL_SMB:
                builder.setTitle(R.string.connect_smb_title);
                builder.setIcon(R.drawable.ic_cloud_smb);
                break;
            case PROTOCOL_MEDIA:
                builder.setTitle(R.string.connect_media_title);
                builder.setIcon(R.drawable.ic_cloud_uri);
                break;
        }
    }

    /**
     * Maps the protocol to the scheme stored with the entry; for FTP the SSL box picks ftps over
     * ftp, and any other code falls back to media.
     */
    protected String getScheme() {
        switch (protocol) {
            case PROTOCOL_SMB:
                return "smb";
            case PROTOCOL_FTP:
                if (sslBox.isChecked())
                    return "ftps";
                else
                    return "ftp";
            default:
                return "media";
        }
    }

    /**
     * This and getHost return the raw field text; the scheme argument is not consulted.
     */
    String getPassword(String scheme) {
        return passwordEdit.getText().toString();
    }

    String getHost(String scheme) {
        return hostEdit.getText().toString();
    }

    /**
     * Empty or non-numeric text yields 0, e.g. "" gives 0 and "2121" gives 2121.
     */
    public int getPort() {
        try {
            return Integer.parseInt(portEdit.getText().toString());
        } catch (NumberFormatException e) {
            return 0;
        }
    }


    /**
     * Example: SMB (1) shows the server panel but hides the port row, FTP (2) shows both, and
     * media (0) hides both and shows only the monitor box.
     */
    public void setProtocol(int which_protocol, boolean hasSsl) {
        serverPanel.setVisibility(which_protocol > PROTOCOL_MEDIA ? View.VISIBLE : View.GONE);
        portLayout.setVisibility(which_protocol > PROTOCOL_SMB ? View.VISIBLE : View.GONE);
        monitorBox.setVisibility(which_protocol == PROTOCOL_MEDIA ? View.VISIBLE : View.GONE);
        sslBox.setVisibility(hasSsl ? View.VISIBLE : View.GONE);
        // Without all-files access the path field is locked for media, so a media path is only set
        // from the storage-access result; server paths stay editable.
        if (!UriHelper.hasAllFilesAccess())
            setFieldEnabled(pathEdit, which_protocol != PROTOCOL_MEDIA);
        protocol = which_protocol;
    }

    protected void applyUriScheme(Uri uri) {
        // Resets to media first, so an unrecognized scheme leaves the form in media mode with no
        // fields filled.
        protocol = PROTOCOL_MEDIA;
        boolean needPath = false;
        switch (uri.getScheme()) {
            case "ftp":
                // 21 is only a placeholder hint; the port field stays empty unless the URI carries
                // a port above 0.
                portLayout.setPlaceholderText("21");
                setProtocol(PROTOCOL_FTP, true);
                int port = uri.getPort();
                if (port > 0)
                    portEdit.setText(Integer.toString(port));
                needPath = true;
                break;
            case "ftps":
                portLayout.setPlaceholderText("21");
                setProtocol(PROTOCOL_FTP, true);
                int sslport = uri.getPort();
                if (sslport > 0)
                    portEdit.setText(Integer.toString(sslport));
                needPath = true;
                break;
            case "smb":
                // SMB hides the port row, but fillFromUri still writes any URI port into the
                // hidden field, and getPort reads it when saving.
                setProtocol(PROTOCOL_SMB, false);
                needPath = true;
                break;
            case "media":
                setProtocol(PROTOCOL_MEDIA, false);
                needPath = true;
                break;
        }
        if (needPath)
            fillFromUri(uri);
    }

    protected void fillFromUri(Uri uri) {
        // User and password come from the arguments, not the URI; showEditor stores them only for
        // an existing entry, so a new entry gets null for both.
        Bundle args = getArguments();
        String user = args.getString("user");
        String password = args.getString("password");
        hostEdit.setText(uri.getHost());
        int port = uri.getPort();
        if (port > 0)
            portEdit.setText(Integer.toString(port));
        userEdit.setText(user);
        passwordEdit.setText(password);
        // Only FTP schemes touch the SSL box; smb and media leave it as inflated.
        switch (uri.getScheme()) {
            case "ftp":
                sslBox.setChecked(false);
                break;
            case "ftps":
                sslBox.setChecked(true);
                break;
        }
    }

    static void setFieldEnabled(EditText field, boolean enabled) {
        field.setEnabled(enabled);
    }

    @Override
    public void onFolderChosen(Uri uri) {
        // Skips the update when the fragment is no longer attached to a context.
        Context context = getContext();
        if (context == null)
            return;
        // A URI with an authority supplies the host too; otherwise only the path changes and the
        // typed host is kept.
        if (uri.getAuthority() != null) {
            hostEdit.setText(uri.getAuthority());
            pathEdit.setText(uri.getPath());
        } else
            pathEdit.setText(uri.getPath());
        // Replaced even when the new URI has no query, so a stale query becomes null.
        query = uri.getQuery();
    }

    /**
     * Request code that ties UriHelper.requestStorageAccess in onClick(View) to the matching case
     * in onActivityResult.
     */
    private static final int DOCUMENT_ACTIVITY_RESULT = 62953;

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        switch (requestCode) {
            case DOCUMENT_ACTIVITY_RESULT:
                // A cancelled result or a missing intent leaves the form unchanged.
                if (resultCode != Activity.RESULT_CANCELED && data != null) {
                    Uri tree = data.getData();
                    // Only trees from the external storage documents provider are accepted; any
                    // other provider gets a toast and nothing is filled.
                    if (tree != null && "com.android.externalstorage.documents".equals(tree.getAuthority())) {
                        Activity activity = getActivity();
                        if (activity != null) {
                            ContentResolver resolver = activity.getContentResolver();
                            // A persistable grant keeps read and write access to the tree beyond
                            // this session, which a saved entry relies on later.
                            resolver.takePersistableUriPermission(tree, Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
                        }
                        // Converts the document tree into the media: form that the rest of the
                        // dialog and the database use.
                        Uri mediaTree = TreeDocumentFile.documentToMediaUri(tree, true);
                        onFolderChosen(mediaTree);
                        // Set after onFolderChosen because it only writes the host when the URI
                        // uses an authority.
                        hostEdit.setText(mediaTree.getHost());
                    } else
                        ReaderApplication.showToast("Please use external storage provider only");
                }
                break;
            default:
                super.onActivityResult(requestCode, resultCode, data);
                break;
        }
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        super.onDismiss(dialog);
        // Clears the target so the closed dialog keeps no reference to the calling fragment.
        setTargetFragment(null, 0);
    }

    @Override
    public void onClick(View v) {
        Context context = getContext();
        if (context == null)
            return;
        // Builds the starting location for browsing from what has been typed so far.
        String uriPath = pathEdit.getText().toString();
        switch (getScheme()) {
            case "media":
                String uriHost = hostEdit.getText().toString();
                Uri.Builder builder = new Uri.Builder();
                builder.scheme("media");
                if (!uriHost.isEmpty()) {
                    builder.authority(uriHost);
                    if (!uriPath.isEmpty()) {
                        builder.path(uriPath);
                        if (!uriPath.endsWith("/")) {
                            builder.appendPath("");
                        }
                    }
                } else {
                    builder.authority("primary");
                }
                Uri uri = builder.build();
                // With all-files access the picker browses directly; otherwise the system picker
                // is launched and its answer arrives in onActivityResult.
                if (UriHelper.hasAllFilesAccess()) {
                    FolderPickerDialog.showFolderPicker(this, uri, null, false);
                } else
                    UriHelper.requestStorageAccess(this, uri, DOCUMENT_ACTIVITY_RESULT);
                return;
            case "ftp":
            case "smb":
            case "ftps":
                // Server schemes browse with the current credentials, port and query, starting at
                // "/" when no path is typed.
                FolderPickerDialog.showFolderPicker(this, Location.buildUri(getScheme(), userEdit.getText().toString(), passwordEdit.getText().toString(), hostEdit.getText().toString(), getPort(), (uriPath.isEmpty() ? "/" : uriPath), query), null, false);
                break;
        }
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Bundle args = getArguments();
        entryId = args.getLong("id");
        SourceRouter.applySavedLocale(getActivity());
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        // A negative id opens the dialog in create mode with the connect label; otherwise it opens
        // in edit mode.
        builder.setPositiveButton(entryId < 0 ? R.string.connect_title : R.string.edit_title, this)
                .setNegativeButton(R.string.comic_button, this).setView(inflateForm());
        String onlyuri = args.getString("uri");
        // Without a URI the form stays in empty media mode.
        if (onlyuri != null && !onlyuri.isEmpty()) {
            Uri onlyUri = Uri.parse(onlyuri);
            initialUri = onlyUri;
            // Name and checkboxes are restored only when editing; the library and monitor boxes
            // are the inverse of the stored notinlib and nomonitor flags.
            if (entryId >= 0) {
                nameEdit.setText(args.getString("name"));
                query = onlyUri.getQuery();
                pathEdit.setText(onlyUri.getPath());
                pinnedBox.setChecked(args.getBoolean("pinned"));
                libraryBox.setChecked(!args.getBoolean("notinlib"));
                monitorBox.setChecked(!args.getBoolean("nomonitor"));
                initialPinned = pinnedBox.isChecked();
            }
            // Runs after the path is set; it switches panels and fills host, port, credentials and
            // SSL from the URI.
            applyUriScheme(onlyUri);
        }
        configureTitle(builder);
        return builder.create();
    }

    /**
     * Implemented by the target fragment to learn about saved entries; a target that does not
     * implement it is simply not notified.
     */
    public interface EditorListener {
        void onUpdateRequested(Location e);

        void onCreateRequested(Location e);
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        switch (which) {
            case DialogInterface.BUTTON_POSITIVE:
                Fragment fragment = getTargetFragment();
                EditorListener listener = null;
                if (fragment instanceof EditorListener)
                    listener = (EditorListener) fragment;
                String uripath = pathEdit.getText().toString();
                String scheme = getScheme();
                ComicDatabase db = ComicDatabase.getInstance(ReaderApplication.getInstance());
                Location e;
                // An existing id updates that row through saveLocationParts; otherwise upsertComic
                // stores a new one. Both take the same field values, with flags from collectFlags.
                if (entryId >= 0) {
                    e = db.saveLocationParts(entryId, nameEdit.getText().toString(), collectFlags(), scheme, userEdit.getText().toString(), getPassword(scheme), getHost(scheme), getPort(), uripath, query);
                    if (listener != null)
                        listener.onUpdateRequested(e);
                } else {
                    e = db.upsertComic(nameEdit.getText().toString(), collectFlags(), scheme, userEdit.getText().toString(), getPassword(scheme), getHost(scheme), getPort(), uripath, query);
                    if (listener != null)
                        listener.onCreateRequested(e);
                }
                // Runs for both update and create: the saved entry goes to the application, then
                // the dialog closes.
                ReaderApplication.getInstance().sendEntry(e);
                dismiss();
                break;
        }
    }

    /**
     * Does nothing when the fragment is not attached to an activity.
     */
    public static void showEditor(Fragment fragment, long id, String name, boolean pinned, boolean notin, boolean nolive, String user, String password, Uri uri) {
        FragmentActivity context = fragment.getActivity();

        if (context != null) {
            // The dialog is shown as a CloudAccountDialog and receives exactly these argument
            // keys.
            CloudAccountDialog dialog = new CloudAccountDialog();
            dialog.setTargetFragment(fragment, 0);
            Bundle args = dialog.getArguments();

            if (args == null)
                args = new Bundle();

            args.putLong("id", id);
            // Name, flags and credentials are stored only for an existing entry; a new one gets
            // just the id and, if given, the URI.
            if (id >= 0) {
                if (name != null)
                    args.putString("name", name);
                args.putBoolean("pinned", pinned);
                args.putBoolean("notinlib", notin);
                args.putBoolean("nomonitor", nolive);
                args.putString("user", user);
                args.putString("password", password);
            }
            if (uri != null)
                args.putString("uri", uri.toString());
            dialog.setArguments(args);
            dialog.show(context.getSupportFragmentManager(), "");
        }
    }

    public static void showEditorFor(Fragment fragment, Location e) {
        // Unpacks the bits written by collectFlags, e.g. flags 5 gives pinned true, notinlib
        // false, nomonitor true.
        showEditor(fragment, e.id, e.name, (e.flags & 1) == 1, (e.flags & 2) == 2, (e.flags & 4) == 4, e.user, e.password, e.fullUri);
    }

    private class AnonymousWatcher implements TextWatcher {
        /**
         * A host must start and end with a letter or digit and may contain hyphens, and a dot is
         * allowed only when it is not next to a hyphen or another dot. Example: "my-nas.local" and
         * "a" pass; "-nas", "nas-.lan" and "nas..lan" fail.
         */
        private final Pattern hostPattern = Pattern.compile("^([a-zA-Z0-9](?:(?:[a-zA-Z0-9-]|(?<!-)\\.(?![-.]))*[a-zA-Z0-9])?)$", Pattern.CASE_INSENSITIVE);
        /**
         * Each path segment may hold only letters, digits and hyphens, so "comics_1" fails on the
         * underscore.
         */
        private final Pattern pathPattern = Pattern.compile("^[-a-zA-Z0-9]*$", Pattern.CASE_INSENSITIVE);

        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {
        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
            if (s.length() > 0) {
                // The first piece is checked as a host name, and the rest as path segments.
                // Trailing empty pieces are kept and pass the path check, so "nas/" is checked like "nas".
                String[] parts = s.toString().split("/", -1);
                // These two prefixes are rejected first with their own messages; other schemes
                // such as "ftp:" then fail the host pattern on the colon.
                if (parts[0].toLowerCase().startsWith("http:")) {
                    hostLayout.setErrorEnabled(true);
                    hostLayout.setError("Remove HTTP part");
                    return;
                }
                if (parts[0].toLowerCase().startsWith("https:")) {
                    hostLayout.setErrorEnabled(true);
                    hostLayout.setError("Remove HTTPS part and use SSL checkbox");
                    return;
                }
                Matcher matcher = hostPattern.matcher(parts[0]);
                if (!matcher.find()) {
                    hostLayout.setErrorEnabled(true);
                    hostLayout.setError("Invalid hostname");
                    return;
                }
                // The first failing segment is named in the error, e.g. "nas/my_books" reports
                // "Invalid path my_books".
                for (int i = 1; i < parts.length; ++i)
                    if (!pathPattern.matcher(parts[i]).find()) {
                        hostLayout.setErrorEnabled(true);
                        hostLayout.setError(String.format("Invalid path %s", parts[i]));
                        return;
                    }
            }
            // Reached for empty text or when every piece passes, clearing any earlier error.
            hostLayout.setErrorEnabled(false);
        }

        @Override
        public void afterTextChanged(Editable s) {
        }
    }
}
