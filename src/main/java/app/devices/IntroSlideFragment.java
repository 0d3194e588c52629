package app.devices;

import android.os.Build;
import android.os.Bundle;

import com.github.paolorotolo.appintro.AppIntroBaseFragment;
import com.github.paolorotolo.appintro.ISlidePolicy;
import com.github.paolorotolo.appintro.model.SliderPage;
import com.talrobex.mijiabt.App;
import com.talrobex.mijiabt.R;

public class IntroSlideFragment extends AppIntroBaseFragment implements ISlidePolicy {

    public boolean policyRespected;

    /**
     * Slide values go into arguments rather than fields so that they survive fragment recreation.
     */
    public static IntroSlideFragment newInstance(SliderPage sliderPage) {
        IntroSlideFragment introSlide = new IntroSlideFragment();

        Bundle args = new Bundle();
        args.putString("title", sliderPage.getTitleString());
        args.putString("title_typeface", sliderPage.getTitleTypeface());
        args.putString("desc", sliderPage.getDescriptionString());
        args.putString("desc_typeface", sliderPage.getDescTypeface());
        args.putInt("drawable", sliderPage.getImageDrawable());
        args.putInt("bg_color", sliderPage.getBgColor());
        args.putInt("title_color", sliderPage.getTitleColor());
        args.putInt("desc_color", sliderPage.getDescColor());
        introSlide.setArguments(args);

        return introSlide;
    }

    @Override
    public final int getLayoutId() {
        return R.layout.appintro_fragment_intro;
    }

    @Override
    public final boolean isPolicyRespected() {
        return policyRespected;
    }

    @Override
    public final void onUserIllegallyRequestedNextPage() {
        // The battery-optimization request is made only from API 23 on, while the system still
        // optimises the app. The policy is marked met on every API level and whether or not the
        // request was granted, so the next attempt always moves on.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if (App.isBatteryOptimizationEnabled(getActivity())) {
                App.requestIgnoreBatteryOptimizations(getActivity());
            }
        }
        policyRespected = true;
    }
}
