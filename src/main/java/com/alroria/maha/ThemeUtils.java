package com.alroria.maha;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;

import com.actionbarsherlock.app.ActionBar;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuInflater;
import com.actionbarsherlock.view.MenuItem;

/**
 * Action bar and options menu helpers shared by the screens: the display options, the title
 * (the app's title on the lists, the list activity's label on the episode screen), the menu items
 * every screen of a kind adds, and Up navigation.
 */
final class ThemeUtils {

    private ThemeUtils() {
    }

    /**
     * The theme of an activity: its own theme resource, or the application's when it has none.
     * Returns 0 when the activity is not in the manifest.
     */
    static int getThemeId(Activity activity) {
        try {
            ActivityInfo info = activity.getPackageManager().getActivityInfo(activity.getComponentName(), 0);
            return info.getThemeResource();
        } catch (PackageManager.NameNotFoundException e) {
            return 0;
        }
    }

    /**
     * The app's title (the application label). Every theme of the app shows the same title.
     */
    static String getThemeTitle(Context context, int themeId) {
        return context.getApplicationInfo().loadLabel(context.getPackageManager()).toString();
    }

    /**
     * The title of the activity at this index of activity_000_classes (names without the
     * package): its label, which falls back to the app's label. An index outside the array
     * gives the app's title.
     */
    static String getActivityTitle(Context context, int activityIndex) {
        String[] activities = context.getResources().getStringArray(R.array.activity_000_classes);
        if (activityIndex >= 0 && activityIndex < activities.length) {
            PackageManager pm = context.getPackageManager();
            String className = context.getPackageName() + "." + activities[activityIndex];
            try {
                ActivityInfo info = pm.getActivityInfo(new ComponentName(context.getPackageName(), className), 0);
                return info.loadLabel(pm).toString();
            } catch (PackageManager.NameNotFoundException e) {
                // Not a declared activity: the app's title stands in.
            }
        }
        return getThemeTitle(context, 0);
    }

    /**
     * Sets the display options of a style (see ActionBarStyler.getStyle), adding Up on the home
     * icon when homeAsUp is set; the home icon is clickable only then.
     */
    static void styleActionBar(ActionBar bar, boolean homeAsUp, int style) {
        bar.setDisplayOptions(homeAsUp ? (style | ActionBar.DISPLAY_HOME_AS_UP) : style);
        bar.setHomeButtonEnabled(homeAsUp);
    }

    /**
     * Shows the theme's title, the app's title, in the action bar.
     */
    static void applyTheme(Activity activity, ActionBar bar, int themeId) {
        bar.setTitle(getThemeTitle(activity, themeId));
    }

    /**
     * Shows the theme's title again when the screen comes to the front (onStart).
     */
    static void updateActionBar(ActionBar bar, int themeId) {
        if (bar != null) {
            bar.setTitle(getThemeTitle(bar.getThemedContext(), themeId));
        }
    }

    /**
     * Sets whether the title shows and whether the home icon shows Up.
     */
    static void setDisplayOptions(ActionBar bar, boolean showTitle, boolean homeAsUp) {
        bar.setDisplayShowTitleEnabled(showTitle);
        bar.setDisplayHomeAsUpEnabled(homeAsUp);
    }

    static void setActionBarTitle(ActionBar bar, String title) {
        bar.setTitle(title);
    }

    /**
     * Adds the theme's menu items after the screen's own: the preferences item for the screens
     * that have preferences (the podcast list and episode screens, which handle it themselves).
     */
    static void addMenuItems(MenuInflater inflater, Menu menu, boolean withPreferences) {
        if (withPreferences) {
            inflater.inflate(R.menu.theme_options_menu, menu);
        }
    }

    /**
     * Handles what the theme added to the action bar: Up on the home icon goes back to the parent
     * screen (the list), reusing it when it is already in the task. Returns false for any other
     * item.
     */
    static boolean handleMenuItem(Activity activity, MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            Intent up = activity.getParentActivityIntent();
            if (up != null) {
                up.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
                activity.startActivity(up);
            }
            activity.finish();
            return true;
        }
        return false;
    }
}
