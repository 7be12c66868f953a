/*
 * Turns an action bar style name into ActionBar display flags: only the exact string "list" adds
 * the home icon to the title, and any other name, null included, gives the title flag alone.
 */
package com.alroria.maha;

import android.content.Context;

import com.actionbarsherlock.app.ActionBar;

/**
 * Resolves a named action bar style into the display options ThemeUtils.styleActionBar sets.
 */
final class ActionBarStyler {

    /**
     * The "list" style, which every screen uses, shows the home icon and the title; any other
     * name shows the title alone.
     */
    int getStyle(Context context, String name) {
        if ("list".equals(name)) {
            return ActionBar.DISPLAY_SHOW_HOME | ActionBar.DISPLAY_SHOW_TITLE;
        }
        return ActionBar.DISPLAY_SHOW_TITLE;
    }
}
