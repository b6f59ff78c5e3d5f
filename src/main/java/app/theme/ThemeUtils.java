/*
 * Wraps a context in the material theme overlay named by a view's attributes or default style.
 * createThemedContext reads the overlay id first. When that id is set and differs from the
 * context's own theme id, it builds an androidx ContextThemeWrapper over the overlay and forces
 * the theme from the view's attributes on top. Otherwise the context is returned unchanged.
 */
package app.theme;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;

import androidx.appcompat.view.ContextThemeWrapper;

public abstract class ThemeUtils {

    /**
     * Order fixes the indexes read in readThemeId: 0 is android:theme, and 1 is the
     * appcompat theme fallback.
     */
    private static final int[] themeAttrs = {
            android.R.attr.theme,
            androidx.appcompat.R.attr.theme
    };

    private static final int[] textAppearanceAttrs = {
            com.google.android.material.R.attr.materialThemeOverlay
    };

    private static int readThemeId(Context context, AttributeSet attrs) {
        TypedArray ta = context.obtainStyledAttributes(attrs, themeAttrs);
        int theme = ta.getResourceId(0, 0);
        int baseTheme = ta.getResourceId(1, 0);
        ta.recycle();
        return theme != 0 ? theme : baseTheme;
    }

    private static int readTextAppearanceId(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        TypedArray ta = context.obtainStyledAttributes(attrs, textAppearanceAttrs, defStyleAttr, defStyleRes);
        int textAppearanceId = ta.getResourceId(0, 0);
        ta.recycle();
        return textAppearanceId;
    }

    public static Context createThemedContext(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        int textAppearanceId = readTextAppearanceId(context, attrs, defStyleAttr, defStyleRes);
        // Only an androidx ContextThemeWrapper reports its theme id. Any other context yields 0,
        // which never equals a nonzero overlay id.
        int resolvedThemeId = context instanceof ContextThemeWrapper
                ? ((ContextThemeWrapper) context).getThemeResId()
                : 0;
        boolean alreadyApplied = resolvedThemeId == textAppearanceId;
        if (textAppearanceId != 0 && !alreadyApplied) {
            ContextThemeWrapper themedContext = new ContextThemeWrapper(context, textAppearanceId);
            // The theme is read from attrs alone, without the default style used for the overlay.
            int themeId = readThemeId(context, attrs);
            if (themeId != 0) {
                // Forcing the style lets the view's own theme values override those of the
                // overlay.
                themedContext.getTheme().applyStyle(themeId, true);
            }
            return themedContext;
        }
        return context;
    }
}
