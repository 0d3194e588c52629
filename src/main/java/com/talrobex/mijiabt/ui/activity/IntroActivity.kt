/*
 * Shows the first-run slideshow. On first launch it stores the device language as the app language
 * when the app offers that language. It builds a slide sequence that depends on the API level and
 * records the pager positions of the slides that request runtime permissions. Swiping is locked on
 * those positions, so the user has to pass through the permission request. On pause and resume it
 * writes a selected-index preference, and on resume it recreates the activity if the default
 * locale changed in between.
 */
package com.talrobex.mijiabt.ui.activity

import android.Manifest
import android.content.Context
import android.graphics.Color
import android.os.Build
import android.os.Bundle
import androidx.fragment.app.Fragment
import com.github.paolorotolo.appintro.AppIntro
import com.github.paolorotolo.appintro.AppIntroFragment
import com.github.paolorotolo.appintro.model.SliderPage
import com.talrobex.mijiabt.App
import com.talrobex.mijiabt.R
import app.devices.IntroSlideFragment
import app.devices.PermissionIntroFragment
import com.zeugmasolutions.localehelper.LocaleHelper as LocaleManager
import app.util2.Preferences
import app.bluetooth.ui.ThemeActivity
import app.util.Helper
import java.util.Locale

class IntroActivity : AppIntro() {

    /**
     * Zero-based pager positions of slides tied to a permission request. Each value is read inside
     * the fragment's apply, before addSlide runs, so fragments.size is the count of slides already
     * added. For example, after the welcome slide the location slide records 1.
     */
    val permissionSlideIndexes = ArrayList<Int>()

    /**
     * Holds the default locale captured in onPause so onResume can detect a language change.
     */
    val pausedLocale = Helper(12)

    /**
     * The base context is wrapped by LocaleManager before anything else uses it, so resources
     * resolve in the app's chosen locale.
     */
    public override fun attachBaseContext(newBase: Context) {
        super.attachBaseContext(LocaleManager.onAttach(newBase))
    }

