/*
 * A RelativeLayout that shows house-ad cards in an endless ViewPager and can switch to an AdMob
 * banner instead. When attributes are given, construction reads them and builds the ad list from a
 * raw resource, leaving out installed apps and ads whose stored on-screen time is over a minute.
 * initialize then chooses between the banner and the pager, and it runs from the host's onCreate
 * callback when initOnCreate is true. Page changes and the AutoScroller timer call
 * recordImpression, which stores each package's last-shown time and total on-screen time in
 * HouseAdsPrefs. Those totals decide blinking, the first-time border and later filtering, while
 * the host lifecycle pauses, resumes and drops the timer and banner.
 */
package com.talrobex.houseads;

import android.animation.ArgbEvaluator;
import android.animation.LayoutTransition;
import android.animation.ObjectAnimator;
import android.animation.ValueAnimator;
import android.content.Context;
import android.content.pm.PackageManager;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Parcelable;
import android.util.AttributeSet;
import android.util.Log;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.fragment.app.FragmentActivity;
import androidx.lifecycle.DefaultLifecycleObserver;
import androidx.lifecycle.LifecycleOwner;
import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.bumptech.glide.Glide;
import com.bumptech.glide.RequestManager;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.LoadAdError;
import com.talrobex.mijiabt.R;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import attrs.AdStyleable;
import res.DrawableLoader;
import textutil.HtmlUtils;

/**
 * a container view class for showing My Ad.
 */
public final class MyAdContainerViewVP extends RelativeLayout {
    @SuppressWarnings("unused")
    public static final int ZERO = 0;
    /**
     * Fifteen seconds. It is the AutoScroller timing value, and also the on-screen total below
     * which an ad still counts as first-time.
     */
    public static final long DISPLAY_INTERVAL_MS = TimeUnit.SECONDS.toMillis(15);
    /**
     * Preference key for the time of the previous initialize call; each call reads it and then
     * overwrites it.
     */
    private static final String PREF_FIRST_OPEN = "first";
    /**
     * Appended to the underscored package name to form the key for the time the ad was last
     * recorded.
     */
    private static final String PREF_IMPRESSION_DATE_SUFFIX = "_date";
    /**
     * Appended to the underscored package name to form the key for the ad's total on-screen
     * milliseconds, kept across sessions.
     */
    private static final String PREF_TIME_ONSCREEN_SUFFIX = "_onscreen";
    /**
     * setup leaves out any ad whose stored total is over this value; exactly 60000 ms still
     * passes.
     */
    public static final long MAX_ONSCREEN_MS = TimeUnit.SECONDS.toMillis(60);

    // House ads are shown only if the view was last initialized at least this long ago.
    private static final long FIRST_OPEN_MAX_MS = 5_000L;
    public String adUnitId; // The ad id used to request the user's Ad.
    public boolean playEnabled; // set the play enabled or not.
    public ArrayList<HouseAd> ads; // array to save My Ad ads.
    /**
     * Stays null when the attribute is absent; cards then use the theme window background or the
     * border drawable.
     */
    public Integer backgroundColor; // The color to set the background of Ad item.

    /**
     * Created only by loadAdmobView; it is null before that and after detach or host destroy.
     */
    public AdView admob;
    public ViewPager pager;
    /**
     * Assigned only when an AttributeSet is passed in; the one-argument constructor leaves it
     * null.
     */
    public TextView messageView;
    /**
     * Reassigned for every card the adapter builds, so it points to the most recently built card's
     * icon.
     */
    public ImageView appImage; // The image view for the AppIcon.
    public boolean hideStars; // if it is true, stars of ad item will be hidden.
    /**
     * When true, card names and descriptions are parsed as HTML before display.
     */
    public boolean htmlText;
    /**
     * Gives cards still under DISPLAY_INTERVAL_MS of on-screen time the border background, in
     * addition to ads that ask for it themselves.
     */
    public boolean firstTimeBorder;
    /**
     * Lower bound in milliseconds for the blink animation; the card uses the larger of this and
     * the ad's own blink time.
     */
    public int minDuration;
    /**
     * The current auto-scroll timer. It is replaced on page changes and cleared when switching to
     * the banner, on detach and on host destroy.
     */
    public AutoScrollTimer adTimer;
    /**
     * Read from the attributes with a default of true, and checked by the host observer's onCreate
     * before it calls initialize.
     */
    public boolean initOnCreate;

