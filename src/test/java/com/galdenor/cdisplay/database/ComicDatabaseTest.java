package com.galdenor.cdisplay.database;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.os.Environment;
import android.util.SparseBooleanArray;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Field;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

/** The library store: create, upgrade, locations, comics and reading state, through the calls the app makes. */
@RunWith(RobolectricTestRunner.class)
public class ComicDatabaseTest {
  /**
   * The Robolectric application of the current test; getInstance is always handed this one.
   */
  private final Application app = RuntimeEnvironment.getApplication();

  /** getInstance keeps the first test's helper (and its app's files) in a static; each test starts without it. */
  @Before
  @After
  public void forgetInstance() throws Exception {
    // Reaches the static field named instance by reflection. Closing the held helper first
    // releases its open database before the reference is cleared, so the next getInstance builds a
    // new one.
    Field instance = ComicDatabase.class.getDeclaredField("instance");
    instance.setAccessible(true);
    if (instance.get(null) != null) {
      ((ComicDatabase) instance.get(null)).close();
    }
    instance.set(null, null);
  }

  /** A comic file on the primary volume, in media://primary/Comics/&lt;folder&gt;. */
  private static void comic(String folder, String name) throws Exception {
    // Registers an external storage directory with the shadow environment so that
    // getExternalStorageDirectory gives a path the test can write under.
    ShadowEnvironment.addExternalDir("external");
    File dir = new File(Environment.getExternalStorageDirectory(), "Comics/" + folder);
    dir.mkdirs();
    // The archive holds a single entry of three bytes. These tests check only names and stored
    // state, never page images.
    try (ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(new File(dir, name)))) {
      zip.putNextEntry(new ZipEntry("01.jpg"));
      zip.write(new byte[] {1, 2, 3});
    }
  }

  /** Lists a folder as the browse list's QueryTask does, which stores new comics. */
  private static List<ComicDatabase.Comic> list(ComicDatabase db, String uri) throws Exception {
    // Passing true as the second argument is the storing mode the doc comment names. The remaining
    // flags and the final null are the same for every test here.
    return db.queryFolder(Uri.parse(uri), true, 0, false, false, false, false, false, false, true, null);
  }

  @Test
  public void storesALocationAndAComicAndItsReadingStateAndReadsThemBack() throws Exception {
    comic("", "Batman 001 (2020).cbz");
    ComicDatabase db = ComicDatabase.getInstance(app);
    db.upsertComic("My comics", 1, "media", "", "", "primary", 0, "/Comics", null);

    List<ComicDatabase.Location> locations = db.listComics(false);
    assertEquals(1, locations.size());
    assertEquals("My comics", locations.get(0).name);
    assertEquals("media://primary/Comics/", locations.get(0).uri.toString());

    // Listing stores the file as a comic. From "Batman 001 (2020).cbz" the title becomes Batman,
    // numStart 1 and year 2020, and the comic gets a positive row id.
    ComicDatabase.Comic comic = list(db, locations.get(0).uri.toString()).get(0);
    assertTrue(comic.id > 0);
    assertEquals("Batman", comic.title);
    assertEquals(1, comic.numStart);
    assertEquals(2020, comic.year);

    // the reader's PageUpdateTask
    SparseBooleanArray marks = new SparseBooleanArray();
    marks.put(3, true);
    // Of these values the test reads back only direction 2 and the bookmark on page 3;
    // setLastPageAndStatus then records last page 4.
    db.updateComicPageState(comic.id, 10, 2, 1, 0, marks);
    db.setLastPageAndStatus(comic.id, 4);

    // getReadingSettings returns the results of both calls together in one PageState.
    ComicDatabase.PageState state = db.getReadingSettings(comic.id);
    assertEquals(4, state.lastPage);
    assertEquals(2, state.direction);
    assertTrue(state.bookmarks.get(3));
    ComicDatabase.Comic again = list(db, "media://primary/Comics").get(0);
    assertEquals(comic.id, again.id);
    assertEquals(1, again.locType); // read status: reading
    assertEquals(4, again.category); // last page
    assertEquals(1, list(db, "app://reading").size());
  }

  /** A database file the app wrote at an older version, made with plain SQLite. */
  private void oldDatabase(int version, String... sql) {
    // Writes to the very file the helper opens, named cdisplay, so getInstance finds a database
    // that already carries the given version number.
    File file = app.getDatabasePath("cdisplay");
    file.getParentFile().mkdirs();
    try (SQLiteDatabase db = SQLiteDatabase.openOrCreateDatabase(file, null)) {
      for (String statement : sql) {
        db.execSQL(statement);
      }
      // setVersion stores SQLite's user_version, the schema number that an Android open helper
      // compares with its own.
      db.setVersion(version);
    }
  }

  /**
   * The version 18 schema holds one location and one comic row with last page 4. After opening,
   * the location has a fullUri equal to its old uri. The file lists as the existing row 1 with
   * last page still 4, and setFavoriteType1 runs without throwing.
   */
  @Test
  public void upgradeKeepsLocationsComicsAndReadingState() throws Exception {
    // version 18: before full_uri (19), favorites (21) and num_version (23)
    oldDatabase(18,
        "CREATE TABLE comics ( id INTEGER PRIMARY KEY AUTOINCREMENT, last_page INTEGER, page_count INTEGER, path TEXT, serie TEXT, title TEXT, folder TEXT, local TEXT, date INTEGER, num_start INTEGER, num_end INTEGER, volume INTEGER, count INTEGER, year INTEGER, category INTEGER,  length INTEGER,  status INTEGER,  favorite INTEGER,  loc_type INTEGER, direction INTEGER, crop INTEGER, color INTEGER, order_path TEXT, folder_path TEXT, search_name TEXT, bookmarks TEXT, last_modified INTEGER)",
        "CREATE TABLE locations( id INTEGER PRIMARY KEY AUTOINCREMENT, name TEXT, uri TEXT, user TEXT,  password TEXT,  flags INTEGER, ordering INTEGER)",
        "INSERT INTO locations(name, uri, user, password, flags, ordering) VALUES('My comics', 'media://primary/Comics/', '', '', 1, 1)",
        "INSERT INTO comics(path, serie, num_start, num_end, volume, year, category, status, last_page, page_count, direction, favorite, loc_type)"
            + " VALUES('media://primary/Comics/Batman%20001%20(2020).cbz', 'Batman', 1, 1, -1, 2020, 2, 1, 4, 10, 2, 0, 0)");
    // The file is written only after the old database, and its name matches the stored path, whose
    // spaces are encoded as %20.
    comic("", "Batman 001 (2020).cbz");
    ComicDatabase db = ComicDatabase.getInstance(app);

    ComicDatabase.Location location = (ComicDatabase.Location) db.listComics(false).get(0);
    assertEquals("media://primary/Comics/", location.fullUri.toString());
    ComicDatabase.Comic comic = list(db, location.uri.toString()).get(0);
    assertEquals(1, comic.id);
    assertEquals(4, db.getReadingSettings(comic.id).lastPage);
    db.setFavoriteType1("Batman", true); // the favorites table of step 21
  }

  /**
   * At version 2 the stored "Old" location is not kept, so listComics is empty. The upgraded
   * database still accepts a new location and stores a comic from it.
   */
  @Test
  public void upgradeFromTheOldestVersionsStartsAnEmptyLibrary() throws Exception {
    oldDatabase(2,
        "CREATE TABLE comics (id INTEGER PRIMARY KEY AUTOINCREMENT, path TEXT)",
        "CREATE TABLE locations (id INTEGER PRIMARY KEY AUTOINCREMENT, name TEXT, uri TEXT)",
        "INSERT INTO locations(name, uri) VALUES('Old', 'media://primary/Old/')");
    comic("", "Batman 001 (2020).cbz");
    ComicDatabase db = ComicDatabase.getInstance(app);

    assertEquals(0, db.listComics(false).size());
    db.upsertComic("My comics", 1, "media", "", "", "primary", 0, "/Comics", null);
    assertTrue(list(db, "media://primary/Comics").get(0).id > 0);
  }

  @Test
  public void aRemovedFolderClearsOnlyItsOwnComicsEvenWithGlobCharactersInItsName() throws Exception {
    comic("Best*Of", "Batman 001.cbz");
    comic("Best-Of", "Robin 001.cbz");
    ComicDatabase db = ComicDatabase.getInstance(app);
    db.upsertComic("My comics", 1, "media", "", "", "primary", 0, "/Comics", null);
    db.setLastPageAndStatus(list(db, "media://primary/Comics/Best*Of").get(0).id, 2);
    db.setLastPageAndStatus(list(db, "media://primary/Comics/Best-Of").get(0).id, 2);

    // the media watcher when a watched subfolder is deleted
    db.listChildren(Uri.parse("media://primary/Comics/Best*Of"), true);

    List<ComicDatabase.Comic> reading = list(db, "app://reading");
    assertEquals(1, reading.size());
    assertTrue(reading.get(0).getUri3().toString().contains("Robin"));
  }
}
