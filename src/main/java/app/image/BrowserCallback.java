/*
 * Requests a browsing screen makes of its host: fullscreen, opening a URI, chosen location or
 * filter, refresh, clearing history and filters.
 */
package app.image;

import android.net.Uri;

import com.galdenor.cdisplay.database.ComicDatabase;

public interface BrowserCallback {
  void setFullscreen(boolean full);

  void openUrl(Uri uri, String title);

  void onFrameSelected(ComicDatabase.Location frame);

  void onFilterSelected(ComicDatabase.Comic filter);

  void onRefresh();

  void onClearHistory();

  void applyFilters(boolean modeComics, boolean modeHidden, boolean filterFavorites);
}
