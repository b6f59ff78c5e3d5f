/*
 * Runs a MEGA location under Robolectric against an account folder in the app's files directory.
 * Its Cloud Drive folder holds one three-page comic, and account.properties holds the credentials
 * that the login screen is given. addAndOpen goes from launch, through LoginActivity, to the saved
 * and opened location. The first test reads the comic, samples the reader's screen and deletes the
 * comic, which must end up in the Rubbish Bin folder. The second stores a location whose session
 * does not belong to the account and expects an error toast and no listing.
 */
package com.galdenor.cdisplay.database;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.view.View;
import android.widget.EditText;

import androidx.appcompat.app.AlertDialog;

import com.galdenor.cdisplay.MainActivityTest;
import com.galdenor.cdisplay.R;
import com.galdenor.cdisplay.StartApp;
import com.galdenor.cdisplay.reader.ReaderActivity;

import java.io.File;
import java.io.FileWriter;
import java.util.concurrent.TimeUnit;

import app.core.DetachableFd;

import nz.pribenia.ui.LoginActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

/** A MEGA location on the SDK stand-in's account folder (mega in the app's files dir), signed in through its login screen. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "h2000dp", shadows = DetachableFd.class)
public class MegaLocationTest {
  /**
   * Computed per test from the current application's files directory; the account's drive and
   * rubbish bin are plain folders inside it.
   */
  private final File account = new File(RuntimeEnvironment.getApplication().getFilesDir(), "mega");

  @Before
  public void makeAccount() throws Exception {
    KavitaLocationTest.writeComic(new File(account, "Cloud Drive/Series/Comic.cbz"));
    // The email and password written here are the ones addAndOpen types into the login screen.
    try (FileWriter out = new FileWriter(new File(account, "account.properties"))) {
      out.write("email=reader@example.com\npassword=secret\n");
    }
  }

  /** From the start: the form for a new MEGA location, signed in through LoginActivity, saved as "My MEGA", opened. */
  private Activity addAndOpen() throws Exception {
    Activity activity = MainActivityTest.launch();
    Dialog form = KavitaLocationTest.newLocation(activity, "MEGA");
    ((EditText) form.findViewById(R.id.nameEditText)).setText("My MEGA");
    form.findViewById(R.id.cb_pinned).performClick();
    form.findViewById(R.id.auth_button).performClick();
    // Unlike the Kavita helper, this takes the started intent off the queue and keeps it, then
    // delivers the login result against it.
    Intent started = Shadows.shadowOf(activity).getNextStartedActivityForResult().intent;
    LoginActivity login = Robolectric.buildActivity(LoginActivity.class, started).setup().get();
    ((EditText) login.findViewById(android.R.id.text1)).setText("reader@example.com");
    ((EditText) login.findViewById(android.R.id.text2)).setText("secret");
    // button1 submits the login; settle lets sign-in finish so the activity sets its result.
    login.findViewById(android.R.id.button1).performClick();
    StartApp.settle();
    ShadowActivity result = Shadows.shadowOf(login);
    Shadows.shadowOf(activity).receiveResult(started, result.getResultCode(), result.getResultIntent());
    ((AlertDialog) form).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
    StartApp.settle();
    MainActivityTest.tapRow(activity, "My MEGA");
    return activity;
  }

  @Test
  public void signsInAddsTheLocationBrowsesReadsAndDeletesToTheRubbishBin() throws Exception {
    Activity activity = addAndOpen();
    KavitaLocationTest.tap(activity, "Series");
    assertEquals("cover", Color.RED, KavitaLocationTest.coverColor(activity, "Comic"));

    KavitaLocationTest.tap(activity, "Comic");
    ReaderActivity reader = Robolectric.buildActivity(ReaderActivity.class,
        Shadows.shadowOf(activity).getNextStartedActivity()).setup().get();
    StartApp.settle();
    View screen = reader.getWindow().getDecorView();
    // Draws the decor view into this bitmap every 25 ms for 40 rounds, about a second of looper
    // time, so the reader can load and show page 0. The last frame must be red at its centre.
    Bitmap shot = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
    for (int i = 0; i < 40; i++) {
      ShadowLooper.idleMainLooper(25, TimeUnit.MILLISECONDS);
      screen.draw(new Canvas(shot));
    }
    assertEquals("reader's page", Color.RED, shot.getPixel(shot.getWidth() / 2, shot.getHeight() / 2));
    reader.finish();

    // deleteRow deletes the comic. The loop settles up to ten times and stops as soon as the file
    // has gone from Cloud Drive.
    MainActivityTest.deleteRow(activity, "Comic");
    for (int i = 0; i < 10 && new File(account, "Cloud Drive/Series/Comic.cbz").exists(); i++) {
      StartApp.settle();
    }
    assertFalse(new File(account, "Cloud Drive/Series/Comic.cbz").exists());
    // The file is not removed outright but moved, under the same name, into Rubbish Bin.
    assertTrue(new File(account, "Rubbish Bin/Comic.cbz").exists());
  }

  @Test
  public void aSessionThatIsNotTheAccountsShowsTheError() throws Exception {
    // Stores a MEGA location directly in the database, with a session value that is not the
    // account's.
    ComicDatabase.getInstance(RuntimeEnvironment.getApplication())
        .upsertComic("Old MEGA", 1, "mega", "old@example.com", "0123abcd", "old@example.com", 0, "/", null);
    Activity activity = MainActivityTest.launch();
    MainActivityTest.tapRow(activity, "Old MEGA");
    assertEquals("Invalid or expired session", ShadowToast.getTextOfLatestToast());
    // No Series row appears, so nothing from the drive was listed.
    assertNull(MainActivityTest.findText(activity.findViewById(R.id.fragment_frame), "Series"));
  }
}
