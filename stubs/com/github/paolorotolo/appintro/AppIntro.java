/*
 * Stand-in for AppIntro 4.1.0 (com.github.paolorotolo:appintro), which is built on the old support
 * library that is not served: a pager of the slides with skip, next and done buttons, slide
 * policies, permissions asked on leaving a slide, a swipe lock and background colour transitions.
 */
package com.github.paolorotolo.appintro;

import android.animation.ArgbEvaluator;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.view.WindowManager;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentPagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.talrobex.mijiabt.R;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public abstract class AppIntro extends AppCompatActivity {
    private static final int PERMISSIONS_REQUEST = 1;

    protected final List<Fragment> fragments = new ArrayList<>();
    /** Permissions asked when the user leaves a slide, by the slide's position in the pager. */
    private final Map<Integer, String[]> permissions = new HashMap<>();
    private AppIntroViewPager pager;
    private FragmentPagerAdapter adapter;
    private View skipButton;
    private View nextButton;
    private View doneButton;
    private boolean progressButtonEnabled = true;
    private boolean colorTransitionsEnabled;
    private int currentPosition;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.appintro_intro_layout);
        pager = findViewById(R.id.view_pager);
        skipButton = findViewById(R.id.skip);
        nextButton = findViewById(R.id.next);
        doneButton = findViewById(R.id.done);
        adapter = new FragmentPagerAdapter(getSupportFragmentManager(), FragmentPagerAdapter.BEHAVIOR_RESUME_ONLY_CURRENT_FRAGMENT) {
            @NonNull
            @Override
            public Fragment getItem(int position) {
                return fragments.get(position);
            }

            @Override
            public int getCount() {
                return fragments.size();
            }
        };
        pager.setAdapter(adapter);
        pager.addOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float offset, int offsetPixels) {
                // In this stub the blend is drawn on the pager, from each slide's bg_color
                // argument (0 when the slide has no arguments), whereas AppIntro takes the colours
                // from slides that implement ISlideBackgroundColorHolder and colours the slides
                // themselves.
                if (colorTransitionsEnabled && position + 1 < fragments.size()) {
                    pager.setBackgroundColor((Integer) new ArgbEvaluator().evaluate(offset,
                            backgroundColor(position), backgroundColor(position + 1)));
                }
            }

            @Override
            public void onPageSelected(int position) {
                // A swipe forward does not pass a slide whose policy is not met.
                if (position > currentPosition && !policyRespected(currentPosition)) {
                    pager.setCurrentItem(currentPosition);
                    return;
                }
                final Fragment old = fragments.get(currentPosition);
                currentPosition = position;
                AppIntro.this.onPageSelected(position);
                onSlideChanged(old, fragments.get(position));
                updateButtons();
            }
        });
        skipButton.setOnClickListener(v -> onSkipPressed(fragments.get(pager.getCurrentItem())));
        nextButton.setOnClickListener(v -> goToNextSlide());
        doneButton.setOnClickListener(v -> {
            if (policyRespected(pager.getCurrentItem())) {
                onDonePressed(fragments.get(pager.getCurrentItem()));
            }
        });
    }

    private int backgroundColor(int position) {
        final Bundle args = fragments.get(position).getArguments();
        return args == null ? 0 : args.getInt("bg_color");
    }

    /** Tells the slide when its policy stops the user, so that it can do what it asks for. */
    private boolean policyRespected(int position) {
        final Fragment slide = fragments.get(position);
        if (slide instanceof ISlidePolicy && !((ISlidePolicy) slide).isPolicyRespected()) {
            ((ISlidePolicy) slide).onUserIllegallyRequestedNextPage();
            return false;
        }
        return true;
    }

    private void goToNextSlide() {
        final int position = pager.getCurrentItem();
        if (!policyRespected(position)) {
            return;
        }
        final String[] asked = permissions.remove(position);
        if (asked != null) {
            // The pager moves on when the answer comes, whatever it is.
            ActivityCompat.requestPermissions(this, asked, PERMISSIONS_REQUEST);
        } else {
            pager.setCurrentItem(position + 1);
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        if (requestCode == PERMISSIONS_REQUEST) {
            pager.setCurrentItem(pager.getCurrentItem() + 1);
        }
    }

    private void updateButtons() {
        final boolean last = pager.getCurrentItem() == fragments.size() - 1;
        nextButton.setVisibility(progressButtonEnabled && !last ? View.VISIBLE : View.GONE);
        doneButton.setVisibility(progressButtonEnabled && last ? View.VISIBLE : View.GONE);
    }

    public void addSlide(@NonNull Fragment fragment) {
        fragments.add(fragment);
        adapter.notifyDataSetChanged();
        updateButtons();
    }

    /** The permissions are asked when the user presses next on the slide at that position. */
    public void askForPermissions(String[] permissions, int slidesNumber) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            this.permissions.put(slidesNumber, permissions);
        }
    }

    public void setSwipeLock(boolean lockEnable) {
        pager.setPagingEnabled(!lockEnable);
    }

    public void setSeparatorColor(int color) {
        findViewById(R.id.bottom_separator).setBackgroundColor(color);
    }

    public void setColorTransitionsEnabled(boolean colorTransitionsEnabled) {
        this.colorTransitionsEnabled = colorTransitionsEnabled;
    }

    public void showSkipButton(boolean showButton) {
        skipButton.setVisibility(showButton ? View.VISIBLE : View.GONE);
    }

    public void setProgressButtonEnabled(boolean progressButtonEnabled) {
        this.progressButtonEnabled = progressButtonEnabled;
        updateButtons();
    }

    public void showStatusBar(boolean isVisible) {
        if (isVisible) {
            getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
        } else {
            getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
        }
    }

    public void onSkipPressed(Fragment currentFragment) {
    }

    public void onDonePressed(Fragment currentFragment) {
    }

    public void onSlideChanged(Fragment oldFragment, Fragment newFragment) {
    }

    public void onPageSelected(int position) {
    }
}
