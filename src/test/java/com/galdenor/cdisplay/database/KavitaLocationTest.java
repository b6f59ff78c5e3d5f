package com.galdenor.cdisplay.database;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;

import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.RecyclerView;

import com.galdenor.cdisplay.MainActivityTest;
import com.galdenor.cdisplay.R;
import com.galdenor.cdisplay.StartApp;
import com.galdenor.cdisplay.reader.ReaderActivity;
import com.galdenor.cdisplay.settings.KavitaAuth;

import java.io.File;
import java.io.FileOutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import kavita.KavitaServer;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/**
 * A Kavita location against the stand-in server (stubs/kavita) on 127.0.0.1: signing in through KavitaAuth, adding
 * the location, browsing it, reading a chapter, and the progress it leaves on the server.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "h2000dp")
public class KavitaLocationTest {
  /**
   * Started before each test and stopped after it; getPort gives the port it bound when 0 was
   * requested.
   */
  private KavitaServer server;

  /** A comic of three pages: red, green, blue. */
  static void writeComic(File file) throws Exception {
    // Parent folders are created first because FileOutputStream does not create them.
    file.getParentFile().mkdirs();
    try (ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(file))) {
      int[] colors = {Color.RED, Color.GREEN, Color.BLUE};
      for (int i = 0; i < colors.length; i++) {
        zip.putNextEntry(new ZipEntry("page" + i + ".png"));
        // Each page is a solid 60 by 90 PNG, so any sampled pixel identifies the page: red for
        // page 0, green for 1, blue for 2.
        Bitmap page = Bitmap.createBitmap(60, 90, Bitmap.Config.ARGB_8888);
        page.eraseColor(colors[i]);
        page.compress(Bitmap.CompressFormat.PNG, 100, zip);
      }
    }
  }

  /** The add button and the location type's row of the sheet; returns the location's form. */
  static Dialog newLocation(Activity activity, String type) throws Exception {
    // The floating add button opens a sheet of location types. The row carrying the type's text is
    // clicked through the list's own item-click path, by its position and id, as a user tap would
    // be.
    activity.findViewById(R.id.fab).performClick();
    StartApp.settle();
    ListView sheet = (ListView) ShadowDialog.getLatestDialog().findViewById(android.R.id.list);
    View row = MainActivityTest.findText(sheet, type);
    int position = sheet.getPositionForView(row);
    sheet.performItemClick(row, position, sheet.getItemIdAtPosition(position));
    StartApp.settle();
    // After settle, the latest dialog is the form that the chosen type opens, no longer the sheet.
    return ShadowDialog.getLatestDialog();
  }

  /** The row of the browse list that shows the text. */
  static View row(Activity activity, String text) {
    View view = MainActivityTest.findText(activity.findViewById(R.id.fragment_frame), text);
    assertNotNull(text, view);
    // Climbs from the matched text view up to the RecyclerView's direct child, the view that holds
    // the row's click handling and its image.
    while (!(view.getParent() instanceof RecyclerView)) {
      view = (View) view.getParent();
    }
    return view;
  }

  static void tap(Activity activity, String text) throws Exception {
    row(activity, text).performClick();
    StartApp.settle();
  }

  static int coverColor(Activity activity, String text) {
    Bitmap cover = ((BitmapDrawable) ((ImageView) row(activity, text).findViewById(R.id.list_image)).getDrawable()).getBitmap();
    // Samples the centre pixel of the row's list_image bitmap; a cover taken from writeComic's
    // first page reads Color.RED.
    return cover.getPixel(cover.getWidth() / 2, cover.getHeight() / 2);
  }

  /** Opens the comic of the row in the reader, checks its pages, turns to the second page and leaves the reader. */
  static Intent readToSecondPage(Activity activity, String text) throws Exception {
    tap(activity, text);
    // The tap only records the reader intent in the shadow activity, so the reader is built by
    // hand from that intent.
    Intent intent = Shadows.shadowOf(activity).getNextStartedActivity();
    ActivityController<ReaderActivity> reader = Robolectric.buildActivity(ReaderActivity.class, intent).setup();
    StartApp.settle();
    // writeComic's archive has three pages, hence a pager count of 3.
    assertEquals(3, reader.get().pager.getAdapter().getCount());
    // Moves the slider to index 1, the second page, with fromUser set to true. The pause that
    // follows leaves the reader on that page.
    reader.get().pageSlider.onProgressChanged(null, 1, true);
    StartApp.settle();
    reader.pause();
    StartApp.settle();
    // The intent is returned because its data URI carries the query parameters that callers use to
    // ask the server for progress.
    return intent;
  }

  @Before
  public void startServer() throws Exception {
    // The library is a folder tree of Manga, then Hero, then the volume file, which the test
    // browses as rows of those names.
    File root = new File(RuntimeEnvironment.getApplication().getCacheDir(), "kavita");
    writeComic(new File(root, "Manga/Hero/Hero v01.cbz"));
    // Port 0 lets the server take any free port; the user is reader and the accepted password is
    // secret.
    server = KavitaServer.start(root, 0, "reader", "secret");
  }

  @After
  public void stopServer() {
    server.stop();
  }

  /** The form for a new Kavita location on the stand-in, and KavitaAuth's sign-in with this password. */
  private KavitaAuth signIn(Activity activity, Dialog form, String password) throws Exception {
    ((EditText) form.findViewById(R.id.et_host)).setText("127.0.0.1");
    ((EditText) form.findViewById(R.id.et_port)).setText(Integer.toString(server.getPort()));
    // The auth button starts KavitaAuth for a result. peek leaves that intent queued, so the test
    // can take it again when it delivers the result.
    form.findViewById(R.id.auth_button).performClick();
    KavitaAuth auth = Robolectric.buildActivity(KavitaAuth.class,
        Shadows.shadowOf(activity).peekNextStartedActivityForResult().intent).setup().get();
    ((EditText) auth.findViewById(R.id.user_name_edit)).setText("reader");
    ((EditText) auth.findViewById(R.id.password)).setText(password);
    // OK sends the sign-in; settle lets it finish so the activity either sets its result or shows
    // an error toast.
    auth.findViewById(R.id.ok).performClick();
    StartApp.settle();
    return auth;
  }

  @Test
  public void signsInAddsTheLocationBrowsesAndReadingUpdatesTheServer() throws Exception {
    Activity activity = MainActivityTest.launch();
    Dialog form = newLocation(activity, "Kavita");
    ((EditText) form.findViewById(R.id.nameEditText)).setText("My Kavita");
    form.findViewById(R.id.cb_pinned).performClick();
    ShadowActivity auth = Shadows.shadowOf(signIn(activity, form, "secret"));
    // The sign-in result is handed back by hand to the main activity with the same queued intent,
    // so the form holds the session before it is saved.
    Shadows.shadowOf(activity).receiveResult(Shadows.shadowOf(activity).getNextStartedActivityForResult().intent,
        auth.getResultCode(), auth.getResultIntent());
    ((AlertDialog) form).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
    StartApp.settle();

    MainActivityTest.tapRow(activity, "My Kavita");
    // SourceRouter does not accept the bare server root URI.
    assertFalse("the server root", SourceRouter.isAccepted(Uri.parse("kvt://127.0.0.1:" + server.getPort() + "/")));
    tap(activity, "Manga");
    tap(activity, "Hero");
    // The file Hero v01.cbz is listed under the title Hero vol.1.
    Intent read = readToSecondPage(activity, "Hero vol.1");

    // The password stored for the comic's URI holds the session, and its token authorises the
    // direct call to the server.
    String session = ComicDatabase.getInstance(activity).getPassword(read.getData());
    HttpURLConnection chapter = (HttpURLConnection) new URL("http://127.0.0.1:" + server.getPort()
        + "/api/Series/chapter?chapterId=" + read.getData().getQueryParameter("chap")).openConnection();
    chapter.setRequestProperty("Authorization", "Bearer " + ComicKavita.AuthData.fromString(session).token);
    // After the reader moved to slider index 1, the server reports pagesRead 1 for the chapter
    // named by the chap parameter.
    assertEquals(1, new JSONObject(new String(chapter.getInputStream().readAllBytes(), StandardCharsets.UTF_8)).getInt("pagesRead"));
  }

  /**
   * A wrong password keeps KavitaAuth open and shows the server's reply, Unauthorized, as a toast.
   */
  @Test
  public void aWrongPasswordShowsTheServersError() throws Exception {
    Activity activity = MainActivityTest.launch();
    KavitaAuth auth = signIn(activity, newLocation(activity, "Kavita"), "wrong");
    assertEquals("Unauthorized", ShadowToast.getTextOfLatestToast());
    assertFalse(auth.isFinishing());
  }
}