    /**
     * Creates the list lazily so callers never get null; onRestoreInstanceState may replace it.
     */
    private List<HouseAd> getAds() {
        if (ads == null) {
            ads = new ArrayList<>();
        }
        return ads;
    }

    /**
     * Passes a null Context and skips setup, so no observer, pager or ads exist.
     */
    protected MyAdContainerViewVP() {
        super(null);
    }

    public MyAdContainerViewVP(Context context) {
        this(context, null);
    }

    public MyAdContainerViewVP(Context context, AttributeSet attrs) {
        super(context, attrs);
        setup(attrs);
    }

    private void setup(AttributeSet attrs) {
        // Both the cast and the lifecycle observer below need a FragmentActivity host; any other
        // Context throws here.
        if (!(getContext() instanceof FragmentActivity)) {
            throw new IllegalArgumentException("The supplied Context is not an instance of FragmentActivity");
        }
        ((FragmentActivity) getContext()).getLifecycle().addObserver(new HostActivityObserver());
        // Default that keeps cards clickable when no attributes are given; the attribute read
        // below can override it.
        playEnabled = true;

        // Inflate the pager layout and add it to this container
        View view = LayoutInflater.from(getContext()).inflate(R.layout.vp_layout, this, false);
        addView(view);

        pager = view.findViewById(R.id.pager);

        // Without attributes the method stops here, so the ad list stays empty, messageView stays
        // null and no layout transition is set.
        if (attrs == null) {
            return;
        }
        messageView = view.findViewById(R.id.myad_tv);

        // Read the custom attributes of this view
        TypedArray ta = getContext().getTheme().obtainStyledAttributes(attrs, AdStyleable.MyAdContainerView, 0, 0);
        try {
            adUnitId = ta.getString(0);
            // Stored inverted: a true or missing value at index 12 leaves hideStars false, so the
            // stars stay visible.
            hideStars = !ta.getBoolean(12, true);
            htmlText = ta.getBoolean(5, false);
            playEnabled = ta.getBoolean(11, true);
            firstTimeBorder = ta.getBoolean(4, false);
            minDuration = ta.getInt(3, 0);

            // The color is applied to the pager root and the message view here, and kept in the
            // field so every card uses it too.
            if (ta.hasValue(2)) {
                backgroundColor = ta.getColor(2, Color.WHITE);
                view.setBackgroundColor(backgroundColor);
                messageView.setBackgroundColor(backgroundColor);
            }
            if (ta.hasValue(13)) {
                ta.getColor(13, Color.WHITE);
            }
            if (ta.hasValue(10)) {
                int textColor = ta.getColor(10, Color.WHITE);
                messageView.setTextColor(textColor);
            }
            // A message string makes messageView visible and renders it as HTML; if index 13 is
            // also set, that color replaces the text color from index 10.
            if (ta.hasValue(9)) {
                String text = ta.getString(9);
                messageView.setVisibility(VISIBLE);
                messageView.setText(HtmlUtils.fromHtml(text, 0));
                if (ta.hasValue(13)) {
                    int separatorColor = ta.getColor(13, Color.WHITE);
                    messageView.setTextColor(separatorColor);
                }
            }
            initOnCreate = ta.getBoolean(1, true);
            // Ads come only from the raw resource at index 8; when that resource is absent the
            // list stays empty.
            if (ta.getBoolean(6, true)) {
                int resourceId = ta.getResourceId(8, -1);
                List<HouseAd> sourceList;
                if (resourceId == -1) {
                    ta.getResourceId(7, -1);
                    sourceList = null;
                } else {
                    sourceList = AdUtils.readAdsFromRaw(resourceId, getContext());
                }
                if (sourceList != null) {
                    boolean installedApp;
                    // Each ad has to pass two filters in turn before it is added: its package must
                    // not be installed, and its stored on-screen total must not exceed
                    // MAX_ONSCREEN_MS.
                    for (HouseAd ad : sourceList) {
                        String pgName = ad.getPackageName();
                        installedApp = false;
                        // Skip apps that are already installed.
                        // noinspection deprecation
                        PackageManager pm = getContext().getPackageManager();
                        try {
                            // A successful lookup means the package is installed;
                            // NameNotFoundException leaves installedApp false.
                            pm.getPackageInfo(pgName, PackageManager.GET_ACTIVITIES);
                            installedApp = true;
                        } catch (PackageManager.NameNotFoundException ignored) {
                        }
                        if (installedApp) {
                            continue;
                        }
                        // Skip ads that have already been on screen long enough.
                        HouseAdsPrefs prefs = HouseAdsPrefs.getInstance(getContext());
                        String timePrefName = AdUtils.getUnderscoredPackageName(ad) + PREF_TIME_ONSCREEN_SUFFIX;
                        long adTotalTime = prefs.prefs.getLong(timePrefName, 0);
                        if (adTotalTime > MAX_ONSCREEN_MS) {
                            continue;
                        }
                        getAds().add(ad);
                    }
                }
            }
        } finally {
            ta.recycle();
        }
        // Animates child changes inside this container, such as the banner being added.
        setLayoutTransition(new LayoutTransition());
    }

