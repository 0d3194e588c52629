/*
 * Builds the setup screen for one home-screen app widget, identified by the widget id in the
 * launching intent. It lists the device records from the Room database in a spinner and lets the
 * user set four visibility check boxes, a text size, text and background colors, and one of three
 * layouts shown as ViewPager pages. Each setting lives in the "WidgetConfig" preferences under a
 * key prefixed with the widget id. The static getters read these keys with fixed defaults, and
 * onCreate uses them to preload the controls. saveConfig writes every key, asks
 * MyAppWidgetProvider to redraw the widget, and returns RESULT_OK only when the user confirms the
 * dialog that follows.
 */
package com.talrobex.mijiabt.ui.activity;

import android.appwidget.AppWidgetManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.Toolbar;
import androidx.core.content.ContextCompat;
import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.rarepebble.colorpicker.ColorPickerView;
import com.talrobex.mijiabt.App;
import com.talrobex.mijiabt.R;
import com.talrobex.mijiabt.data.db.AppDatabaseRoom;
import com.talrobex.mijiabt.receiver.MyAppWidgetProvider;
import com.xw.repo.BubbleSeekBar;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import app.bluetooth.ui.ColorChangeListener;
import app.bluetooth.ui.ThemeActivity;
import app.device.db.DeviceRecord;
import app.dialog.Dialogs;
import util.ViewUtils;
import app.ble.AppLog;
import app.util2.Preferences;

/**
 * Both listener interfaces are implemented here: clicks go to the save and color buttons, and
 * check-box changes refresh the three previews.
 */
