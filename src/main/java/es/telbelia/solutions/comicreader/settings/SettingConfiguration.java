/*
 * Reads and writes the user settings in the default SharedPreferences, each under a fixed key with
 * a default used when it is unset. The plain getters only read. The tip and rate-app getters also
 * write: they turn a flag off the first time they report it, so each prompt shows once, and
 * resetTips switches the tips back on. Writes use commit, which stores the change before
 * returning.
 */
package es.telbelia.solutions.comicreader.settings;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.preference.PreferenceManager;
import android.util.Log;

import es.telbelia.solutions.comicreader.bo.GuidedViewStyles;

import java.util.Date;

public class SettingConfiguration {
	
    /**
     * One week in milliseconds: 7 × 24 × 60 × 60 × 1000 = 604,800,000.
     */
    private static final long MIN_TIME_FOR_ASKING_RATE = 7L * 24 * 60 * 60 * 1000; // 1 week
    
	private static final String EPUB_SUPPORT_NAME = "epub_support_option";
	private static final String GOOGLE_ANALYTICS_NAME = "google_analytics_option";
	private static final String READING_MODES_NAME = "reading_modes_option";
	private static final String GUIDED_VIEW_STYLES_NAME = "guided_view_styles_option";
	private static final String SELECT_PANEL_TIP_NAME = "select_panel_tip";
	private static final String GUIDED_VIEW_STYLES_TIP_NAME = "guided_view_styles_tip";
    private static final String ASK_RATE_APP_NAME = "ask_rate_app";
    
	private static final boolean EPUB_SUPPORT_DEFAULT = false;
	private static final boolean GOOGLE_ANALYTICS_DEFAULT = true;
	private static final String READING_MODES_DEFAULT = ReadingMode.NORMAL.getId();
	private static final String GUIDED_VIEW_STYLES_DEFAULT = GuidedViewStyles.CLASSIC.getId();
	
	private final Context context;
	private final SharedPreferences preferenceManager;
	
	public SettingConfiguration(final Context context) {
		super();
		this.context = context;
		preferenceManager = PreferenceManager.getDefaultSharedPreferences(context);
	}
	
	public boolean getEPubSupportEnabled() {
		return preferenceManager.getBoolean(EPUB_SUPPORT_NAME, EPUB_SUPPORT_DEFAULT);
	}
	
	public boolean getGoogleAnalyticsEnabled() {
		return preferenceManager.getBoolean(GOOGLE_ANALYTICS_NAME, GOOGLE_ANALYTICS_DEFAULT);
	}
	
	/**
	 * True only when the stored reading-mode id equals MANGA's id; any other value, or the
	 * default, reads as normal mode.
	 */
	public boolean getMangaMode() {
	    final String readingMode = preferenceManager.getString(READING_MODES_NAME, READING_MODES_DEFAULT);
	    return ReadingMode.MANGA.getId().equals(readingMode);
	}

    public GuidedViewStyles getGuidedViewStyle() {
        final String guidedViewStylesId = preferenceManager.getString(GUIDED_VIEW_STYLES_NAME, GUIDED_VIEW_STYLES_DEFAULT);
        return GuidedViewStyles.getGuidedViewStylesById(guidedViewStylesId);
    }
	
	/**
	 * Returns true just once. The first call finds the default true and stores false, so later
	 * calls return false until resetTips runs.
	 */
	public boolean getSelectPanelTipAvailable() {
	    final boolean selectPanelTip = preferenceManager.getBoolean(SELECT_PANEL_TIP_NAME, true);
        if (selectPanelTip) {
            final SharedPreferences.Editor editor = preferenceManager.edit();
            editor.putBoolean(SELECT_PANEL_TIP_NAME, false);
            editor.commit();
        }
        
        return selectPanelTip;
	}
	
    /**
     * Same one-shot pattern as the select-panel tip, with its own key.
     */
    public boolean getGuidedViewStylesTipAvailable() {
        final boolean guidedViewStylesTip = preferenceManager.getBoolean(GUIDED_VIEW_STYLES_TIP_NAME, true);
        if (guidedViewStylesTip) {
            final SharedPreferences.Editor editor = preferenceManager.edit();
            editor.putBoolean(GUIDED_VIEW_STYLES_TIP_NAME, false);
            editor.commit();
        }
        
        return guidedViewStylesTip;
    }
    
    public void resetTips () {
        final SharedPreferences.Editor editor = preferenceManager.edit();
        editor.putBoolean(SELECT_PANEL_TIP_NAME, true);
        editor.putBoolean(GUIDED_VIEW_STYLES_TIP_NAME, true);
        editor.commit();
    }
    
    /**
     * While the flag is set, returns true only once a week has passed since install, and clears
     * the flag so it never asks again. Earlier calls return false but leave the flag set, so a
     * later call can still ask.
     */
    public boolean getRateAppQuestionAvailable() {
        boolean rateAppQuestionAvailable = preferenceManager.getBoolean(ASK_RATE_APP_NAME, true);
        if (rateAppQuestionAvailable) {
            // If the install time cannot be read it stays 0, so the week is counted from the epoch
            // and the check passes.
            long firstInstallTime = 0L;
            try {
                firstInstallTime = context.getPackageManager().getPackageInfo(context.getPackageName(), 0).firstInstallTime;
            } catch (PackageManager.NameNotFoundException e) {
                Log.e(SettingConfiguration.class.getName(), "Could not found first install time", e);
            }
            
            // Ask only once the min rate time has passed since the first install
            Date now = new Date(); 
            if (now.getTime() > firstInstallTime + MIN_TIME_FOR_ASKING_RATE) {
                final SharedPreferences.Editor editor = preferenceManager.edit();
                editor.putBoolean(ASK_RATE_APP_NAME, false);
                editor.commit();
            } else {
                rateAppQuestionAvailable = false;
            }
        }
        
        return rateAppQuestionAvailable;
    }
}
