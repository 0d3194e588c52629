/*
 * Hosts the app's main screen: a navigation drawer whose items either replace the fragment in
 * flMain or open other screens, dialogs and custom tabs. onCreate installs the splash screen,
 * starts the piracy check, sends first runs to the intro, shows the changelog, resolves dynamic
 * links, starts a flexible in-app update flow with a one-day cancel interval and schedules the
 * version worker, in that order. Intents pass through onNewIntent, which turns "click_action",
 * "notif" and "chart" input into purchases, dialogs or the chart screen. The companion's isResumed
 * flag is set in onResume and cleared in onPause, and getRegionTier picks the My apps list and
 * drives its "new" badge.
 */
package com.talrobex.mijiabt.ui.activity

import android.Manifest
import android.app.Activity
import android.app.AlarmManager
import android.appwidget.AppWidgetManager
import android.content.ComponentName
import android.content.Intent
import android.content.SharedPreferences
import android.content.pm.PackageManager
import android.content.res.Resources
import android.graphics.Color
import android.graphics.Typeface
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.provider.Settings
import android.text.TextUtils
import android.view.Gravity
import android.view.LayoutInflater
import android.view.MenuItem
import android.view.View
import android.widget.Button
import android.widget.TextView
import android.widget.Toast

import androidx.appcompat.app.ActionBarDrawerToggle
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.widget.Toolbar
import androidx.browser.customtabs.CustomTabsIntent
import androidx.core.content.ContextCompat
import androidx.core.os.LocaleListCompat
import androidx.core.splashscreen.SplashScreen.Companion.installSplashScreen
import androidx.core.text.HtmlCompat
import androidx.core.view.GravityCompat
import androidx.drawerlayout.widget.DrawerLayout
import androidx.fragment.app.DialogFragment
import androidx.lifecycle.Observer
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.github.javiersantos.piracychecker.PiracyChecker
import com.google.android.gms.tasks.OnFailureListener
import com.google.android.material.bottomsheet.BottomSheetBehavior
import com.google.android.material.navigation.NavigationView
import com.google.android.play.core.appupdate.AppUpdateManagerFactory
import com.google.firebase.crashlytics.FirebaseCrashlytics
import com.google.firebase.dynamiclinks.FirebaseDynamicLinks
import com.motorro.appupdatewrapper.AppUpdateLifecycleStateMachine
import com.motorro.appupdatewrapper.AppUpdateView
import com.motorro.appupdatewrapper.TimeCancelledStorage
import com.motorro.appupdatewrapper.UpdateFlowBreaker
import com.talrobex.houseads.AdAdapter as HouseAdsAdapter
import com.talrobex.houseads.AdUtils as HouseAdsLoader
import com.talrobex.mijiabt.App
import com.talrobex.mijiabt.R
import com.talrobex.mijiabt.data.db.AppDatabaseRoom
import com.talrobex.mijiabt.data.model.BleDevice
import com.talrobex.mijiabt.receiver.MyAppWidgetProvider
import com.talrobex.mijiabt.service.MyService
import com.talrobex.mijiabt.service.VersionWorker

import java.util.concurrent.Executors
import java.util.concurrent.TimeUnit

import app.bluetooth.ui.AdActivity
import app.bluetooth.ui.MainStartupTask as ActivityTask
import app.bluetooth.ui.ClickHandler
import app.bluetooth.ui.DynamicLinkHandler
import app.bluetooth.ui.MenuActionListener
import app.bluetooth.ui.ComponentToggleObserver
import app.bluetooth.ui.RemoteConfigListener
import app.util2.RemoteConfigManager
import app.util2.Preferences
import app.ble.AppLog
import app.devices.DevicesFragment
import app.play.PlayAction
import app.ui.ViewPostTask
import app.changelog.ChangelogDialogFragment
import app.changelog.DialogActionListener
import app.changelog.DialogButtonListener
import app.changelog.core.ChangelogBuilder
import app.changelog.core.ChangelogUtils

class MainActivity : AdActivity(), NavigationView.OnNavigationItemSelectedListener, AppUpdateView {