    public override fun onCreate(savedInstanceState: Bundle?) {
        ThemeActivity.applyTheme(this)
        super.onCreate(savedInstanceState)

        // Set to -1 while the slideshow is in the foreground and to 0 in onPause, and set again to
        // -1 in onResume.
        Preferences.setLastSelectedIndex(-1)

        // No language stored yet and the device language is one the app offers
        if (
            Preferences.getString(App.app.getString(R.string.key_pref_language), null) == null &&
            listOf(*resources.getStringArray(R.array.pref_lang_values)).contains(Locale.getDefault().language)
        ) {
            // try to set a language similar to current device locale from localization translations available in this application
            val lang = Locale.getDefault().language
            Preferences.getDefaultPreferences()
                .edit()
                .putString(App.app.getString(R.string.key_pref_language), lang)
                .apply()
        }

        // Runs after the language preference is settled, so the direction follows the stored
        // language.
        Helper.applyLayoutDirection(this)

        addSlide(AppIntroFragment.newInstance(SliderPage().apply {
            title = getString(R.string.appintro_welcome_title)
            description = getString(R.string.appintro_welcome_desc)
            imageDrawable = R.drawable.intro
            bgColor = Color.TRANSPARENT
        }))

        // Below Marshmallow there are no runtime permission prompts, so only the welcome slide and
        // a how-it-works slide are shown.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            addSlide(AppIntroFragment.newInstance(SliderPage().apply {
                title = getString(R.string.appintro_permission_title)
                description = getString(R.string.appintro_permission_desc)
                imageDrawable = R.drawable.ic_location_on_white
                bgColor = Color.TRANSPARENT
            }).apply { permissionSlideIndexes.add(fragments.size) })
            // On Android 10 and later, background location is requested together with fine
            // location on the same slide.
            askForPermissions(
                if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q)
                    arrayOf(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_BACKGROUND_LOCATION)
                else
                    arrayOf(Manifest.permission.ACCESS_FINE_LOCATION),
                permissionSlideIndexes[permissionSlideIndexes.size - 1]
            )

            addSlide(IntroSlideFragment.newInstance(SliderPage().apply {
                title = getString(R.string.appintro_battery_optimazition_title)
                description = getString(R.string.appintro_battery_optimazition_desc)
                imageDrawable = R.drawable.ic_battery_alert_white_200
                bgColor = Color.TRANSPARENT
            }))

            // API 33 is Android 13, where posting notifications needs a runtime permission. With
            // the three slides before it, this slide records position 3.
            if (Build.VERSION.SDK_INT >= 33) {
                addSlide(IntroSlideFragment.newInstance(SliderPage().apply {
                    title = getString(R.string.title_pref_post_notification)
                    description = getString(R.string.desc_pref_post_notification)
                    imageDrawable = R.drawable.ic_alert_white_200
                    bgColor = Color.TRANSPARENT
                }).apply { permissionSlideIndexes.add(fragments.size) })
                askForPermissions(
                    arrayOf(Manifest.permission.POST_NOTIFICATIONS),
                    permissionSlideIndexes[permissionSlideIndexes.size - 1]
                )
            }

            // API 31 is Android 12.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                // This fragment is built directly rather than through newInstance, so the page
                // fields are copied into its arguments under these keys. The texts are the
                // activity's: the fragment, not yet attached, has no resources.
                addSlide(PermissionIntroFragment().apply { arguments = SliderPage().apply {
                    title = this@IntroActivity.getString(R.string.appintro_schedule_title)
                    description = this@IntroActivity.getString(R.string.appintro_schedule_desc)
                    imageDrawable = R.drawable.ic_timer_white_200
                    bgColor = Color.TRANSPARENT
                }.let { page ->
                    Bundle().apply {
                        putString("title", page.titleString)
                        putString("title_typeface", page.titleTypeface)
                        putString("desc", page.descriptionString)
                        putString("desc_typeface", page.descTypeface)
                        putInt("drawable", page.imageDrawable)
                        putInt("bg_color", page.bgColor)
                        putInt("title_color", page.titleColor)
                        putInt("desc_color", page.descColor)
                    }
                } })
            }

            addSlide(AppIntroFragment.newInstance(SliderPage().apply {
                title = getString(R.string.appintro_finished_title)
                description =
                    getString(R.string.appintro_finished_desc)
                imageDrawable = R.drawable.ic_check_circle_white
                bgColor = Color.TRANSPARENT
            }))

        }
        else addSlide(AppIntroFragment.newInstance(SliderPage().apply {
            title = getString(R.string.appintro_how_it_works_title)
            description = getString(R.string.appintro_how_it_works_desc)
            imageDrawable = R.drawable.ic_check_circle_white
            bgColor = Color.TRANSPARENT
        }))

        // Override bar/separator color.
        setSeparatorColor(Color.WHITE)

        // With the skip button hidden and the progress button on, the slideshow can only end
        // through the done button on the last slide.
        setColorTransitionsEnabled(true)
        showSkipButton(false)
        setProgressButtonEnabled(true)
        showStatusBar(false)
    }

    public override fun onSkipPressed(currentFragment: Fragment?) {
        super.onSkipPressed(currentFragment)
    }

    public override fun onDonePressed(currentFragment: Fragment?) {
        super.onDonePressed(currentFragment)
        // Closes the activity after the done handling, which returns the user to whatever started
        // the intro.
        finish()
    }

    public override fun onSlideChanged(oldFragment: Fragment?, newFragment: Fragment?) {
        super.onSlideChanged(oldFragment, newFragment)
    }

    override fun onPageSelected(position: Int) {
        super.onPageSelected(position)

        // Re-evaluated on every page change, so swiping is locked on a permission slide and
        // unlocked again on any other slide.
        setSwipeLock(Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && permissionSlideIndexes.contains(position))
    }

    public override fun onPause() {
        // Captured before super.onPause so that any language change made while the activity is in
        // the background is detected on return.
        pausedLocale.value = Locale.getDefault()
        super.onPause()
        Preferences.setLastSelectedIndex(0)
    }

    public override fun onResume() {
        super.onResume()

        Preferences.setLastSelectedIndex(-1)
        // Recreating reruns attachBaseContext and onCreate, so every slide text is reloaded in the
        // new language.
        if (pausedLocale.value != Locale.getDefault()) recreate()
    }

}
