/*
 * Shows the app's settings screen from an XML preference resource and keeps each list preference's
 * summary showing its selected entry. The summary of the play-mode list is set on resume, and
 * afterwards a change listener on the default shared preferences updates it. That listener is
 * registered in onResume and removed in onPause. A static helper lets other code read the default
 * play mode without opening this screen.
 */
package com.alroria.maha;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceManager;

import com.actionbarsherlock.app.ActionBar;
import com.actionbarsherlock.app.SherlockPreferenceActivity;

/**
 * Manage preferences for the 14110 Podcast application.
 *
 */
public class PodcastPreferences extends SherlockPreferenceActivity implements
    SharedPreferences.OnSharedPreferenceChangeListener {

  /**
   * Bound in onCreate after the XML is inflated and read in onResume to set its summary.
   */
  private ListPreference playModePreference;

  /**
   * Get the default play mode.
   * 
   * @param context The context used to read the default preferences.
   * @return The stored default play mode, or streaming if none can be read.
   */
  public static PlayerType getDefaultPlayMode(Context context) {
    // Used when no preferences object is available, and as the fallback string when the key is
    // missing.
    PlayerType playMode = PlayerType.STREAM;
    SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
    if (prefs != null) {
      String mode = prefs.getString("DEFAULT_PLAY_MODE", playMode.name());
      // The stored value must match a PlayerType constant name exactly for valueOf to accept it.
      playMode = PlayerType.valueOf(mode);
    }
    return playMode;
  }

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    
    this.addPreferencesFromResource(R.xml.podcast_prefs);
    
    ActionBar actionBar = this.getSupportActionBar();
    if (actionBar != null) {
      ThemeUtils.setDisplayOptions(actionBar, true, false);
      ThemeUtils.setActionBarTitle(actionBar, this.getString(R.string.app_name));
      actionBar.setHomeButtonEnabled(false);
   
    }
    
    // Must follow addPreferencesFromResource, since the key exists only once the XML has been
    // inflated.
    this.playModePreference = (ListPreference) this.getPreferenceScreen().findPreference("DEFAULT_PLAY_MODE");
  }

  @Override
  protected void onResume() {
    super.onResume();
    
    playModePreference.setSummary(playModePreference.getEntry().toString());
    final SharedPreferences prefs =
        PreferenceManager.getDefaultSharedPreferences(this);
    if (prefs != null) {
      // Paired with the unregister in onPause so changes are only handled while the screen is
      // visible.
      prefs.registerOnSharedPreferenceChangeListener(this);
    }
  }
  
  @Override
  protected void onPause() {
    super.onPause();
    final SharedPreferences prefs =
        PreferenceManager.getDefaultSharedPreferences(this);
    if (prefs != null) {
      prefs.unregisterOnSharedPreferenceChangeListener(this);
    }
  }

  @Override
  public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
    Preference pref = this.findPreference(key);
    // Other preference types keep their summaries; only list preferences show the label of their
    // selected entry.
    if (pref instanceof ListPreference) {
      pref.setSummary(((ListPreference) pref).getEntry());
    }
  }

  @Override
  protected void onStart() {
    super.onStart();
  }

  @Override
  protected void onStop() {
    super.onStop();
    LifecycleHooks.onStop(this);
  }

}
