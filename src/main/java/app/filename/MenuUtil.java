package app.filename;

import android.view.Menu;

import androidx.appcompat.view.menu.MenuBuilder;

/**
 * Menu set-up shared by the toolbar, the options menus and the popup menus.
 */
public class MenuUtil {
	/**
	 * Shows the icons of items in the overflow and in popups, which AppCompat hides by default.
	 * The setting stays on the menu, so it may be applied before the items are added.
	 */
	public static void applyMenuStyle(Menu menu) {
		if (menu instanceof MenuBuilder) {
			((MenuBuilder) menu).setOptionalIconsVisible(true);
		}
	}
}