public class WidgetConfigureActivity extends ThemeActivity implements View.OnClickListener,
		CompoundButton.OnCheckedChangeListener {
	private static final String TAG = "WidgetConfigureActivity";
	/**
	 * Stays INVALID_APPWIDGET_ID when the intent carries no id. The host-supplied id is what every
	 * preference key and the final result are built from.
	 */
	public int appWidgetId = AppWidgetManager.INVALID_APPWIDGET_ID;
	public Spinner deviceSpinner;
	public CheckBox nameVisibilityBox;
	public CheckBox tempVisibilityBox;
	public CheckBox humVisibilityBox;
	public CheckBox batVisibilityBox;
	public BubbleSeekBar textSizeSeekBar;
	public ViewPager pager;
	/**
	 * Holds the records in database order and backs the spinner adapter, so a spinner position
	 * indexes straight into this list.
	 */
	public ArrayList<DeviceRecord> devices;
	public int backgroundColor;
	public int textColor;
	/**
	 * Spinner position of the device already saved for this widget, or -1 when none of the current
	 * records matches the stored MAC.
	 */
	public int selectedIndex;
	public WidgetPagerAdapter pagerAdapter;

	public static boolean isNameVisible(Context context, int appWidgetId) {
		return context.getSharedPreferences("WidgetConfig", Context.MODE_PRIVATE).getBoolean(getKeyPrefix(appWidgetId) + "vname", true);
	}

	public static int getTextColor(Context context, int appWidgetId) {
		return context.getSharedPreferences("WidgetConfig", Context.MODE_PRIVATE)
				.getInt(getKeyPrefix(appWidgetId) + "col", ContextCompat.getColor(context, R.color.widget_textcolor));
	}

	public static int getBackgroundColor(Context context, int appWidgetId) {
		return context.getSharedPreferences("WidgetConfig", Context.MODE_PRIVATE)
				.getInt(getKeyPrefix(appWidgetId) + "bgc", ContextCompat.getColor(context, R.color.widget_bg_color));
	}

	public static boolean isTempVisible(Context context, int appWidgetId) {
		return context.getSharedPreferences("WidgetConfig", Context.MODE_PRIVATE).getBoolean(getKeyPrefix(appWidgetId) + "vtemp", true);
	}

	public static int getTextSize(Context context, int appWidgetId) {
		return context.getSharedPreferences("WidgetConfig", Context.MODE_PRIVATE).getInt(getKeyPrefix(appWidgetId) + "tsize", 12);
	}

	public static int getWidgetLayout(Context context, int appWidgetId) {
		return context.getSharedPreferences("WidgetConfig", Context.MODE_PRIVATE).getInt(getKeyPrefix(appWidgetId) + "wid", 0);
	}

	public static String getDeviceMac(Context context, int appWidgetId) {
		return context.getSharedPreferences("WidgetConfig", Context.MODE_PRIVATE).getString(getKeyPrefix(appWidgetId) + "mac", null);
	}

	/**
	 * Every stored setting uses this prefix plus a short suffix. For widget id 42, the text size
	 * key is "wid_42_tsize".
	 */
	public static String getKeyPrefix(int appWidgetId) {
		return "wid_" + appWidgetId + "_";
	}

	public static boolean isHumVisible(Context context, int appWidgetId) {
		return context.getSharedPreferences("WidgetConfig", Context.MODE_PRIVATE).getBoolean(getKeyPrefix(appWidgetId) + "vhum", true);
	}

	public static boolean isBatVisible(Context context, int appWidgetId) {
		return context.getSharedPreferences("WidgetConfig", Context.MODE_PRIVATE).getBoolean(getKeyPrefix(appWidgetId) + "vbat", true);
	}

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		// Reported first so that leaving the screen any way other than the confirmed save tells
		// the widget host the setup was cancelled.
		setResult(RESULT_CANCELED);
		setContentView(R.layout.activity_widget_configure);
		deviceSpinner = findViewById(R.id.spinner);
		
		findViewById(R.id.btnSave).setOnClickListener(this);
		findViewById(R.id.btnSave).setVisibility(ViewUtils.toVisibility(Preferences.getDefaultPreferences().getBoolean(App.getApp().getString(R.string.key_pref_save_button), false)));
		Bundle extras = getIntent().getExtras();
		if (extras != null) {
			appWidgetId = extras.getInt(AppWidgetManager.EXTRA_APPWIDGET_ID, AppWidgetManager.INVALID_APPWIDGET_ID);
		}
		
		if (appWidgetId == AppWidgetManager.INVALID_APPWIDGET_ID)
		{
			finish();
		}
		
			devices = new ArrayList<>();
			String mac = getDeviceMac(WidgetConfigureActivity.this, appWidgetId);
			selectedIndex = -1;
			List<DeviceRecord> deviceList = AppDatabaseRoom.getInstance(this).deviceDao().getAll();
			for (DeviceRecord deviceRecord : deviceList) {
				// Matching uses contains() on the stored string rather than equality. If several
				// records match, the last one wins because selectedIndex is overwritten, and it
				// takes the list size before the add, which is that record's index.
				if (!TextUtils.isEmpty(mac) && mac.contains(deviceRecord.getMacUpper())) {
					this.selectedIndex = devices.size();
				}
				this.devices.add(deviceRecord);
			}


			// An empty list is reported to Crashlytics as a non-fatal, along with whether the
			// activity was recreated from saved state. The screen still opens with nothing to
			// pick.
			if (this.devices.isEmpty()) {
				FirebaseCrashlytics.getInstance().log("saveinstance: " + (savedInstanceState != null));
				FirebaseCrashlytics.getInstance().recordException(new RuntimeException("empty list"));
			}

		// Uses the two-line system item so that both the spinner face and its drop-down rows show
		// the name and the MAC through the same bindView.
		final ArrayAdapter<DeviceRecord> mAdapter = new ArrayAdapter<DeviceRecord>(this, android.R.layout.simple_list_item_2, android.R.id.text1, devices) {
			@Override
			public View getDropDownView(final int position, View convertView, ViewGroup parent) {
				final View view = super.getDropDownView(position, convertView, parent);
				bindView(view, position);
				return view;
			}
			@NonNull
			@Override
			public View getView(final int position, View convertView, @NonNull ViewGroup parent) {
				final View view = super.getView(position, convertView, parent);
				bindView(view, position);
				return view;
			}
			public void bindView(View container, final int position) {
				final TextView nameText = container.findViewById(android.R.id.text1);
				final TextView macText = container.findViewById(android.R.id.text2);
				nameText.setSingleLine(); // make it list item size
				final DeviceRecord dr = devices.get(position);
				String name = dr.name;
				// Records with an empty or null name show the default device name string instead
				// of a blank row.
				nameText.setText((TextUtils.isEmpty(name) ? getString(R.string.default_device_name) : name));
				macText.setText(dr.getMacUpper());
			}
		};
		deviceSpinner.setAdapter(mAdapter);
		// Find the Toolbar reference
		String title = "" + getString(R.string.activity_configure);
		Toolbar toolbar = findViewById(R.id.toolbar);
		setSupportActionBar(toolbar);
		getSupportActionBar().setTitle(title);
		// Passing false sets the saved device without animation. With no match, the spinner keeps
		// its default first entry.
		if (selectedIndex != -1) {
			deviceSpinner.setSelection(selectedIndex, false);
		}
		// With zero or one device there is nothing to choose, so the spinner is disabled.
		deviceSpinner.setEnabled((devices.size() > 1));

		// init the checkbox/seekbar
		nameVisibilityBox = findViewById(R.id.cbVisibilityName);
		tempVisibilityBox = findViewById(R.id.cbVisibilityTemp);
		humVisibilityBox = findViewById(R.id.cbVisibilityHum);
		batVisibilityBox = findViewById(R.id.cbVisibilityBat);
		textSizeSeekBar = findViewById(R.id.seekBar);
		nameVisibilityBox.setChecked(isNameVisible(this, appWidgetId));
		tempVisibilityBox.setChecked(isTempVisible(this, appWidgetId));
		humVisibilityBox.setChecked(isHumVisible(this, appWidgetId));
		batVisibilityBox.setChecked(isBatVisible(this, appWidgetId));
		nameVisibilityBox.setOnCheckedChangeListener(this);
		tempVisibilityBox.setOnCheckedChangeListener(this);
		humVisibilityBox.setOnCheckedChangeListener(this);
		batVisibilityBox.setOnCheckedChangeListener(this);

		pager = findViewById(R.id.pager);
		pagerAdapter = new WidgetPagerAdapter();
		pager.setAdapter(pagerAdapter);

		// The size is applied in sp to the value and header text of each of the three preview
		// pages. The device name and last-seen texts are not resized, and pages not yet found are
		// skipped.
		textSizeSeekBar.setOnProgressChangedListener(new BubbleSeekBar.OnProgressChangedListenerAdapter() {
			@Override
			public void onProgressChanged(BubbleSeekBar bubbleSeekBar, int progress, float progressFloat, boolean fromUser) {
				float size = progress;
				for (int i = 0; i < 3; i++) {
					View view = findViewById(WidgetPagerAdapter.getPreviewViewId(i));
					if (view == null) {
						continue;
					}
					WidgetPagerAdapter.setPreviewTextSize(view.findViewById(R.id.appwidget_temp), size);
					WidgetPagerAdapter.setPreviewTextSize(view.findViewById(R.id.appwidget_hum), size);
					WidgetPagerAdapter.setPreviewTextSize(view.findViewById(R.id.appwidget_bat), size);
					WidgetPagerAdapter.setPreviewTextSize(view.findViewById(R.id.tvTempHead), size);
					WidgetPagerAdapter.setPreviewTextSize(view.findViewById(R.id.tvHumHead), size);
					WidgetPagerAdapter.setPreviewTextSize(view.findViewById(R.id.tvBatHead), size);
				}
			}
		});
		// Restores the saved size, which defaults to 12 when the widget has no stored value.
		textSizeSeekBar.setProgress(getTextSize(this, appWidgetId));

		pager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
			@Override
			public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
			}

			@Override
			public void onPageSelected(int position) {
				// Reapplies the check-box visibility to the newly shown page.
				pagerAdapter.refreshPage(position);
			}

			@Override
			public void onPageScrollStateChanged(int state) {

			}
		});
		
		// Only the button is disabled here. The menu save action stays enabled, which is why
		// saveConfig repeats the empty check itself.
		findViewById(R.id.btnSave).setEnabled(devices.size() > 0);
		// The stored layout index doubles as the page number, so 0, 1 and 2 open the matching
		// preview page.
		int layoutId = getWidgetLayout(this, appWidgetId);
		
		pager.setCurrentItem(layoutId);
		backgroundColor = getBackgroundColor(WidgetConfigureActivity.this, appWidgetId);
		textColor = getTextColor(WidgetConfigureActivity.this, appWidgetId);
	}
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
		// Create entries
		getMenuInflater().inflate(R.menu.detail, menu);
		// Shown only when the save-button preference is off, so exactly one of the toolbar action
		// and the on-screen button is visible.
		menu.findItem(R.id.action_save).setVisible(!Preferences.getDefaultPreferences().getBoolean(App.getApp().getString(R.string.key_pref_save_button), false));
		return true;
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		if (item.getItemId() == R.id.action_save) {
			saveConfig();
			return true;
		}
		// Returning false lets other menu items, such as Home, go through the framework's default
		// handling.
		return false;
	}

	@Override
	public void onClick(View v)
	{
		// Any click other than the three known buttons is treated as a programming error and
		// throws.
		switch (v.getId()) {
			case R.id.btnSave:
				saveConfig();
				break;
			case R.id.btnTextColor:
				showColorPicker(textColor, new ColorPickerListener() {
					@Override
					public void applyColor(ViewGroup parent, int newColor) {
						setTextColors(parent, newColor);
					}
					@Override
					public void onColorChanged(ColorPickerView dialog) {
						// Reached only from the dialog's OK button. The field changes here and not
						// in applyColor, so a cancelled dialog leaves textColor untouched.
						int newColor = dialog.getColor();
						textColor = newColor;
						for (int i = 0; i < 3; i++) {
							refreshPreview(WidgetConfigureActivity.this, findViewById(WidgetPagerAdapter.getPreviewViewId(i)));
						}
					}
				});
				break;
			case R.id.btnBgColor:
				showColorPicker(backgroundColor, new ColorPickerListener() {
					@Override
					public void applyColor(ViewGroup parent, int newColor) {
						((View) parent.findViewById(R.id.widget)).setBackgroundColor(newColor);
					}
					@Override
					public void onColorChanged(ColorPickerView dialog) {
						int newColor = dialog.getColor();
						// Same commit pattern as the text color: the background field changes only
						// on OK, and then all three pager previews are redrawn.
						backgroundColor = newColor;
						for (int i = 0; i < 3; i++) {
							refreshPreview(WidgetConfigureActivity.this, findViewById(WidgetPagerAdapter.getPreviewViewId(i)));
						}
					}
				});
				break;
			default:
				throw new IllegalStateException("Unexpected value: " + v.getId());
		}
	}

	/**
	 * Each setting is written with its own apply() call. The widget is then redrawn, and the
	 * activity finishes only once the user acknowledges the non-cancelable info dialog.
	 */
	public void saveConfig() {
		// Guards the menu path, where saving is possible even with no devices. The user gets the
		// setup instructions instead.
		if (deviceSpinner.getCount() <= 0) {
			Dialogs.warn(0, this, getString(R.string.appwidget_configure_instructions)).show();
			return;
		}
		try {
			// The spinner and devices share one adapter list, so the selected position maps
			// directly to the record whose MAC is stored.
			final int position = deviceSpinner.getSelectedItemPosition();
			String mac = devices.get(position).getMacUpper();
			SharedPreferences prefs = getSharedPreferences("WidgetConfig", Context.MODE_PRIVATE);
			prefs.edit().putString(getKeyPrefix(appWidgetId) + "mac", mac).apply();
			saveBooleanPref("vname", appWidgetId, nameVisibilityBox.isChecked());
			saveBooleanPref("vtemp", appWidgetId, tempVisibilityBox.isChecked());
			saveBooleanPref("vhum", appWidgetId, humVisibilityBox.isChecked());
			saveBooleanPref("vbat", appWidgetId, batVisibilityBox.isChecked());
			saveIntPref(appWidgetId, textSizeSeekBar.getProgress(), "tsize");
			// The current pager page is stored as the layout choice that getWidgetLayout returns
			// later.
			saveIntPref(appWidgetId, pager.getCurrentItem(), "wid");
			saveIntPref(appWidgetId, textColor, "col");
			saveIntPref(appWidgetId, backgroundColor, "bgc");

			AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(WidgetConfigureActivity.this);
			// It is the responsibility of the configuration activity to update the app widget
			MyAppWidgetProvider.updateAppWidget(WidgetConfigureActivity.this, appWidgetManager, appWidgetId, null);
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			builder.setMessage(R.string.info_widget);
			// Not cancelable, so the OK handler is the only way out of this dialog, and it is the
			// only place RESULT_OK is set.
			builder.setCancelable(false);
			builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					// Make sure we pass back the original appWidgetId
					Intent resultValue = new Intent();
					// The host expects the same widget id back in the result extras to accept the
					// configuration.
					resultValue.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetId);
					setResult(RESULT_OK, resultValue);
					finish();
					// A second redraw runs only when this widget already had a device that matched
					// a record at startup.
					if (selectedIndex != -1) {
						MyAppWidgetProvider.updateAppWidget(WidgetConfigureActivity.this, appWidgetManager, appWidgetId, null);
					}
				}
			});
			builder.create().show();
		} catch (Exception e) {
			// Any failure during saving, such as a bad spinner position, is recorded to
			// Crashlytics and shown as a generic error. The result stays cancelled.
			FirebaseCrashlytics.getInstance().recordException(e);
			Dialogs.warn(0, this, getString(R.string.unknown_error)).show();
		}
	}

	/**
	 * Writes the int under this widget's prefixed key. The argument order differs from
	 * saveBooleanPref, with the suffix passed last here.
	 */
	public void saveIntPref(int appWidgetId, int value, String pref) {
		SharedPreferences prefs = getSharedPreferences("WidgetConfig", Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = prefs.edit();
		editor.putInt(getKeyPrefix(appWidgetId) + pref, value).apply();
	}

	public void saveBooleanPref(String pref, int appWidgetId, boolean visible) {
		SharedPreferences prefs = getSharedPreferences("WidgetConfig", Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = prefs.edit();
		editor.putBoolean(getKeyPrefix(appWidgetId) + pref, visible).apply();
	}

	@Override
	public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
		// Whichever box changed, all three pages are refreshed so the previews stay consistent
		// when the user swipes.
		for (int i = 0; i < 3; i++) {
			pagerAdapter.refreshPage(i);
		}
	}

	/**
	 * The dialog holds its own copy of the current page's layout, so color changes preview there
	 * without touching the pager. That copy starts from the current fields, and OK passes the
	 * picker to listener.onColorChanged.
	 */
	public void showColorPicker(int color, final ColorPickerListener listener) {
		final View view = View.inflate(this, R.layout.widget_color, null);
		final ColorPickerView colorPicker = view.findViewById(R.id.colorPicker);
		colorPicker.setColor(color);
		final ViewGroup parent = view.findViewById(R.id.llWidget);
		View widgetView;
		// preview the layout of the page currently shown in the pager
		switch (pager.getCurrentItem()) {
			// Page 1 previews widget2 and page 2 previews widget3. Page 0 and any other index fall
			// back to the first layout.
			case 1:
				widgetView = View.inflate(WidgetConfigureActivity.this, R.layout.widget2, null);
				break;
			case 2:
				widgetView = View.inflate(WidgetConfigureActivity.this, R.layout.widget3, null);
				break;
			case 0:
				// same as fallback
			default:
				widgetView = View.inflate(WidgetConfigureActivity.this, R.layout.widget, null);
				break;
		}
		parent.addView(widgetView);
		// The observer gets both the listener and the dialog's preview container, which the
		// listener's applyColor implementations recolor.
		colorPicker.addColorObserver(new ColorChangeListener(listener, parent));
		parent.findViewById(R.id.widget).setBackgroundColor(backgroundColor);
		setTextColors(parent, textColor);

		AlertDialog.Builder ab = new AlertDialog.Builder(this);
		ab.setView(view);
		// Cancel has no handler, so only OK commits a color to the activity fields.
		ab.setPositiveButton(android.R.string.ok, (dialog, which) -> listener.onColorChanged(colorPicker));
		ab.setNegativeButton(android.R.string.cancel, null);
		ab.create().show();
	}

	/**
	 * The three pages are views already present in the activity layout (w1, w2, w3), so no views
	 * are inflated here. Instantiating a page only looks one up and fills it with sample data.
	 */
	public final class WidgetPagerAdapter extends PagerAdapter {
		@Override
		public int getCount() {
			// total pages
			return 3;
		}

		@Override
		public boolean isViewFromObject(View view, Object o) {
			return view == o;
		}

		@Override
		public void destroyItem(ViewGroup collection, int position, Object view) {
			// You don't have to destroy, visibility is controlled by newer instances (switch pages)
		}

		@NonNull
		@Override
		public Object instantiateItem(ViewGroup collection, int position) {
			// The lookup is done in the pager's own hierarchy. If the id is not found there,
			// refreshPreview gets null and returns without doing anything.
			int layoutId = getPreviewViewId(position);
			View v = collection.findViewById(layoutId);
			refreshPreview(WidgetConfigureActivity.this, v);

			return v;
		}

		/**
		 * Maps page 0, 1 and 2 to the preview view ids and returns 0 for any other position.
		 */
		public static int getPreviewViewId(int position) {
			int layoutId;
			switch (position) {
				case 0:
					layoutId = R.id.w1;
					break;
				case 1:
					layoutId = R.id.w2;
					break;
				case 2:
					layoutId = R.id.w3;
					break;
				default:
					layoutId = 0;
			}
			return layoutId;
		}

		/**
		 * POSITION_NONE makes ViewPager treat every page as changed on notifyDataSetChanged. It
		 * then calls destroyItem, which does nothing, and instantiateItem again, which reruns
		 * refreshPreview on the same view.
		 */
		@Override
		public int getItemPosition(@NonNull Object object) {
			return POSITION_NONE;
		}

		/**
		 * Missing views are ignored, because not every layout is guaranteed to contain every text
		 * view passed in.
		 */
		public static void setPreviewTextSize(TextView view, float size) {
			if (view == null) {
				return;
			}
			view.setTextSize(TypedValue.COMPLEX_UNIT_SP, size);
		}

		/**
		 * Refreshes all pages before telling ViewPager that the data changed.
		 */
		@Override
		public void notifyDataSetChanged() {
			for (int i = 0; i < 3; i++) {
				refreshPage(i);
			}
			super.notifyDataSetChanged();
		}

		public void refreshPage(int position) {
			View v = findViewById(getPreviewViewId(position));
			applyVisibility(v);
			// Calls the superclass method directly. Calling the override would loop back into
			// refreshPage for all three pages.
			super.notifyDataSetChanged();
		}
	}

	/**
	 * onColorChanged commits the chosen color from the picker. applyColor recolors a preview
	 * container while the picker is moving.
	 */
	public interface ColorPickerListener {
		void onColorChanged(ColorPickerView selectedColor);

		void applyColor(ViewGroup parent, int selectedColor);
	}

	/**
	 * Fills a preview with fixed sample readings formatted in the default locale. For example, hum
	 * 75.1 becomes "75.1%" and bat 95 becomes "95%", and temp may show "25,4" where comma decimals
	 * apply. The last-seen text shows the current time, and the current activity colors are
	 * applied.
	 */
	public static void refreshPreview(WidgetConfigureActivity activity, View v) {
		if (v == null) {
			return;
		}
		v.findViewById(R.id.widget).setBackgroundColor(activity.backgroundColor);
		// only work if 3 layouts are the same
		final float temp = 25.4F, hum = 75.1F, bat = 95;
		((TextView) v.findViewById(R.id.appwidget_temp)).setText(String.format(Locale.getDefault(), "%.1f%s", temp, App.getTemperatureUnit()));
		((TextView) v.findViewById(R.id.appwidget_hum)).setText(String.format(Locale.getDefault(), "%.1f%%", hum));
		((TextView) v.findViewById(R.id.appwidget_bat)).setText(String.format(Locale.getDefault(), "%.0f%%", bat));
		((TextView) v.findViewById(R.id.tvDeviceLastSeen)).setText(new SimpleDateFormat("MM.dd HH:mm:ss", Locale.getDefault()).format(new Date()));
		// Visibility is applied before coloring, but setTextColors recolors hidden text views too,
		// so a view shows the right color once it is made visible again.
		activity.applyVisibility(v);
		setTextColors(v, activity.textColor);
		// The settings icon is tinted with the text color so it matches the labels. This line
		// assumes every preview layout contains the icon.
		ImageView settingsIcon = v.findViewById(R.id.ivWidgetSettings);
		settingsIcon.setColorFilter(activity.textColor);
	}

	/**
	 * Walks the view tree depth first and sets the color on every TextView leaf, which includes
	 * TextView subclasses.
	 */
	public static void setTextColors(View v, int color) {
		// dirty hack, because we have 3 layout switched by page changes in ViewPager - R.id.w1, R.id.w2, R.id.w3
		try {
			if (v instanceof ViewGroup) {
				ViewGroup vg = (ViewGroup) v;
				for (int i = 0; i < vg.getChildCount(); i++) {
					View child = vg.getChildAt(i);
					setTextColors(child, color);
				}
			} else if (v instanceof TextView) {
				((TextView) v).setTextColor(color);
			}
		} catch (Exception ignored) {
			// Each recursive call has its own try block, so a failure in one child is logged and
			// its siblings are still recolored.
			AppLog.error(TAG, "setTextColors", ignored);
		}
	}

	/**
	 * Each metric's header and value follow the same check box, while the device name follows its
	 * own. Views absent from a layout are skipped through setViewVisible's null check.
	 */
	public void applyVisibility(View v) {
		if (v == null) {
			return;
		}
		setViewVisible((TextView) v.findViewById(R.id.tvDeviceName), nameVisibilityBox.isChecked());
		setViewVisible((TextView) v.findViewById(R.id.tvTempHead), tempVisibilityBox.isChecked());
		setViewVisible((TextView) v.findViewById(R.id.tvHumHead), humVisibilityBox.isChecked());
		setViewVisible((TextView) v.findViewById(R.id.tvBatHead), batVisibilityBox.isChecked());
		setViewVisible((TextView) v.findViewById(R.id.appwidget_temp), tempVisibilityBox.isChecked());
		setViewVisible((TextView) v.findViewById(R.id.appwidget_hum), humVisibilityBox.isChecked());
		setViewVisible((TextView) v.findViewById(R.id.appwidget_bat), batVisibilityBox.isChecked());
	}

	/**
	 * Uses GONE rather than INVISIBLE, so hidden fields free their space in the preview layout.
	 */
	public static void setViewVisible(TextView v, boolean visible) {
		if (v == null) {
			return;
		}
		v.setVisibility(visible ? View.VISIBLE : View.GONE);
	}
}