    @SuppressWarnings("unused")
    public void setClickListener(AdEventListener adEventListener) {
    }

    @SuppressWarnings("unused")
    public void setTextClickListener(OnClickListener messageViewClickListener) {
        // Needs messageView, which exists only when setup read attributes.
        messageView.setOnClickListener(messageViewClickListener);
    }

    /**
     * Installs the endless adapter and the page listener; initialize posts this call when house
     * ads are to be shown. Theme colors are resolved once here and shared by every card.
     */
    public void setupPager() {
        TypedValue primaryText = new TypedValue();
        // With resolveRefs true, the .data of each TypedValue is used directly as an ARGB color
        // below.
        getContext().getTheme().resolveAttribute(android.R.attr.textColorPrimary, primaryText, true);
        TypedValue primaryBackground = new TypedValue();
        getContext().getTheme().resolveAttribute(android.R.attr.windowBackground, primaryBackground, true);
        pager.setAdapter(new PagerAdapter() {

            @Override
            public int getCount() {
                // Integer.MAX_VALUE pages make the pager endless; instantiateItem maps each page
                // back onto the list with a modulo.
                return Integer.MAX_VALUE;
            }

            @Override
            public void destroyItem(@NonNull ViewGroup container, int position, @NonNull Object object) {
                container.removeView((View) object);
            }

            @Override
            public boolean isViewFromObject(@NonNull View view, @NonNull Object object) {
                return view == object;
            }

            // Flash the text color between the given color and the current one.
            void blinkText(int initialColor, long duration, TextView textView) {
                // Three keyframes go from initialColor to the view's current default color and
                // back within duration ms. With REVERSE and five repeats the cycle plays six times
                // in total, alternating direction.
                ObjectAnimator textColorAnim = ObjectAnimator.ofInt(textView, "textColor", initialColor,
                        textView.getTextColors().getDefaultColor(), initialColor);
                textColorAnim.setDuration(duration);
                // ArgbEvaluator blends the color channels; plain int evaluation would step through
                // unrelated colors.
                textColorAnim.setEvaluator(new ArgbEvaluator());
                textColorAnim.setRepeatMode(ValueAnimator.REVERSE);
                textColorAnim.setRepeatCount(5);
                textColorAnim.start();
            }

            @NonNull
            @Override
            public Object instantiateItem(@NonNull ViewGroup container, int pos) {
                // Example: with 3 ads, page 7 shows ad 1. An empty list gives index 0, and the get
                // below then throws IndexOutOfBoundsException.
                int position = getAds().size() == 0 ? 0 : pos % getAds().size();
                HouseAd ad = getAds().get(position);
                // Inflate the house ad layout and fill the ad data for this position
                View view = View.inflate(getContext(), R.layout.ad_layout, null);

                // Get the Ad icon
                appImage = view.findViewById(R.id.app_image);

                // Views for the app name and description of the house ad
                TextView nameText = view.findViewById(R.id.app_name);
                TextView descText = view.findViewById(R.id.app_desc);

                HouseAdsPrefs houseAdsPrefs = HouseAdsPrefs.getInstance(getContext());
                String timePrefName = AdUtils.getUnderscoredPackageName(ad) + PREF_TIME_ONSCREEN_SUFFIX;
                long adTotalTime = houseAdsPrefs.prefs.getLong(timePrefName, 0);
                // Example: a stored total of 9000 ms is under 15000, so the card blinks and can
                // get the border.
                boolean isFirstTime = adTotalTime < DISPLAY_INTERVAL_MS;

                if (isFirstTime) {
                    long blinkTime = ad.getBlinkTime();
                    // Example: a minDuration of 0 and a blink time of 500 give 500 ms; if both are
                    // 0, there is no blink.
                    long duration = Math.max(minDuration, blinkTime);
                    if (duration > 0) {
                        blinkText(primaryText.data, duration, nameText);
                        blinkText(primaryText.data, duration, descText);
                    }
                }

                // blinkText has already captured the view's inflated text color, so the blink runs
                // between the theme color and that original color.
                nameText.setTextColor(primaryText.data);
                descText.setTextColor(primaryText.data);
                // The border needs a first-time ad plus either the view-wide flag or the ad's own
                // flag.
                if ((firstTimeBorder || ad.isFirstTimeBorder()) && isFirstTime) {
                    view.setBackgroundResource(R.drawable.myad_bg_border);
                } else {
                    view.setBackgroundColor(primaryBackground.data);
                }
                // An attribute background color takes precedence over both the border and the
                // theme background.
                if (backgroundColor != null) {
                    view.setBackgroundColor(backgroundColor);
                }
                OnClickListener clickListener = v -> {
                    // Clicks do nothing while playEnabled is false; the referrer marks the source
                    // as banner, unlike the app list.
                    if (playEnabled) {
                        Context context = getContext();
                        String utm = "&referrer=utm_source%3D" + getContext().getPackageName().replace('.', '_')
                                + "%26utm_medium%3Dbanner";
                        AdUtils.openAppStore(context, ad, utm);
                    }
                };

                // Set the ad view to open the Play Store when clicked...
                view.setOnClickListener(clickListener);
                // Get the app image.
                Drawable drawable = null;
                Context context = getContext();
                String pgName = AdUtils.getUnderscoredPackageName(ad);
                // A drawable bundled in this app and named after the underscored package name wins
                // over the remote icon; getIdentifier returns 0 when no such drawable exists.
                int id = context.getResources().getIdentifier(pgName, "drawable", context.getPackageName());
                if (id != 0) {
                    drawable = DrawableLoader.Impl.getDrawable(context, id);
                }
                if (drawable == null) {
                    // No bundled drawable: load the app icon asynchronously from its URL.
                    RequestManager glReq = Glide.with(getContext());
                    // Glide loads the icon URL into appImage, which was just set to this card's
                    // image view.
                    glReq.load(ad.getAppIcon()).㗉().into(appImage);
                } else {
                    appImage.setImageDrawable(drawable);
                }
                // Formatting with %s turns a null app name into the text "null" instead of
                // throwing.
                CharSequence payload = String.format("%s", ad.getAppName());
                if (htmlText) {
                    payload = HtmlUtils.fromHtml(String.valueOf(payload), 0);
                }
                if (hideStars) {
                    view.findViewById(R.id.stars).setVisibility(View.GONE);
                }
                nameText.setText(payload);

                // Set the short description of the app
                String text = String.format("%s", ad.getAppShortDescription());
                Object description = text;
                if (htmlText) {
                    description = HtmlUtils.fromHtml(text, 0);
                }
                descText.setText((CharSequence) description);

                // The adapter gives this same view back as the page key, so isViewFromObject and
                // destroyItem work on it directly.
                container.addView(view, 0);
                return view;
            }
        });
        pager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            // -1 marks that no scroll has been seen yet and the first timer still has to start.
            private int lastPosition = -1;

            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
                Log.d("MyAdContainerViewVP", "onPageScrolled " + position);
                if (lastPosition == -1) {
                    // The first scroll callback starts the first AutoScroller, with no initial
                    // delay and repeating every period ms on its executor.
                    AutoScroller scroller = new AutoScroller(MyAdContainerViewVP.this, DISPLAY_INTERVAL_MS);
                    adTimer = scroller;
                    if (!scroller.running) {
                        scroller.running = true;
                        scroller.future = scroller.executor.scheduleWithFixedDelay(new TickRunnable(scroller),
                                0, scroller.period, TimeUnit.MILLISECONDS);
                    }
                    // Stores an ad index here, while onPageSelected stores the raw page number;
                    // the modulo in onPageSelected brings both to the same range.
                    lastPosition = position % getAds().size();
                }
            }

