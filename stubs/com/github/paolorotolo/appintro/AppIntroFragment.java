/* Stand-in for AppIntro's plain slide (see AppIntro). */
package com.github.paolorotolo.appintro;

import android.os.Bundle;

import com.github.paolorotolo.appintro.model.SliderPage;
import com.talrobex.mijiabt.R;

public final class AppIntroFragment extends AppIntroBaseFragment {
    public static AppIntroFragment newInstance(SliderPage sliderPage) {
        final Bundle args = new Bundle();
        args.putString("title", sliderPage.getTitleString());
        args.putString("title_typeface", sliderPage.getTitleTypeface());
        args.putString("desc", sliderPage.getDescriptionString());
        args.putString("desc_typeface", sliderPage.getDescTypeface());
        args.putInt("drawable", sliderPage.getImageDrawable());
        args.putInt("bg_color", sliderPage.getBgColor());
        args.putInt("title_color", sliderPage.getTitleColor());
        args.putInt("desc_color", sliderPage.getDescColor());
        final AppIntroFragment slide = new AppIntroFragment();
        slide.setArguments(args);
        return slide;
    }

    @Override
    protected int getLayoutId() {
        return R.layout.appintro_fragment_intro;
    }
}
