/*
 * Sets up the About screen. It configures the toolbar and attaches an AboutItemClickListener with
 * a numeric code to each link row. It also shows or hides rows depending on the device count and
 * on Remote Config minimum-version checks. onActivityResult handles the result of the invitation
 * flow started under request code 1.
 */
package com.talrobex.mijiabt.ui.activity;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;

import androidx.appcompat.widget.Toolbar;

import com.talrobex.mijiabt.App;
import com.talrobex.mijiabt.R;

import app.bluetooth.ui.AboutItemClickListener;
import app.bluetooth.ui.ThemeActivity;

import app.ble.AppLog;

import app.ble2.DeviceManager;

import app.util2.RemoteConfigManager;

import util.ViewUtils;

import app.dialog.Dialogs;

public class AboutActivity extends ThemeActivity {

	/**
	 * NEW_TASK lets the viewer start in its own task.
	 */
	public final void openUrl(String url) {
		Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
		startActivity(intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
	}

	@Override
	public final void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		String tag = getSimpleName();
		// Request code 1 is the invitation flow: on RESULT_OK each invitation id from the
		// app-invite result extra is logged and a confirmation dialog is shown; any other result
		// is logged as an error.
		if (requestCode == 1) {
			if (resultCode == RESULT_OK) {
				String[] ids = resultCode == RESULT_OK ? data.getStringArrayExtra("com.google.android.gms.appinvite.RESULT_INVITATION_IDS") : null;
				for (String id : ids) {
					AppLog.debug(tag, "onActivityResult: sent invitation " + id);
				}
				Dialogs.warn(0, this, getString(R.string.invitation_sent)).show();
			} else {
				AppLog.error(tag, "onActivityResult: invitation error", null);
			}
		}
	}

	@Override
	public final void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_about);
		final Toolbar toolbar = findViewById(R.id.toolbar);
		setSupportActionBar(toolbar);

		getSupportActionBar().setTitle(R.string.about);
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		getSupportActionBar().setDisplayShowHomeEnabled(true);

		// The second constructor argument selects the row's action; each row gets a distinct code
		// from 0 to 11, with 1 and 2 assigned to the discord rows below.
		findViewById(R.id.tvVersion).setOnClickListener(new AboutItemClickListener(this, 0));
		findViewById(R.id.view_about_tv_wiki).setOnClickListener(new AboutItemClickListener(this, 3));
		findViewById(R.id.view_about_tv_twitter_project).setOnClickListener(new AboutItemClickListener(this, 4));
		findViewById(R.id.view_about_tv_twitter_tag).setOnClickListener(new AboutItemClickListener(this, 5));
		findViewById(R.id.view_about_tv_help).setOnClickListener(new AboutItemClickListener(this, 6));
		findViewById(R.id.view_about_tv_feedback).setOnClickListener(new AboutItemClickListener(this, 7));
		findViewById(R.id.view_about_tv_invite).setOnClickListener(new AboutItemClickListener(this, 8));
		findViewById(R.id.view_about_tv_play).setOnClickListener(new AboutItemClickListener(this, 9));

		final App app = App.instance;
		final DeviceManager deviceManager = DeviceManager.getInstance();
		// The welrovan row's visibility follows whether DeviceManager holds at least one device at
		// creation time; it is not updated later.
		findViewById(R.id.view_about_tv_welrovan).setVisibility(ViewUtils.toVisibility(deviceManager.devices.size() > 0));
		findViewById(R.id.view_about_tv_welrovan).setOnClickListener(new AboutItemClickListener(this, 10));

		findViewById(R.id.view_about_tv_share).setOnClickListener(new AboutItemClickListener(this, 11));
		final View v = findViewById(R.id.view_about_tv_discord);
		v.setOnClickListener(new AboutItemClickListener(this, 1));
		final View view = findViewById(R.id.view_about_tv_discord_join);
		view.setOnClickListener(new AboutItemClickListener(this, 2));
		// Both discord rows use the same "minDiscord" check, and the join row's parent container
		// is switched, so the whole group appears or hides together.
		v.setVisibility(ViewUtils.toVisibility(RemoteConfigManager.isBelowMinVersion("minDiscord")));
		((View)view.getParent()).setVisibility(ViewUtils.toVisibility(RemoteConfigManager.isBelowMinVersion("minDiscord")));

		// The Twitter container is switched as one unit by the "minTwitter" check.
		findViewById(R.id.llTwitter).setVisibility(ViewUtils.toVisibility(RemoteConfigManager.isBelowMinVersion("minTwitter")));
	}
}