    /**
     * Set by the first back press outside the drawer and cleared 2000 ms later; a second press
     * inside that window lets the activity finish.
     */
    @JvmField
    var backPressedOnce = false
    lateinit var toolbar: Toolbar
    /**
     * Read by the splash screen's keep-on-screen condition, but it is already false before that
     * condition is registered, so the splash is not held on this flag.
     */
    var createPending = true
    lateinit var navigationView: NavigationView
    lateinit var bottomSheetView: View
    /**
     * Holds the MyService passed to onServiceConnected and goes back to null in
     * onServiceDisconnected, so users of it must check for null.
     */
    @JvmField
    var service: MyService? = null
    /**
     * Kept so the "press again" toast can be cancelled when the second back press finishes the
     * activity.
     */
    var toast: Toast? = null
    /**
     * Assigned at the end of onCreate's update setup; onActivityResult and onAppUpdateRequested
     * read it, so both rely on onCreate having reached that point.
     */
    lateinit var updateStateMachine: AppUpdateLifecycleStateMachine
    lateinit var piracyChecker: PiracyChecker

    /**
     * Every result is offered to the update state machine, which decides from the request code
     * whether it belongs to the update flow; the returned flag is only logged.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        AppLog.debug(tag, "onActivityResult: requestCode=$requestCode, resultCode=$resultCode")
        val machine = updateStateMachine
        val handled = machine.checkActivityResult(requestCode, resultCode)
        AppLog.debug(tag, "Activity result handled: $handled")
    }

    /**
     * Back first closes an open drawer; otherwise two presses within two seconds are needed to
     * leave, e.g. a press at 0 s shows the toast, one at 1.5 s exits, but one at 2.5 s only shows
     * the toast again.
     */
    override fun onBackPressed() {
        val drawer = findViewById<DrawerLayout>(R.id.drawer_layout)
        if (drawer.isDrawerOpen(GravityCompat.START)) {
            drawer.closeDrawers()
        } else {
            if (backPressedOnce) {
                toast?.cancel()
                super.onBackPressed()
            } else {
                backPressedOnce = true
                toast = Toast.makeText(this, R.string.double_press, Toast.LENGTH_SHORT)
                toast?.show()
                // The delayed reset is what bounds the two-second window; the Handler is bound to
                // the looper of the calling main thread.
                Handler().postDelayed({ backPressedOnce = false }, 2000L)
            }
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        // The splash screen has to be installed before super.onCreate so it can take over the
        // starting window.
        val splashScreen = installSplashScreen()

        super.onCreate(savedInstanceState)
        createPending = false

        splashScreen.setKeepOnScreenCondition { createPending }

        // The checker is fully configured before start(); its callback is a DynamicLinkHandler
        // bound to this activity, and the default preferences with the key "una" are handed to the
        // uninstall-block option.
        val checker = PiracyChecker(this)
        checker.enableUnauthorizedAppsCheck()
        val preferences = Preferences.getDefaultPreferences()
        checker.blockIfUnauthorizedAppUninstalled(preferences, "una")
        checker.callback(DynamicLinkHandler(this))
        piracyChecker = checker
        checker.enableDebugCheck()
        checker.enableFoldersCheck()
        checker.enableAPKCheck()

        // Signature check
        checker.enableSigningCertificates(getString(R.string.cert))

        // Started only after every enable call so all checks are part of this run; onDestroy
        // releases it.
        piracyChecker.start()

        // An unset "lst" value, read as -1, sends the user to the intro; otherwise the exact-alarm
        // permission check runs instead.
        if (Preferences.getDefaultPreferences().getInt("lst", -1) == -1) {
            startActivity(Intent(this, IntroActivity::class.java))
        } else {
            requestExactAlarmPermission(this)
        }
        // Tags crash reports with a hash of the Android ID under the key "did".
        FirebaseCrashlytics.getInstance().setCustomKey("did", App.getAndroidIdHash())

        toolbar = findViewById<View>(R.id.toolbar) as Toolbar
        bottomSheetView = findViewById(R.id.flBottomSheetMainParent)
        setSupportActionBar(toolbar)
        val drawer = findViewById<DrawerLayout>(R.id.drawer_layout)

        // The toggle puts the drawer icon on the toolbar; it must be added as a drawer listener
        // and synced so the icon matches the drawer's current state.
        val toggle = ActionBarDrawerToggle(
            this,
            drawer, toolbar, R.string.drawer_open, R.string.drawer_close
        )

        drawer.addDrawerListener(toggle)
        toggle.syncState()

        navigationView = findViewById<View>(R.id.nav_view) as NavigationView
        navigationView.setNavigationItemSelectedListener(this)

        AppLog.debug(tag, "savedInstanceState: $savedInstanceState")
        // Only on a fresh start, so a restored fragment is not replaced and the expiry dialog is
        // not raised again on recreation.
        if (null == savedInstanceState) {
            selectNavItem(R.id.nav_devices)
            // Build expiry timestamp
            if (1711124620954L <= App.getCurrentTime()) {
                // The dialog cannot be cancelled, so the user must pick one of the two
                // MenuActionListener actions.
                val adb = AlertDialog.Builder(this)
                adb.setCancelable(false).setMessage(R.string.expired_please_refresh)
                    .setNegativeButton(R.string.exit, MenuActionListener(this, 2))
                    .setPositiveButton(android.R.string.ok, MenuActionListener(this, 3))
                adb.create().show()
            }
        }
        // The launch intent goes through the same handling as later intents, so extras on the
        // starting intent are acted on too.
        onNewIntent(intent)
        val sp: SharedPreferences = getSharedPreferences("com.michaelflisar.changelog", MODE_PRIVATE)
        // With changelog preferences present, a stored version different from 3050100 clears the
        // "logthisdev" preferences and unseen entries may be shown; without them the version is
        // only recorded and nothing is shown.
        if (sp.contains("changelogVersion")) {
            if (sp.getInt("changelogVersion", -1) != 3050100) {
                App.getApp().getSharedPreferences("logthisdev", MODE_PRIVATE).edit().clear()
                    .apply()
            }

            val builder = ChangelogBuilder()
            builder.showBullets = true
            builder.managed = true
            builder.renderer = ui.items.ChangelogAdapter()
            val versionCode: Int? = ChangelogUtils.unseenSince(this)
            // The dialog appears only when ChangelogUtils reports an unseen version above the
            // builder's current minimum; that version becomes the new minimum so older entries are
            // left out.
            if (versionCode != null && versionCode > builder.minVersionToShow) {
                builder.minVersionToShow = ChangelogUtils.unseenSince(this)!!
                // Any theme preference other than "light" selects the dark dialog style.
                val displayDark = "light" != Preferences.getString(
                    App.getApp().getString(R.string.key_pref_theme),
                    "light"
                )
                val args = Bundle()
                args.putParcelable("builder", builder)
                args.putLong("sec", 2147483647L)
                val fragment = ChangelogDialogFragment()
                val theme =
                    if (displayDark) R.style.ChangelogDialogDarkTheme else R.style.ChangelogDialogLightTheme
                fragment.setStyle(DialogFragment.STYLE_NORMAL, theme)
                fragment.arguments = args
                // ActivityTask with code 0 runs when the changelog dialog is dismissed.
                fragment.onDismissTask = ActivityTask(this, 0)
                fragment.show(supportFragmentManager, ChangelogDialogFragment::class.java.name)
            }
        } else {
            sp.edit().putInt("changelogVersion", 3050100).apply()
        }

        // One handler class receives both the success and failure results; passing the activity
        // ties both listeners to its lifecycle.
        FirebaseDynamicLinks.getInstance().getDynamicLink(intent).addOnSuccessListener(this, DynamicLinkHandler(this)).addOnFailureListener(
            this, DynamicLinkHandler(this)
        )
        // Setup in-app update
        val appUpdateManager = AppUpdateManagerFactory.create(applicationContext)
        // Cancel times are kept in the "uiState" preferences so that, with the one-day interval, a
        // declined update is not offered again until a day has passed.
        val uiStateStorage = App.getApp().getSharedPreferences("uiState", MODE_PRIVATE)
        val timeUnit = TimeUnit.DAYS
        val cancelledStorage = TimeCancelledStorage.of(uiStateStorage)
        val flowBreaker = UpdateFlowBreaker.withInterval(1, timeUnit, cancelledStorage)
        val machine = AppUpdateLifecycleStateMachine(
            lifecycle,
            appUpdateManager,
            this,
            flowBreaker
        )
        AppLog.debug(tag, "Starting FLEXIBLE update flow...")
        // The machine is tied to the activity lifecycle and reports back through the AppUpdateView
        // methods this class implements.
        machine.startFlexibleUpdate()
        updateStateMachine = machine

        VersionWorker.schedulePeriodicCheck(VersionWorker.CHECK_INTERVAL_MILLIS)

        // The title gains " Pro" while the billing view model reports an upgrade and drops it when
        // the value turns false; the observer ends with the activity's lifecycle.
        App.getApp().billingViewModel.proUpgraded.observe(this, Observer<Boolean> { upgraded ->
            toolbar.setTitle(getString(R.string.app_name) + if (upgraded) " Pro" else "")
        })

        // Runs last, after navigationView is set, because the badge lives in its menu.
        refreshMyAppsBadge()
    }


    override fun onDestroy() {
        super.onDestroy()
        // Releases the piracy checker started in onCreate.
        val checker = piracyChecker
        checker.destroy()
    }

    override fun onNewIntent(intent: Intent?) {
        super.onNewIntent(intent)
        // Only main-action intents with extras are read for "click_action" and "notif"; the
        // "chart" action is handled further down.
        if (null != intent && null != intent.extras && Intent.ACTION_MAIN == intent.action) {
            val clickAction: String? = intent.extras!!.getString("click_action")
            if (!TextUtils.isEmpty(clickAction)) {
                // For "buy_" actions the text after the four-character prefix is the product id,
                // e.g. "buy_pro" buys "pro"; without Google Play services the purchase screen
                // opens instead.
                if (clickAction!!.startsWith("buy_")) {
                    var ok = true
                    try {
                        // The lookup only detects whether the package exists;
                        // NameNotFoundException clears ok.
                        val pInfo = packageManager.getPackageInfo(
                            "com.google.android.gms",
                            0
                        )
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) pInfo.longVersionCode else pInfo.versionCode
                    } catch (e: PackageManager.NameNotFoundException) {
                        e.printStackTrace()
                        ok = false
                    }
                    if (ok) {
                        // The ?. call skips the purchase when billingProcessor is null.
                        billingProcessor?.purchase(this, clickAction.substring(4))
                    } else {
                        selectNavItem(R.id.nav_purchase)
                    }
                } else if ("open_store" == clickAction) {
                    selectNavItem(R.id.nav_purchase)
                } else if ("play" == clickAction) {
                    // "play" starts PlayAction only when Google Play services is installed;
                    // otherwise nothing happens.
                    var ok = true
                    try {
                        val pInfo = packageManager.getPackageInfo(
                            "com.google.android.gms",
                            0
                        )
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) pInfo.longVersionCode else pInfo.versionCode
                    } catch (e: PackageManager.NameNotFoundException) {
                        e.printStackTrace()
                        ok = false
                    }
                    if (ok) PlayAction.start(this)
                }
            }
            // The "notif" extra is rendered as legacy-mode HTML in a plain dialog.
            val notification: String? = intent.extras!!.getString("notif")
            if (!TextUtils.isEmpty(notification)) {
                val builder: AlertDialog.Builder = AlertDialog.Builder(this)
                builder.setTitle(R.string.notification)
                builder.setMessage(HtmlCompat.fromHtml(notification!!, HtmlCompat.FROM_HTML_MODE_LEGACY))
                builder.create().show()
            }
        }
        // A widget tap opens the chart of the widget's sensor.
        if ("chart" == intent?.action) {
            // The widget id looks up the stored device MAC; an id without a stored MAC opens
            // nothing.
            val mac = WidgetConfigureActivity.getDeviceMac(this, intent.getIntExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, AppWidgetManager.INVALID_APPWIDGET_ID))
            if (mac != null) {
                startActivity(Intent(this, ChartActivity::class.java).putExtra("mac", mac))
            }
        }
        AppLog.debug(tag, "onNewIntent: action=" + intent!!.action)
    }

    override fun onPause() {
        // Cleared before super.onPause so applyProFeatures stops changing the title once the
        // activity leaves the foreground.
        MainActivity.isResumed = false
        super.onPause()
        // Observes the device tracker with this activity as lifecycle owner;
        // ComponentToggleObserver receives the package manager and the widget provider's component
        // name.
        AppDatabaseRoom.getInstance(this@MainActivity).deviceDao().getTracker().observe(
            this@MainActivity, ComponentToggleObserver(
                applicationContext.packageManager, ComponentName(
                    applicationContext, MyAppWidgetProvider::class.java
                )
            )
        )
    }

    override fun onResume() {
        super.onResume()
        MainActivity.isResumed = true
        // The testing drawer item is visible only while the remote "betaJoin" flag is true,
        // rechecked on each resume.
        navigationView.getMenu().findItem(R.id.nav_testing)
            .setVisible(RemoteConfigManager.getBoolean("betaJoin"))
    }

    override fun onStart() {
        super.onStart()
        val remoteConfig = RemoteConfigManager.getRemoteConfig()
        // Fetches remote config with a 15-minute cache expiration; RemoteConfigListener handles
        // completion and failures are ignored.
        remoteConfig.fetch(TimeUnit.MINUTES.toSeconds(15L))
            .addOnCompleteListener(RemoteConfigListener(this))
            .addOnFailureListener(object : OnFailureListener {
                override fun onFailure(e: Exception) {
                }
            })
        // The runtime notification permission only exists from Android 13 on
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU && ContextCompat.checkSelfPermission(
                this,
                Manifest.permission.POST_NOTIFICATIONS
            ) != PackageManager.PERMISSION_GRANTED
        ) {
            // Shown on every start while the permission is still missing; OK goes to
            // DialogActionListener, cancel to DialogButtonListener.
            val builder: AlertDialog.Builder = AlertDialog.Builder(this)
            builder.setTitle(R.string.title_pref_post_notification)
            builder.setMessage(R.string.message_pref_post_notification)
            builder.setPositiveButton(android.R.string.ok, DialogActionListener(this, 1))
                .setNegativeButton(
                    android.R.string.cancel,
                    DialogButtonListener(1)
                )
            builder.create().show()
        }
    }

    override fun onStop() {
        super.onStop()
    }

    /**
     * This method displays the selected fragment in the navigation screen
     */
    fun selectNavItem(resId: Int) {
        // Checking the item first makes the drawer highlight it as a user tap would; the id must
        // exist in the menu, since findItem returns null otherwise.
        val item = navigationView.getMenu().findItem(resId)
        item.setChecked(true)
        handleNavigationItem(item)
    }

    override fun onBluetoothOff() {

    }

    /**
     * Shows the Play bottom sheet expanded; with required true the cancel button and top text are
     * hidden and the main content fades as the sheet is pulled up.
     */
    fun showPlayBottomSheet(required: Boolean) {
        bottomSheetView.visibility = View.VISIBLE
        val behavior = BottomSheetBehavior.from(bottomSheetView)
        val topView = bottomSheetView.findViewById<View>(R.id.rlTop)
        val cancelButton = findViewById<Button>(R.id.btnBottomPlayCancel)
        val okButton = findViewById<Button>(R.id.btnBottomPlayOk)
        val topText = bottomSheetView.findViewById<View>(R.id.bottomTopText)
        // Each branch posts its ViewPostTask so it runs after layout on measured views; codes 23
        // and 24 select the variant.
        if (required) {
            bottomSheetView.post(ViewPostTask(23, this, behavior))
        } else {
            topView.post(ViewPostTask(24, behavior, topView))
        }
        if (required) {
            cancelButton.visibility = View.GONE
            topText.visibility = View.GONE
        } else {
            cancelButton.setOnClickListener(ClickHandler(behavior, 0))
        }
        okButton.setOnClickListener(ClickHandler(this, 3))
        val callback = object : BottomSheetBehavior.BottomSheetCallback() {
            override fun onSlide(bottomSheet: View, slideOffset: Float) {
                // Scale falls from 1 when collapsed to 0 when fully expanded, e.g. offset 0.5
                // gives half-size text and half alpha.
                val scale = 1.0f - slideOffset
                topText.animate().scaleX(scale).scaleY(scale).setDuration(0L).start()
                if (required) {
                    // Fade out the main content while the sheet is pulled up
                    findViewById<View>(R.id.flMain).alpha = scale
                    // Past 0.95 the content is hidden outright, e.g. 0.96 gives INVISIBLE while
                    // 0.9 keeps it visible at alpha 0.1.
                    findViewById<View>(R.id.flMain).visibility =
                        if (slideOffset > 0.95) View.INVISIBLE else View.VISIBLE
                }
            }

            override fun onStateChanged(bottomSheet: View, newState: Int) {
            }
        }
        behavior.setBottomSheetCallback(callback)
        // Expanding comes last so the callback is already attached when the sheet moves.
        behavior.state = BottomSheetBehavior.STATE_EXPANDED
    }

    override fun onBluetoothUnavailable() {

    }

    /**
     * Every branch ends by closing the drawer; only the devices item replaces the fragment and
     * updates currentFragment, the others open screens or dialogs on top.
     */
    override fun handleNavigationItem(menuItem: MenuItem) {

        // Handle navigation view item clicks here.
        if (menuItem.itemId == R.id.nav_devices) {
            val fragment = DevicesFragment()
            val transaction = supportFragmentManager.beginTransaction()
            transaction.replace(R.id.flMain, fragment)
            transaction.commit()
            currentFragment = fragment
        } else if (menuItem.itemId == R.id.nav_settings) {
            val settingsIntent = Intent(this, SettingsActivity::class.java)
            settingsIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            startActivity(settingsIntent)
        } else if (menuItem.itemId == R.id.nav_about) {
            startActivity(Intent(this, AboutActivity::class.java))
        } else if (menuItem.itemId == R.id.nav_purchase) {
            startActivity(Intent(this, PurchaseActivity::class.java))
        } else if (menuItem.itemId == R.id.nav_translate) {
            startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(getString(R.string.url_github))))
        } else if (menuItem.itemId == R.id.nav_dontkill) {
            val builder = CustomTabsIntent.Builder()
            builder.addDefaultShareMenuItem()
            // The custom tab toolbar takes colorPrimary and shows the page title.
            builder.setToolbarColor(resources.getColor(R.color.colorPrimary))
            builder.setShowTitle(true)
            val cti = builder.build()
            cti.launchUrl(this, Uri.parse("https://dontkillmyapp.com?app=MijiaTemp"))
        } else if (menuItem.itemId == R.id.nav_testing) {
            val adb: AlertDialog.Builder = AlertDialog.Builder(this)
            adb.setTitle("Alpha Testing")
                .setMessage("If you are not afraid to give feedback, join the Alpha Test group and you can try awesome features before releasing them for everyone.\nIMPORTANT: Please use your email address you installed the app from Google Play")
                .setPositiveButton("Join", MenuActionListener(this, 0))
            adb.create().show()
        } else if (menuItem.itemId == R.id.nav_myapps) {
            // Tier 3 picks the extended raw list, any other tier the standard one.
            val appList =
                HouseAdsLoader.readAdsFromRaw(if (getRegionTier() == 3L) R.raw.myapps_ext else R.raw.myapps, this)
            val titleString = getString(R.string.my_apps)
            val myAppsView = LayoutInflater.from(this).inflate(R.layout.ads_list, null)
            val layoutManager = LinearLayoutManager(this)
            val recyclerView =
                myAppsView.findViewById<View>(R.id.rv) as RecyclerView
            recyclerView.layoutManager = layoutManager
            recyclerView.setAdapter(
                HouseAdsAdapter(
                    this, appList
                )
            )
            val builder: AlertDialog.Builder = AlertDialog.Builder(this)
            builder.setTitle(HtmlCompat.fromHtml(titleString, HtmlCompat.FROM_HTML_MODE_LEGACY))
                .setView(myAppsView)
                .setPositiveButton(android.R.string.ok, null)
            builder.create().show()
            // Storing the tier marks the list as seen, so refreshMyAppsBadge shows no badge until
            // the tier rises above this value.
            Preferences.getDefaultPreferences().edit()
                .putLong("myapps", getRegionTier())
                .apply()
            refreshMyAppsBadge()
        }
        val drawer = findViewById<DrawerLayout>(R.id.drawer_layout)
        drawer.closeDrawers()
    }

    fun refreshMyAppsBadge() {
        // The badge shows while the stored "myapps" tier (0 when unset) is below the current tier,
        // e.g. stored 2 and current 3 shows it, stored 3 and current 3 does not.
        if (Preferences.getDefaultPreferences().getLong(
                "myapps",
                0L
            ) < getRegionTier()
        ) {
            // The item's action view must be a TextView; the badge is bold red all-caps text.
            val view = navigationView.getMenu().findItem(R.id.nav_myapps).actionView as TextView?
            view!!.gravity = Gravity.CENTER_VERTICAL
            view.setTypeface(null, Typeface.BOLD)
            view.setTextColor(Color.RED)
            view.isAllCaps = true
            view.setText(R.string.title_new)
        }
    }


    override fun onBluetoothStateChanged() {

    }

    override fun onBluetoothError() {

    }

    override fun onBluetoothReady() {
        super.onBluetoothReady()
    }

    override fun onServiceDisconnected() {
        service = null
    }

    override fun onServiceConnected(service: MyService?) {
        super.onServiceConnected(service)
        // Stores the connected service, then saves 3050100 as the last selected index.
        this.service = service
        Preferences.setLastSelectedIndex(3050100)

    }

    override fun onAppUpdateRequested() {
        // The user's confirmation from the update UI lets the state machine continue the flexible
        // update.
        updateStateMachine.userConfirmedUpdate()
    }

    override fun onDeviceBatteryWarning(device: BleDevice?) {
        // The warning needs a live activity, background work enabled, battery optimization on and
        // "opt" unset; showing it sets "opt", so it appears once.
        if (!isFinishing() && !isDestroyed() && Preferences.isWorkingInBackground() && App.isBatteryOptimizationEnabled(
                applicationContext
            )
            && !Preferences.getBoolean(
                "opt",
                false
            )
        ) {
            val adb: AlertDialog.Builder = AlertDialog.Builder(this)
            adb.setMessage(R.string.warn_optimized)
                .setNegativeButton(R.string.cancel, null)
                .setPositiveButton(R.string.disable, MenuActionListener(this, 1))
            adb.create().show()
            Preferences.getDefaultPreferences().edit()
                .putBoolean("opt", true)
                .apply()
        }
    }

    override fun getHostActivity(): MainActivity {
        return this
    }

    override fun applyProFeatures() {
        if (!isResumed) return
        // The isInitialized check covers calls that arrive before onCreate has set toolbar.
        if (::toolbar.isInitialized) {
            toolbar.setTitle((getString(R.string.app_name) + " Pro"))
        }
    }

    override fun onStartupComplete() {
    }

    companion object {

        /**
         * Volatile so a write on the main thread is visible to reads from other threads.
         */
        @Volatile
        @JvmField
        var isResumed: Boolean = false

        init {
            Executors.newSingleThreadExecutor()
        }

        @JvmStatic
        fun requestExactAlarmPermission(activity: Activity) {
            // Applies only on Android 12 and above; returns quietly when no AlarmManager is
            // available and opens the exact-alarm settings screen only when scheduling is not
            // allowed.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.S) return
            val alarmManager: AlarmManager? = ContextCompat.getSystemService(activity, AlarmManager::class.java)
            if (null == alarmManager) return
            if (alarmManager.canScheduleExactAlarms()) {
                // Already permitted - no need to do anything
            } else {
                // Prompt user to grant permission
                activity.startActivity(Intent().apply {
                    action = Settings.ACTION_REQUEST_SCHEDULE_EXACT_ALARM
                })
            }
        }

        /**
         * Returns 3 when the system locale's country is listed in the remote "ssrc_countries" value, else 2.
         */
        @JvmStatic
        fun getRegionTier(): Long {
            val countryList = RemoteConfigManager.getString("ssrc_countries")
            var countries: Set<String>
            try {
                // The remote value is split on commas with any surrounding whitespace, e.g. "DE,
                // FR ,IT" gives DE, FR and IT.
                countries = HashSet(countryList.split(Regex("\\s*,\\s*")))
            } catch (e: Exception) {
                countries = HashSet()
            }
            // Uses the system configuration rather than the app's, and only the first locale
            // counts.
            val configuration = Resources.getSystem().configuration
            val locales: LocaleListCompat = if (Build.VERSION.SDK_INT >= 24) {
                LocaleListCompat.wrap(configuration.locales)
            } else {
                LocaleListCompat.create(configuration.locale)
            }
            // Example: remote "DE,FR" with a first system locale of de-DE gives 3; en-US gives 2.
            return if (countries.contains(locales.get(0)!!.country)) 3L else 2L
        }
    }

}
