/*
 * Shows help text for KWGT with a tappable store link and a device-specific variable name built
 * from the MAC given in the arguments.
 */
package app.devices;

import android.os.Bundle;
import android.text.method.LinkMovementMethod;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.talrobex.mijiabt.R;
import com.talrobex.mijiabt.ui.activity.DeviceSettingsActivity;

import androidx.core.text.HtmlCompat;

public class KwgtFragment extends Fragment {

	public String mac;

	@Override
	public final void onCreate(Bundle _savedInstanceState) {
		super.onCreate(_savedInstanceState);
		Bundle args = getArguments();
		mac = args.getString("mac");
	}

	@Override
	public final View onCreateView(LayoutInflater inflater, ViewGroup container,
	                         Bundle savedInstanceState) {

		final View rootView = inflater.inflate(R.layout.fragment_kwgt, container, false);

		TextView infoLabel = rootView.findViewById(R.id.tvKwgt);
		String link = "<a href=\"https://play.google.com/store/apps/details?id=org.kustom.widget\">" + getString(R.string.title_kwgt) + "</a>";
		// Only the first _KWGT_ becomes the link. Newlines become <br> because fromHtml collapses
		// them.
		String txt = getString(R.string.info_kwgt).replaceFirst("_KWGT_", link).replaceAll("\n", "<br>");
		// For MAC AA:BB:CC:DD:EE:FF every _d_ becomes dev_AABBCCDDEEFF; a null MAC gives dev_null.
		txt = txt.replaceAll("_d_", "dev_" + (mac != null ? mac.replaceAll(":", "") : null));
		infoLabel.setText(HtmlCompat.fromHtml(txt, 0));
		infoLabel.setMovementMethod(LinkMovementMethod.getInstance());
		return rootView;
	}

	/**
	 * The host is cast to DeviceSettingsActivity, so this fragment only works there. The subtitle
	 * is set on every resume.
	 */
	@Override
	public final void onResume() {
		super.onResume();
		((DeviceSettingsActivity)requireActivity()).getSupportActionBar().setSubtitle(R.string.title_kwgt);
	}
}
