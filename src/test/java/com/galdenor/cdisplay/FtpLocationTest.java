/*
 * Drives the app's FTP location flow end to end against a real Apache FtpServer on the loopback
 * address. Before each test, startServer writes two two-page CBZ files into a cache folder, picks
 * two free ports and calls start, which serves that folder through a plain listener and an
 * explicit-TLS listener; stopServer shuts it down after the test. Each test launches the app, adds
 * a location with addLocation through the same dialogs a user taps, then either browses and opens
 * a comic with browseAndOpen or checks the toast and the list. Some tests change the running
 * server's accounts before launching the app, so the server must already be started when they run.
 */
package com.galdenor.cdisplay;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;

import androidx.appcompat.app.AlertDialog;

import app.core.DetachableFd;
import app.image.RecycledBitmapDrawable;

import com.galdenor.cdisplay.reader.ReaderActivity;
import com.galdenor.cdisplay.settings.AppSettings;

import java.io.File;
import java.io.FileOutputStream;
import java.net.ServerSocket;
import java.util.Arrays;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.apache.ftpserver.FtpServer;
import org.apache.ftpserver.FtpServerFactory;
import org.apache.ftpserver.ftplet.UserManager;
import org.apache.ftpserver.impl.DefaultFtpServer;
import org.apache.ftpserver.listener.ListenerFactory;
import org.apache.ftpserver.ssl.SslConfigurationFactory;
import org.apache.ftpserver.usermanager.PropertiesUserManagerFactory;
import org.apache.ftpserver.usermanager.impl.BaseUser;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/**
 * FTP and FTPS locations, added and browsed from the app's start against Apache FtpServer on 127.0.0.1: a user with a
 * password and an anonymous user over a folder of comics, and explicit TLS (AUTH TLS) on a certificate made for the
 * run. The main method starts the same server by hand: FOLDER PORT TLS-PORT (see README).
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "h2000dp", shadows = DetachableFd.class)
public class FtpLocationTest {
  /**
   * Created in startServer and stopped in stopServer, so each test gets its own server and its own
   * ports.
   */
  private FtpServer server;
  private int port;
  /**
   * Port of the listener that carries the SSL configuration; the plain listener is on port.
   */
  private int tlsPort;

  /**
   * Serves root to "reader" (password "secret") and to anonymous users. The certificate has already expired, so only
   * a client that ignores SSL warnings accepts it.
   */
  static FtpServer start(File root, int port, int tlsPort) throws Exception {
    // Only the temp file's unique path is kept: the file is deleted next so that keytool writes a
    // new keystore at that path instead of meeting an existing empty file.
    File keystore = File.createTempFile("ftp", ".jks");
    keystore.delete();
    // The key pair's validity starts three days back and lasts one day, so it ended two days
    // before the run, and its CN matches the listener address 127.0.0.1. waitFor blocks until
    // keytool has finished, because the SSL configuration below reads the keystore.
    new ProcessBuilder(System.getProperty("java.home") + "/bin/keytool", "-genkeypair", "-keyalg", "RSA",
        "-dname", "CN=127.0.0.1", "-startdate", "-3d", "-validity", "1", "-storepass", "secret", "-keystore",
        keystore.getPath()).inheritIO().start().waitFor();
    FtpServerFactory factory = new FtpServerFactory();
    factory.setUserManager(new PropertiesUserManagerFactory().createUserManager());
    // Both accounts share one home directory, so an anonymous location and a password location
    // browse the same tree.
    for (String name : new String[] {"reader", "anonymous"}) {
      BaseUser user = new BaseUser();
      user.setName(name);
      user.setPassword(name.equals("reader") ? "secret" : null);
      user.setHomeDirectory(root.getPath());
      factory.getUserManager().save(user);
    }
    // One ListenerFactory builds both listeners, and createListener takes the factory's settings
    // at that moment. The first listener is made before any SSL configuration is set and stays
    // plain; setting SSL earlier would put it on both listeners.
    ListenerFactory listener = new ListenerFactory();
    listener.setServerAddress("127.0.0.1");
    listener.setPort(port);
    factory.addListener("default", listener.createListener());
    SslConfigurationFactory ssl = new SslConfigurationFactory();
    ssl.setKeystoreFile(keystore);
    ssl.setKeystorePassword("secret");
    // No implicit SSL is set, so clients on this listener connect in plain text and upgrade with
    // AUTH TLS.
    listener.setSslConfiguration(ssl.createSslConfiguration());
    listener.setPort(tlsPort);
    factory.addListener("tls", listener.createListener());
    FtpServer server = factory.createServer();
    server.start();
    return server;
  }

  /**
   * The arguments are the served folder, the plain port and the TLS port, in that order; a missing
   * or non-numeric argument throws before any server starts.
   */
  public static void main(String[] args) throws Exception {
    start(new File(args[0]), Integer.parseInt(args[1]), Integer.parseInt(args[2]));
  }

  @Before
  public void startServer() throws Exception {
    File root = new File(RuntimeEnvironment.getApplication().getCacheDir(), "ftp");
    // Marvel is created before anything is written into it, because FileOutputStream does not
    // create parent folders.
    new File(root, "Marvel").mkdirs();
    writeComic(new File(root, "Space 01.cbz"));
    writeComic(new File(root, "Marvel/Hero 01.cbz"));
    // Ports are chosen by the OS, so repeated runs don't clash on a fixed number.
    port = freePort();
    tlsPort = freePort();
    server = start(root, port, tlsPort);
  }

  @After
  public void stopServer() {
    server.stop();
  }

  private static int freePort() throws Exception {
    // Port 0 asks for any free port, and try-with-resources closes the socket before the number is
    // returned, releasing the port for the FTP listener to bind.
    try (ServerSocket socket = new ServerSocket(0)) {
      return socket.getLocalPort();
    }
  }

  private static void writeComic(File file) throws Exception {
    try (ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(file))) {
      // The two pages are the page count that the reader asserts check.
      for (int page = 1; page <= 2; page++) {
        zip.putNextEntry(new ZipEntry("page" + page + ".png"));
        Bitmap bitmap = Bitmap.createBitmap(60, 90, Bitmap.Config.ARGB_8888);
        // Each page gets its own grey: page 1 is 0xff000000 | 0x404040 = 0xff404040, and page 2 is
        // 0xff000000 | 0x808080 = 0xff808080.
        bitmap.eraseColor(0xff000000 | page * 0x404040);
        bitmap.compress(Bitmap.CompressFormat.PNG, 100, zip);
      }
    }
  }

  /** Adds a location pinned to home as a user does: the add button, "FTP server", the form, then Add. */
  private static void addLocation(Activity activity, String name, String user, String password, int port, boolean ssl)
      throws Exception {
    addLocation(activity, "127.0.0.1", name, user, password, port, ssl);
  }

  private static void addLocation(Activity activity, String host, String name, String user, String password, int port,
      boolean ssl) throws Exception {
    activity.findViewById(R.id.fab).performClick();
    StartApp.settle();
    // The add button opens a sheet listing location kinds, and the "FTP server" row is found by
    // its text rather than by a fixed position.
    ListView sheet = ShadowDialog.getLatestDialog().findViewById(android.R.id.list);
    int row = sheet.getPositionForView(MainActivityTest.findText(sheet, "FTP server"));
    // Passing the row's view, position and id runs the list's item click listener as a tap would.
    sheet.performItemClick(sheet.getChildAt(row), row, sheet.getItemIdAtPosition(row));
    StartApp.settle();
    Dialog form = ShadowDialog.getLatestDialog();
    ((EditText) form.findViewById(R.id.nameEditText)).setText(name);
    ((EditText) form.findViewById(R.id.et_host)).setText(host);
    ((EditText) form.findViewById(R.id.et_port)).setText(Integer.toString(port));
    ((EditText) form.findViewById(R.id.et_user)).setText(user);
    ((EditText) form.findViewById(R.id.et_passwd)).setText(password);
    ((CheckBox) form.findViewById(R.id.cb_ssl)).setChecked(ssl);
    ((CheckBox) form.findViewById(R.id.cb_pinned)).setChecked(true);
    ((AlertDialog) form).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
    StartApp.settle();
  }

  private static void tap(Activity activity, String text) throws Exception {
    // The text is the assertion message, so a failure names the row that was not shown.
    assertNotNull(text, MainActivityTest.browseRow(activity, text));
    MainActivityTest.browseRow(activity, text).performClick();
    StartApp.settle();
  }

  /**
   * Opens the location from home and its folder, opens the comic there in the reader (which first copies it from the
   * server) and, back in the folder, finds its cover.
   */
  private static void browseAndOpen(Activity activity, String location) throws Exception {
    MainActivityTest.tapRow(activity, location);
    // Space 01.cbz at the location's root is shown as "Space #1", so this checks that the root
    // listing came from the server.
    assertNotNull(MainActivityTest.browseRow(activity, "Space #1"));
    tap(activity, "Marvel");
    tap(activity, "Hero #1");
    // Robolectric records the reader intent instead of starting it, so the reader is built from
    // that recorded intent.
    ReaderActivity reader = Robolectric.buildActivity(ReaderActivity.class,
        shadowOf(activity).getNextStartedActivity()).setup().get();
    StartApp.settle();
    assertEquals(2, reader.viewport.getPages().size());
    reader.finish();
    // Back leaves the Marvel folder, so the test taps Marvel again to see its row afresh.
    activity.onBackPressed();
    StartApp.settle();
    tap(activity, "Marvel");
    ImageView cover = MainActivityTest.browseRow(activity, "Hero #1").findViewById(R.id.list_image);
    // Passes only once the row's image holds a RecycledBitmapDrawable rather than another drawable
    // type.
    assertTrue(cover.getDrawable() instanceof RecycledBitmapDrawable);
  }

  @Test
  public void locationWithUserAndPassword() throws Exception {
    Activity activity = MainActivityTest.launch();
    addLocation(activity, "My FTP", "reader", "secret", port, false);
    // Adding the location ran a library update against the server, and this toast reports that it
    // succeeded.
    assertEquals("Library updated", ShadowToast.getTextOfLatestToast());
    browseAndOpen(activity, "My FTP");
  }

  @Test
  public void passwordWithAColon() throws Exception {
    UserManager users = ((DefaultFtpServer) server).getServerContext().getUserManager();
    // A copy of the stored account gets the new password and is saved back into the running
    // server.
    BaseUser reader = new BaseUser(users.getUserByName("reader"));
    reader.setPassword("se:cret");
    users.save(reader);
    // With the anonymous account gone, listing the location can only succeed by logging in as
    // reader with the new password.
    users.delete("anonymous");
    Activity activity = MainActivityTest.launch();
    // The colon is the character that separates user from password in a URL's user info, so this
    // checks that such a password still logs in.
    addLocation(activity, "Colon FTP", "reader", "se:cret", port, false);
    assertEquals("Library updated", ShadowToast.getTextOfLatestToast());
    MainActivityTest.tapRow(activity, "Colon FTP");
    assertNotNull(MainActivityTest.browseRow(activity, "Marvel"));
  }

  @Test
  public void aFolderNamedInUtf8OnASecondHost() throws Exception {
    File root = new File(RuntimeEnvironment.getApplication().getCacheDir(), "ftp");
    // The folder is made after the server has started; the server lists its directory when asked,
    // so the new folder still shows.
    new File(root, "Caf\u00e9").mkdirs();
    writeComic(new File(root, "Caf\u00e9/Hero 02.cbz"));
    Activity activity = MainActivityTest.launch();
    addLocation(activity, "First FTP", "reader", "secret", port, false);
    // The second location reaches the same server on the same port under the name localhost, so
    // the two locations differ only in host.
    addLocation(activity, "localhost", "Other FTP", "reader", "secret", port, false);
    MainActivityTest.tapRow(activity, "Other FTP");
    tap(activity, "Caf\u00e9");
    tap(activity, "Hero #2");
    ReaderActivity reader = Robolectric.buildActivity(ReaderActivity.class,
        shadowOf(activity).getNextStartedActivity()).setup().get();
    StartApp.settle();
    assertEquals(2, reader.viewport.getPages().size());
  }

  @Test
  public void anonymousLocation() throws Exception {
    Activity activity = MainActivityTest.launch();
    // Empty user and password fields make the location log in anonymously.
    addLocation(activity, "Open FTP", "", "", port, false);
    browseAndOpen(activity, "Open FTP");
  }

  @Test
  public void ftpsLocationIgnoringSslWarnings() throws Exception {
    // Set before launch and before the add, so every connection in this test ignores the warnings
    // about the expired certificate.
    AppSettings.setIgnoreSslWarnings(RuntimeEnvironment.getApplication(), true);
    Activity activity = MainActivityTest.launch();
    addLocation(activity, "Safe FTP", "reader", "secret", tlsPort, true);
    browseAndOpen(activity, "Safe FTP");
  }

  @Test
  public void refusedLoginShowsTheError() throws Exception {
    ((DefaultFtpServer) server).getServerContext().getUserManager().delete("anonymous");
    Activity activity = MainActivityTest.launch();
    addLocation(activity, "Bad FTP", "reader", "wrong", port, false);
    assertEquals("Library update failed", ShadowToast.getTextOfLatestToast());
    MainActivityTest.tapRow(activity, "Bad FTP");
    // The location stays on the home list, but opening it does not show the Marvel folder.
    assertNull(MainActivityTest.browseRow(activity, "Marvel"));
  }
}