            @Override
            public void onPageSelected(int position) {
                Log.d("MyAdContainerViewVP", "onPageSelected " + position);
                if (getAds().size() == 0) {
                    return;
                }
                // The impression is charged to the page being left, using the time the current
                // timer has counted.
                int index = lastPosition % getAds().size();
                recordImpression(MyAdContainerViewVP.this, index, adTimer.elapsed);
                // The timer restarts with a fresh count only when the page left is not ad 0;
                // leaving ad 0 keeps the timer and its elapsed time.
                if (index > 0) {
                    ScheduledTimer timer = adTimer;
                    if (timer.running) {
                        timer.future.cancel(false);
                        timer.running = false;
                    }
                    adTimer = null;
                    AutoScroller scroller = new AutoScroller(MyAdContainerViewVP.this, DISPLAY_INTERVAL_MS);
                    adTimer = scroller;
                    if (!scroller.running) {
                        scroller.running = true;
                        scroller.future = scroller.executor.scheduleWithFixedDelay(new TickRunnable(scroller),
                                0, scroller.period, TimeUnit.MILLISECONDS);
                    }
                }
                lastPosition = position;
            }

            @Override
            public void onPageScrollStateChanged(int state) {
                Log.d("MyAdContainerViewVP", "onPageScrollStateChanged " + state);

            }
        });
        pager.setCurrentItem(0, false);
        // While a fake drag is active, ViewPager consumes touch events itself, so a single ad
        // cannot be swiped.
        if (getAds().size() == 1) {
            pager.beginFakeDrag();
        }
    }

    public AdView getAdmob() {
        return admob;
    }

    /**
     * Creates a hidden banner and adds it next to the pager. Only onAdLoaded hides the pager and
     * shows the banner, so a failed load leaves the view as it was. Each call creates and adds a
     * new AdView.
     */
    public void loadAdmobView() {
        admob = new AdView(getContext());
        admob.setVisibility(GONE);
        admob.setBackground(new ColorDrawable(Color.TRANSPARENT));
        admob.setAdUnitId(adUnitId);
        admob.setAdSize(AdSize.SMART_BANNER);
        admob.setAdListener(new AdListener() {
            @Override
            public void onAdClicked() {
            }

            @Override
            public void onAdClosed() {
            }

            @Override
            public void onAdFailedToLoad(LoadAdError loadAdError) {
                Log.d("MyAdContainerViewVP", "onAdFailedToLoad: " + loadAdError);
            }

            @Override
            public void onAdImpression() {
            }

            @Override
            public void onAdLoaded() {
                Log.d("MyAdContainerViewVP", "onAdLoaded");
                pager.setVisibility(GONE);
                admob.setVisibility(VISIBLE);
            }

            @Override
            public void onAdOpened() {
            }
        });
        addView(admob);
        AdRequest adRequest = new AdRequest.Builder().build();
        admob.loadAd(adRequest);
    }

    /**
     * Writes two values for the ad at position: the current wall-clock time under the _date key,
     * and the old _onscreen total plus elapsedTime. Example: a stored 30000 plus an elapsed 15000
     * stores 45000. position has to be a valid index into the list.
     */
    public static void recordImpression(MyAdContainerViewVP viewVP, int position, long elapsedTime) {
        Context context = viewVP.getContext();
        HouseAd ad = viewVP.getAds().get(position);
        HouseAdsPrefs houseAdsPrefs1 = HouseAdsPrefs.getInstance(context);
        String timePrefName = AdUtils.getUnderscoredPackageName(ad) + PREF_IMPRESSION_DATE_SUFFIX;
        long currentTime = System.currentTimeMillis();
        houseAdsPrefs1.prefs.edit().putLong(timePrefName, currentTime).apply();

        // Add the elapsed time to the total time this ad has been on screen.
        context = viewVP.getContext();
        HouseAdsPrefs houseAdsPrefs2 = HouseAdsPrefs.getInstance(context);
        timePrefName = AdUtils.getUnderscoredPackageName(ad) + PREF_TIME_ONSCREEN_SUFFIX;
        long adTotalTime = houseAdsPrefs2.prefs.getLong(timePrefName, 0);
        adTotalTime += elapsedTime;

        HouseAdsPrefs houseAdsPrefs = HouseAdsPrefs.getInstance(context);
        String timePrefName2 = AdUtils.getUnderscoredPackageName(ad) + PREF_TIME_ONSCREEN_SUFFIX;
        houseAdsPrefs.prefs.edit().putLong(timePrefName2, adTotalTime).apply();
    }

    /**
     * Gives same-package callers such as TickRunnable access to the lazily created list, since
     * getAds is private.
     */
    public static List<HouseAd> getAdsOf(MyAdContainerViewVP viewVP) {
        return viewVP.getAds();
    }

    @Override
    public void onDetachedFromWindow() {
        // cancel(false) lets a tick already in progress finish but stops further runs; the banner
        // is then destroyed and every child removed, the pager included.
        if (adTimer != null && adTimer.running) {
            adTimer.future.cancel(false);
            adTimer.running = false;
        }
        adTimer = null;
        if (admob != null) {
            admob.destroy();
        }
        admob = null;
        removeAllViews();
        super.onDetachedFromWindow();
    }

    /**
     * Reads the time of the previous call, then stores now in its place. House ads are used only
     * if a previous time exists, at least 5 s have passed and the list is not empty; otherwise the
     * banner loads. Example: on the very first call the stored value is 0, so the banner loads.
     */
    public static void initialize(MyAdContainerViewVP viewVP) {
        Context context = viewVP.getContext();
        long firstOpenTime = HouseAdsPrefs.getInstance(context).prefs.getLong(PREF_FIRST_OPEN, 0);
        HouseAdsPrefs houseAdsPrefs = HouseAdsPrefs.getInstance(context);
        houseAdsPrefs.prefs.edit().putLong(PREF_FIRST_OPEN, System.currentTimeMillis()).apply();
        boolean validFirstOpen = firstOpenTime != 0 && System.currentTimeMillis() - firstOpenTime >= FIRST_OPEN_MAX_MS;
        if (!validFirstOpen || viewVP.getAds().size() == 0) {
            Log.d("MyAdContainerViewVP", "init: 0");
            viewVP.loadAdmobView();
        } else {
            Log.d("MyAdContainerViewVP", "init: " + viewVP.getAds().size());
            // Posting runs setupPager from the view's message queue after the current work
            // finishes.
            viewVP.post(() -> viewVP.setupPager());
        }
    }

    /**
     * Links the banner and the timer to the host activity's lifecycle; setup registers it.
     */
    public class HostActivityObserver implements DefaultLifecycleObserver {

        public final String tag = HostActivityObserver.class.getSimpleName();

        @Override
        public void onCreate(LifecycleOwner owner) {
            if (initOnCreate) {
                initialize(MyAdContainerViewVP.this);
                Log.d(tag, "onCreate()");
            }
        }

        @Override
        public void onStart(LifecycleOwner owner) {
        }

        @Override
        public void onResume(LifecycleOwner owner) {
            // resume the banner and the ad timer
            if (admob != null) {
                admob.resume();
            }
            // Restarts a timer that onPause stopped while keeping its elapsed time. The zero
            // initial delay runs a tick at once, which adds a full period.
            if (adTimer != null && !adTimer.running) {
                adTimer.running = true;
                adTimer.future = adTimer.executor.scheduleWithFixedDelay(new TickRunnable(adTimer),
                    0, adTimer.period, TimeUnit.MILLISECONDS);
            }
            Log.d(tag, "resumeAd()");
        }

        @Override
        public void onPause(LifecycleOwner owner) {
            // pause the banner and the ad timer
            if (admob != null) {
                admob.pause();
            }
            // Cancels the scheduled ticks and marks the timer stopped, so that onResume
            // reschedules the same timer object.
            if (adTimer != null && adTimer.running) {
                adTimer.future.cancel(false);
                adTimer.running = false;
            }
            Log.d(tag, "pauseAd()");
        }

        @Override
        public void onStop(LifecycleOwner owner) {
        }

        @Override
        public void onDestroy(LifecycleOwner owner) {
            // destroy house ads
            adTimer = null;
            // Destroys the banner and removes every child view, the pager included.
            if (admob != null) {
                admob.destroy();
            }
            admob = null;
            removeAllViews();
            Log.d(tag, "destroyAd()");
        }
    }

    @Override
    public void onRestoreInstanceState(Parcelable state) {
        // Only a Bundle made by onSaveInstanceState is unpacked, and the superclass gets the
        // nested superState. A bundle without myAds resets the list to empty.
        if (state instanceof Bundle) {
            Bundle bundle = (Bundle) state;
            ads = bundle.containsKey("myAds") ? (ArrayList<HouseAd>) bundle.getSerializable("myAds") : new ArrayList<>();
            htmlText = bundle.getBoolean("html");
            hideStars = bundle.getBoolean("hide");
            playEnabled = bundle.getBoolean("play");
            firstTimeBorder = bundle.getBoolean("firstTimeBorder");
            state = bundle.getParcelable("superState");
        }
        super.onRestoreInstanceState(state);
    }

    @Override
    public Parcelable onSaveInstanceState() {
        // Only the ad list and the four flags are saved; adUnitId, the colors, minDuration and
        // initOnCreate come from the attributes in setup.
        Bundle bundle = new Bundle();
        bundle.putParcelable("superState", super.onSaveInstanceState());
        // A null list is left out, and restoring then gives an empty list.
        if (ads != null) {
            bundle.putSerializable("myAds", ads);
        }
        bundle.putBoolean("html", htmlText);
        bundle.putBoolean("hide", hideStars);
        bundle.putBoolean("play", playEnabled);
        bundle.putBoolean("firstTimeBorder", firstTimeBorder);
        return bundle;
    }
}
