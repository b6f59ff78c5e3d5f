/*
 * Checks Google Drive, Dropbox and OneDrive locations from the start screen against local HTTPS
 * stub servers. Before each test it writes a two-page comic into the stubs' Marvel folder and
 * starts the servers. It makes their certificate the JVM's default trust and registers a browser
 * package for AppAuth to find. addBrowseReadAndDelete adds the location, completes the sign-in
 * through signIn, then opens and reads the comic. It then checks the cover and deletes the comic,
 * which the stubs move from files to bin. After each test the servers are stopped.
 */
package com.galdenor.cdisplay.settings;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageInfo;
import android.content.pm.ResolveInfo;
import android.content.pm.Signature;
import android.graphics.Bitmap;
import android.net.Uri;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import app.core.DetachableFd;
import app.image.RecycledBitmapDrawable;

import cloud.CloudServers;

import com.galdenor.cdisplay.MainActivityTest;
import com.galdenor.cdisplay.R;
import com.galdenor.cdisplay.StartApp;
import com.galdenor.cdisplay.reader.ReaderActivity;

import java.io.File;
import java.io.FileOutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;

import net.openid.appauth.AuthorizationManagementActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPackageManager;

/**
 * Google Drive, Dropbox and OneDrive locations from the app's start against stubs/cloud/CloudServers on 127.0.0.1:443
 * (surefire's -Djdk.net.hosts.file points the services' host names there; the test trusts the certificate made for the
 * run): the OAuth sign-in through AppAuth (this test plays the browser), then browsing, cover, reading and delete.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "h2000dp", shadows = DetachableFd.class)
public class CloudLocationTest {
  /**
   * The stub servers for the three services, created and started before each test and stopped
   * after it.
   */
  private CloudServers servers;
  /**
   * The directory whose contents the stubs serve as the signed-in account's files.
   */
  private File files;
  /**
   * The directory the stubs are given as bin; the delete check at the end expects the comic there.
   */
  private File bin;

  @Before
  public void startServers() throws Exception {
    File dir = new File(RuntimeEnvironment.getApplication().getCacheDir(), "cloud");
    files = new File(dir, "files");
    bin = new File(dir, "bin");
    new File(files, "Marvel").mkdirs();
    // Hero 01.cbz holds page1.png and page2.png.
    try (ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(new File(files, "Marvel/Hero 01.cbz")))) {
      for (int page = 1; page <= 2; page++) {
        zip.putNextEntry(new ZipEntry("page" + page + ".png"));
        Bitmap bitmap = Bitmap.createBitmap(60, 90, Bitmap.Config.ARGB_8888);
        // Each page is an opaque grey: 0xff000000 | page * 0x404040 gives 0xff404040 for page 1
        // and 0xff808080 for page 2.
        bitmap.eraseColor(0xff000000 | page * 0x404040);
        bitmap.compress(Bitmap.CompressFormat.PNG, 100, zip);
      }
    }
    File keystore = CloudServers.keystore(new File(dir, "keystore.p12"));
    servers = new CloudServers(files, bin, "reader@example.com");
    // The servers listen on port 443 with the certificate from the keystore made in the cache
    // folder.
    servers.start(keystore, 443);
    SSLContext trust = CloudServers.context(keystore);
    SSLContext.setDefault(trust);
    // Both the default SSLContext and HttpsURLConnection's default socket factory use the trust
    // built from that keystore. Connections made either way then accept the stubs' certificate.
    HttpsURLConnection.setDefaultSSLSocketFactory(trust.getSocketFactory());

    // a browser on the device, which AppAuth looks for
    ShadowPackageManager packages = shadowOf(RuntimeEnvironment.getApplication().getPackageManager());
    // A package with one signature and an activity that takes browsable VIEW intents for http and
    // https, which is what lets AppAuth find a browser.
    PackageInfo browser = new PackageInfo();
    browser.packageName = "org.example.browser";
    browser.signatures = new Signature[] {new Signature("00")};
    packages.installPackage(browser);
    ComponentName activity = new ComponentName(browser.packageName, browser.packageName + ".Browse");
    packages.addActivityIfNotPresent(activity);
    IntentFilter filter = new IntentFilter(Intent.ACTION_VIEW);
    filter.addCategory(Intent.CATEGORY_BROWSABLE);
    filter.addCategory(Intent.CATEGORY_DEFAULT);
    filter.addDataScheme("http");
    filter.addDataScheme("https");
    packages.addIntentFilterForActivity(activity, filter);
  }

  @After
  public void stopServers() {
    // Stopping the servers frees port 443 for the next test's start.
    servers.stop();
  }

  /**
   * The browser's part of the sign-in: opens the authorization request that AppAuth started, where the user signs in
   * and consents, and hands the redirect to the app's activity that takes it; the result goes back to the dialog.
   */
  private static void signIn(FragmentActivity activity) throws Exception {
    // The activity-for-result request that AppAuth started from the sign-in button.
    ShadowActivity.IntentForResult started = shadowOf(activity).getNextStartedActivityForResult();
    ActivityController<AuthorizationManagementActivity> manager =
        Robolectric.buildActivity(AuthorizationManagementActivity.class, started.intent).setup();
    // AuthorizationManagementActivity, built from that request, starts the browser intent; the
    // assertion checks that it went to the registered browser package.
    Intent browse = shadowOf(manager.get()).getNextStartedActivity();
    assertEquals("org.example.browser", browse.getPackage());
    // Redirects are not followed, so the stub's 302 response stays visible; its Location header
    // carries the redirect back to the app.
    HttpURLConnection page = (HttpURLConnection) new URL(browse.getData().toString()).openConnection();
    page.setInstanceFollowRedirects(false);
    assertEquals(302, page.getResponseCode());
    Intent redirect = new Intent(Intent.ACTION_VIEW, Uri.parse(page.getHeaderField("Location")))
        .addCategory(Intent.CATEGORY_BROWSABLE).setPackage(activity.getPackageName());
    // The redirect is resolved within the app's own package, and the activity that takes it is
    // created with that intent.
    ResolveInfo receiver = activity.getPackageManager().resolveActivity(redirect, 0);
    Activity received = Robolectric.buildActivity(Class.forName(receiver.activityInfo.name).asSubclass(Activity.class), redirect)
        .create().get();
    // The intent the receiving activity starts is handed to the paused manager as a new intent;
    // the manager then resumes with the authorization response.
    manager.pause().newIntent(shadowOf(received).getNextStartedActivity()).resume();
    // The manager's result code and result intent are delivered to the activity as the result of
    // the original request, which ends the dialog's sign-in.
    shadowOf(activity).receiveResult(started.intent, shadowOf(manager.get()).getResultCode(),
        shadowOf(manager.get()).getResultIntent());
    StartApp.settle();
  }

  /**
   * From the start: adds the location of the service's sheet row, signed in, opens its folder, reads the comic there,
   * finds its cover and deletes it.
   */
  private void addBrowseReadAndDelete(String service, int signInButton) throws Exception {
    FragmentActivity activity = (FragmentActivity) MainActivityTest.launch();
    activity.findViewById(R.id.fab).performClick();
    StartApp.settle();
    // The sheet opened by the floating button lists the services; the row with this service's text
    // is clicked through the list, as a tap would be.
    ListView sheet = ShadowDialog.getLatestDialog().findViewById(android.R.id.list);
    int position = sheet.getPositionForView(MainActivityTest.findText(sheet, service));
    sheet.performItemClick(sheet.getChildAt(position), position, sheet.getItemIdAtPosition(position));
    StartApp.settle();
    // Only the Google Drive row shows an extra dialog, which is accepted before the account dialog
    // appears.
    if (service.equals("Google Drive")) {
      ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
      StartApp.settle();
    }
    CloudAccountDialog editor = null;
    // The last CloudAccountDialog among the activity's fragments becomes the editor.
    for (Fragment fragment : activity.getSupportFragmentManager().getFragments()) {
      if (fragment instanceof CloudAccountDialog) {
        editor = (CloudAccountDialog) fragment;
      }
    }
    AlertDialog dialog = (AlertDialog) editor.getDialog();
    ((EditText) dialog.findViewById(R.id.nameEditText)).setText("My " + service);
    ((CheckBox) dialog.findViewById(R.id.cb_pinned)).setChecked(true);
    // The save button stays disabled until a sign-in has completed.
    assertFalse(dialog.getButton(AlertDialog.BUTTON_POSITIVE).isEnabled());
    dialog.findViewById(signInButton).performClick();
    StartApp.settle();
    signIn(activity);
    // After the sign-in, the host field holds the account address the stub servers were started
    // with.
    assertEquals("reader@example.com", editor.hostEdit.getText().toString());
    dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
    StartApp.settle();

    MainActivityTest.tapRow(activity, "My " + service);
    MainActivityTest.browseRow(activity, "Marvel").performClick();
    StartApp.settle();
    // The listing shows Hero 01.cbz under the title "Hero #1"; tapping it starts the reader from
    // the intent checked next.
    MainActivityTest.browseRow(activity, "Hero #1").performClick();
    StartApp.settle();
    ReaderActivity reader = Robolectric.buildActivity(ReaderActivity.class,
        shadowOf(activity).getNextStartedActivity()).setup().get();
    StartApp.settle();
    // Both pages of the archive come from the service, so the viewport holds 2.
    assertEquals(2, reader.viewport.getPages().size());
    reader.finish();
    activity.onBackPressed();
    StartApp.settle();
    // Going back and opening Marvel again rebuilds the listing after the read, so its row now
    // shows the cover.
    MainActivityTest.browseRow(activity, "Marvel").performClick();
    StartApp.settle();
    ImageView cover = MainActivityTest.browseRow(activity, "Hero #1").findViewById(R.id.list_image);
    assertTrue(cover.getDrawable() instanceof RecycledBitmapDrawable);

    MainActivityTest.deleteRow(activity, "Hero #1");
    // The delete removes the file from the served folder and the stubs move it to bin, so both
    // checks must hold.
    assertFalse(new File(files, "Marvel/Hero 01.cbz").exists());
    assertTrue(new File(bin, "Hero 01.cbz").exists());
  }

  @Test
  public void googleDriveLocation() throws Exception {
    addBrowseReadAndDelete("Google Drive", R.id.auth_page);
  }

  @Test
  public void dropboxLocation() throws Exception {
    addBrowseReadAndDelete("Dropbox", R.id.auth_button);
  }

  @Test
  public void oneDriveLocation() throws Exception {
    addBrowseReadAndDelete("OneDrive", R.id.auth_button);
  }
}
