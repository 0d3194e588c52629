/*
 * Stand-in for AppIntro's slide fragment (see AppIntro): shows the title, description, image and
 * colours that its arguments hold, in the layout the subclass names.
 */
package com.github.paolorotolo.appintro;

import android.graphics.Typeface;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.talrobex.mijiabt.R;

public abstract class AppIntroBaseFragment extends Fragment {
    protected abstract int getLayoutId();

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        final View view = inflater.inflate(getLayoutId(), container, false);
        final Bundle args = requireArguments();
        final TextView title = view.findViewById(R.id.title);
        final TextView description = view.findViewById(R.id.description);
        title.setText(args.getString("title"));
        description.setText(args.getString("desc"));
        setTypeface(title, args.getString("title_typeface"));
        setTypeface(description, args.getString("desc_typeface"));
        if (args.getInt("title_color") != 0) {
            title.setTextColor(args.getInt("title_color"));
        }
        if (args.getInt("desc_color") != 0) {
            description.setTextColor(args.getInt("desc_color"));
        }
        ((ImageView) view.findViewById(R.id.image)).setImageResource(args.getInt("drawable"));
        view.findViewById(R.id.main).setBackgroundColor(args.getInt("bg_color"));
        return view;
    }

    /** A typeface is named by its path in the app's assets. */
    private void setTypeface(TextView view, String asset) {
        if (!TextUtils.isEmpty(asset)) {
            view.setTypeface(Typeface.createFromAsset(requireContext().getAssets(), asset));
        }
    }
}
