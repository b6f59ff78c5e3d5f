package com.galdenor.cdisplay.database;

import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.widget.EditText;

import androidx.appcompat.app.AlertDialog;

import com.galdenor.cdisplay.MainActivityTest;
import com.galdenor.cdisplay.R;
import com.galdenor.cdisplay.StartApp;

import java.io.File;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Base64;

import komga.KomgaServer;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

/** A Komga location against the stand-in server (stubs/komga) on 127.0.0.1, from adding it to reading a book. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "h2000dp")
public class KomgaLocationTest {
  private KomgaServer server;
  /**
   * The port that start(0) returns, a free port picked anew for each test.
   */
  private int port;

  @Before
  public void startServer() throws Exception {
    File root = new File(RuntimeEnvironment.getApplication().getCacheDir(), "komga");
    // Reuses the three-page comic, whose first page, and so its cover, is red.
    KavitaLocationTest.writeComic(new File(root, "Comics/Hero/Hero 01.cbz"));
    server = new KomgaServer(root, "reader", "secret");
    port = server.start(0);
  }

  @After
  public void stopServer() {
    server.stop();
  }

  @Test
  public void addedLocationListsLibrariesSeriesAndBooksWithCoversAndReadingMovesTheProgress() throws Exception {
    Activity activity = MainActivityTest.launch();
    Dialog form = KavitaLocationTest.newLocation(activity, "Komga");
    ((EditText) form.findViewById(R.id.nameEditText)).setText("My Komga");
    ((EditText) form.findViewById(R.id.et_host)).setText("127.0.0.1");
    ((EditText) form.findViewById(R.id.et_port)).setText(Integer.toString(port));
    ((EditText) form.findViewById(R.id.et_user)).setText("reader");
    ((EditText) form.findViewById(R.id.et_passwd)).setText("secret");
    form.findViewById(R.id.cb_pinned).performClick();
    ((AlertDialog) form).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
    StartApp.settle();

    MainActivityTest.tapRow(activity, "My Komga");
    KavitaLocationTest.tap(activity, "Comics");
    KavitaLocationTest.tap(activity, "Hero");
    // Hero 01.cbz shows as Hero #1, and the centre of its cover is red.
    assertEquals("book cover", Color.RED, KavitaLocationTest.coverColor(activity, "Hero #1"));
    Intent read = KavitaLocationTest.readToSecondPage(activity, "Hero #1");

    HttpURLConnection book = (HttpURLConnection) new URL("http://127.0.0.1:" + port + "/api/v1/books/"
        + read.getData().getQueryParameter("book")).openConnection();
    // Basic authentication with the form's user and password, sent as Base64 of user:password as
    // HTTP defines it.
    book.setRequestProperty("Authorization", "Basic " + Base64.getEncoder().encodeToString("reader:secret".getBytes(StandardCharsets.UTF_8)));
    JSONObject progress = new JSONObject(new String(book.getInputStream().readAllBytes(), StandardCharsets.UTF_8)).getJSONObject("readProgress");
    // After the reader moved to slider index 1, the server reports page 2, one more than that
    // index.
    assertEquals(2, progress.getInt("page"));
  }
}
