/*
 * Base activity that applies the saved theme and language before content is created, and recreates
 * itself when either changes. onCreate sets the theme, seeds the language preference from the
 * device locale, sets the layout direction and registers for preference changes; onDestroy undoes
 * the registration. onPause saves the default locale in localeHolder, and onResume recreates the
 * activity if the default has changed since. A language change sets a "chgLang" flag that the next
 * onCreate turns into a one-time translation notice.
 */
package app.bluetooth.ui

import android.content.Context
import android.content.SharedPreferences
import android.content.SharedPreferences.OnSharedPreferenceChangeListener
import android.os.Bundle
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.edit
import com.zeugmasolutions.localehelper.LocaleHelper as LocaleManager
import app.util.Helper
import app.util2.Preferences
import com.talrobex.mijiabt.App
import com.talrobex.mijiabt.R
import java.util.Locale

abstract class ThemeActivity : AppCompatActivity(),
    OnSharedPreferenceChangeListener {

    val simpleName: String = this.javaClass.simpleName

    // holds the locale that was active when the activity was last paused
    val localeHolder = Helper(12)

    /**
     * Final so every subclass gets its base context from LocaleManager.onAttach.
     */
    final override fun attachBaseContext(newBase: Context) {
        super.attachBaseContext(LocaleManager.onAttach(newBase))
    }

    /**
     * The theme is set before super.onCreate because a theme applied after the window is created
     * does not affect it.
     */
    public override fun onCreate(savedInstanceState: Bundle?) {
        // set theme according to selection
        applyTheme(this)

        super.onCreate(savedInstanceState)

        // setup language preference if wasn't already set
        if (Preferences.getString(App.instance.getString(R.string.key_pref_language), null) == null) {
            // The device language is stored only if it appears in pref_lang_values. Otherwise the
            // preference stays unset and this check runs again on each creation. The listener is
            // registered later, so this write doesn't reach this instance's
            // onSharedPreferenceChanged.
            val resArray = resources.getStringArray(R.array.pref_lang_values)
            val list = mutableListOf(*resArray)

            // replace system language if available for preference
            val defLang = Locale.getDefault().language
            if (list.contains(defLang))
                Preferences.getDefaultPreferences().edit { putString(App.instance.getString(R.string.key_pref_language), defLang) }
        }

        // use correct layout direction for current language
        Helper.applyLayoutDirection(this)

        // register a shared preference change listener
        Preferences.getDefaultPreferences().registerOnSharedPreferenceChangeListener(this)

        // show translate message if language changed
        if (Preferences.getBoolean("chgLang", false))
            AlertDialog.Builder(this).apply {
                setMessage(R.string.message_translate)
                show()
            }.also {
                // This runs after show() and clears the flag, so the notice appears once per
                // language change.
                Preferences.getDefaultPreferences().edit { putBoolean("chgLang", false) }
            }
    }

    override fun onDestroy() {
        // Pairs with the registration in onCreate, so a destroyed activity no longer calls
        // recreate on preference changes.
        Preferences.getDefaultPreferences().unregisterOnSharedPreferenceChangeListener(this)
        super.onDestroy()
    }

    public override fun onPause() {
        // Example: the activity is paused under English and the language is switched to German on
        // another screen; onResume then sees a different default and recreates.
        localeHolder.value = Locale.getDefault()
        super.onPause()
    }

    public override fun onResume() {
        super.onResume()
        val locale = localeHolder.value as Locale?
        if (locale != Locale.getDefault()) {
            recreate()
        }
    }

    /**
     * A null key, or any key other than theme and language, falls to the empty branch.
     */
    final override fun onSharedPreferenceChanged(prefs: SharedPreferences, key: String?) = when (key) {
        getString(R.string.key_pref_theme) -> {
            // recreate app for theme changes
            recreate()
        }
        getString(R.string.key_pref_language) -> {
            // update language change
            val newLanguage = prefs.getString(key, "en")!!
            // report language change if not english
            if ("en" != newLanguage) {
                App.setCrashReportKeys(newLanguage)
                Preferences.getDefaultPreferences().edit { putBoolean("chgLang", true) }
            }
            // create locale to apply changes
            val config = Locale(newLanguage)
            // The new locale's language and country go into the private preference file named
            // after LocaleManager's class.
            val preferences = getSharedPreferences(LocaleManager::class.java.name, MODE_PRIVATE)
            // save changed language
            preferences.edit {
                putString("Locale.Helper.Selected.Language", config.language)
                putString("Locale.Helper.Selected.Country", config.country)
            }

            // set new language
            Locale.setDefault(config)
            LocaleManager.setLocale(this, config)
            // Keeps the holder equal to the new default, so the pause/resume comparison does not
            // count this change a second time.
            localeHolder.value = config

            // recreate app for language changes
            recreate()
        }
        else -> {
        }
    }

    companion object {
        @JvmStatic
        fun applyTheme(activity: AppCompatActivity) {
            // A missing preference means "light"; any other unrecognised value leaves the
            // activity's existing theme in place.
            val theme = Preferences.getString(App.instance.getString(R.string.key_pref_theme), "light")
            when (theme) {
                "light" -> activity.setTheme(R.style.Light)
                "dark" -> activity.setTheme(R.style.Dark)
                "black" -> activity.setTheme(R.style.Dark_Black)
            }
        }
    }
}
