/*
 * Binds a list of stored device records to RecyclerView cards. Each record's settings (offsets,
 * bind key, hidden flag) are combined with the latest advertisement packet that DeviceManager
 * holds for the same uppercase MAC. Each bind formats the sensor readings, dew point, packet age
 * and battery level, and greys out the card when the packet is over a minute old. A main-thread
 * Handler in each holder drives a refresh loop: attaching a view posts refreshRunnable, which
 * calls notifyItemChanged once a second while the row is shown, and detaching removes it. Clicks
 * open the chart screen, device settings after Bluetooth permission checks, or an encryption
 * warning.
 */
package ui;

import android.content.Context;
import android.content.Intent;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.core.graphics.drawable.DrawableCompat;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.talrobex.mijiabt.App;
import com.talrobex.mijiabt.R;
import com.talrobex.mijiabt.data.model.BleDevice;
import com.talrobex.mijiabt.data.model.SensorReading;
import com.talrobex.mijiabt.ui.activity.ChartActivity;
import com.talrobex.mijiabt.ui.activity.DeviceSettingsActivity;

import java.util.List;
import java.util.Locale;
import java.util.concurrent.TimeUnit;

import app.dialog.Dialogs;
import app.ble2.DeviceManager;
import app.ble2.GattSession;
import app.bluetooth.ui.BluetoothActivity;
import app.bluetooth.ui.PermissionChecker;
import app.device.db.DeviceRecord;
import app.devices.DevicesFragment;
import app.ble.AppLog;
import app.util2.Preferences;
import app.util2.ThemeColors;
import util.ViewUtils;

/**
 * A raw RecyclerView.Adapter, so each callback casts the holder to DeviceViewHolder, the only
 * holder type onCreateViewHolder makes.
 */
public final class DeviceListAdapter extends RecyclerView.Adapter {
    public final Fragment fragment;
    public final List<DeviceRecord> devices;
    /**
     * Set to true in the constructor; it picks the list card layout and puts the battery icon on
     * the right side of its text.
     */
    public final boolean useList;
    public final int textColorDisabled, textColorPrimary;
    public final int greenColor;
    /**
     * Short seconds suffix, appended to packet ages from 1 to 99 seconds.
     */
    public final String secondsUnit;

    /**
     * Theme colors and the seconds label are resolved once here rather than on every bind; the
     * fragment's context is read, so build the adapter while the fragment is attached.
     */
    public DeviceListAdapter(final DevicesFragment fragment, final List<DeviceRecord> devices) {
        super();
        this.fragment = fragment;
        this.useList = true;
        this.devices = devices;
        this.secondsUnit = App.getApp().getString(R.string.short_second);
        App.getApp().getString(R.string.short_minute);
        textColorPrimary = ThemeColors.resolveThemeColor(fragment.getContext(), android.R.attr.textColorPrimary);
        textColorDisabled = ThemeColors.resolveThemeColor(fragment.getContext(), android.R.attr.textColorPrimaryDisableOnly);
        greenColor = ContextCompat.getColor(App.getApp(), R.color.material_green_500);
    }

    /**
     * Applies the color to the text and, through a SRC_IN filter, to every compound drawable, so
     * the icons match the text; empty drawable slots are skipped.
     */
    public static void tintText(final TextView view, final int color) {

        view.setTextColor(color);
        for (Drawable icon : view.getCompoundDrawables()) {
            if (null != icon)
                icon.setColorFilter(new PorterDuffColorFilter(color, PorterDuff.Mode.SRC_IN));
        }
    }

    @Override
    public long getItemId(final int position) {
        // The ID is the adapter position, so it follows the slot rather than the device when the
        // list changes.
        return position;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(final ViewGroup parent, final int viewType) {
        final View view = LayoutInflater.from(parent.getContext()).inflate(useList ? R.layout.cardview_device : R.layout.cardview_device_grid, parent, false);
        return new DeviceViewHolder(view);
    }

    @Override
    public void onViewAttachedToWindow(final RecyclerView.ViewHolder _holder) {

        final DeviceViewHolder holder = (DeviceViewHolder) _holder;
        // Starts the one-second refresh loop for this row; onViewDetachedFromWindow cancels it, so
        // only attached rows keep refreshing.
        holder.handler.postDelayed(holder.refreshRunnable, 1000);
    }

    @Override
    public int getItemCount() {
        // A null list is shown as an empty list.
        return devices == null ? 0 : devices.size();
    }

    @Override
    public void onBindViewHolder(final RecyclerView.ViewHolder _holder, final int position) {

        // This runs again each second through refreshRunnable, so the packet age and the dead
        // state are recomputed from SystemClock on every pass.
        final DeviceViewHolder holder = (DeviceViewHolder) _holder;

        final DeviceRecord deviceDb = devices.get(position);
        // For a null record only the name and address colors are set, and the other views keep
        // what an earlier bind of this recycled holder put there.
        if (null == deviceDb) {
            tintText(holder.nameView, textColorDisabled);
            tintText(holder.addressView, textColorPrimary);
            return;
        }

        final TextView nameView = holder.nameView;
        final TextView addressView = holder.addressView;
        holder.rootView.isAttachedToWindow();

        addressView.setText(deviceDb.getMacUpper());
        addressView.setVisibility(ViewUtils.toVisibility(Preferences.getBoolean(App.getApp().getString(R.string.key_pref_appearance_mac), false)));

        // get last packet from last scan
        final GattSession session = DeviceManager.getInstance().getDevice(deviceDb.getMacUpper());
        // Packets are looked up by the uppercase MAC; without a session or a packet the card is
        // shown disabled and nothing else is bound.
        final BleDevice lastDevicePacket = session == null ? null : session.device;
        if (lastDevicePacket == null) {
            AppLog.warn("\u3fe5", "no packet for " + deviceDb.getMacUpper());
            tintText(nameView, textColorDisabled);
            tintText(addressView, textColorPrimary);
            return;
        }

        // The lock is green when the record has a non-empty bind key and red otherwise; it is only
        // tinted, and only shown, for encrypted packets.
        if (lastDevicePacket.isEncrypted()) {
            if (null != deviceDb.gson && !TextUtils.isEmpty(deviceDb.gson.bindKey)) {
                holder.lockIcon.setImageTintList(ColorStateList.valueOf(greenColor));
            } else {
                holder.lockIcon.setImageTintList(ColorStateList.valueOf(ContextCompat.getColor(App.getApp(), R.color.material_red_500)));
            }
        }

        holder.lockIcon.setVisibility(ViewUtils.toVisibility(lastDevicePacket.isEncrypted()));

        nameView.setText(App.getDeviceName(deviceDb, lastDevicePacket));

        final View bgCheckView = holder.bgCheckView;

        // 0 is View.VISIBLE: the background-check marker shows when the record's settings exist
        // and isBackgroundAdvertiseCheck() is false.
        bgCheckView.setVisibility(null != deviceDb.gson && !deviceDb.gson.isBackgroundAdvertiseCheck() ? 0 : View.GONE);

        final float offsetTemp = deviceDb.getOffsetTemp();
        final float offsetHum = deviceDb.getOffsetHum();
        final SensorReading values = lastDevicePacket.getTempValues();
        // Missing readings are logged and recorded in Crashlytics as a non-fatal exception, and
        // the value views keep their earlier contents.
        if (values == null) {
            AppLog.warn("\u3fe5", "sens=" + DeviceManager.getInstance().devices.size());
            FirebaseCrashlytics.getInstance().recordException(new RuntimeException("null t"));
        } else {
            final String t = App.formatTemperatureReading(values, offsetTemp);
            final TextView tempView = holder.tempView;
            tempView.setText(t);

            final String h = App.formatPercent(values, offsetHum);
            final TextView humView = holder.humView;
            humView.setText(h);

            final TextView dewPointView = holder.dewPointView;

            // The dew point is computed only when both readings exist and the record's settings
            // ask for it.
            if (values.hasTemperature() && values.hasHumidity() && null != deviceDb.gson && deviceDb.gson.isDrewPointVisible()) {
                dewPointView.setVisibility(View.VISIBLE);

                // approximate dew point from the corrected temperature and humidity
                final float temp = values.hasTemperature() && values.hasHumidity() ?
                        (float) ((Math.sqrt(Math.sqrt(Math.sqrt((offsetHum + values.getHumidity()) / 100f))) * (110f + (offsetTemp + values.getTemperature())) - 110f))
                        : -100;

                // Formula: the eighth root of the corrected humidity fraction, times (110 +
                // corrected temperature), minus 110. At 20° and 50 %, 0.5^(1/8) ≈ 0.917, so 0.917
                // × 130 − 110 ≈ 9.2; at 100 % it equals the temperature.
                dewPointView.setText(App.formatTemperature(temp));
            } else {
                dewPointView.setVisibility(View.GONE);
            }

            // hide humidity when the sensor reports moisture
            if (values.hasMoisture()) {
                // The visibility call from hasHumidity() below runs later, so that call decides
                // humView's final state.
                humView.setVisibility(View.GONE);
            }

            holder.serviceIdView.setVisibility(ViewUtils.toVisibility(holder.settingsButton.getTag() != null));
            // Locale.ROOT keeps the device ID digits in ASCII whatever the user's locale is.
            holder.serviceIdView.setText(String.format(Locale.ROOT, "%s %d", lastDevicePacket.getServiceType(), lastDevicePacket.getDeviceId()));

            holder.moistureView.setVisibility(ViewUtils.toVisibility(values.hasMoisture()));
            // Adding 0.f turns the value into a float, which the %.0f conversion needs; an integer
            // argument would make String.format throw.
            holder.moistureView.setText(values.hasMoisture() ? String.format(Locale.getDefault(), "%.0f%%", 0.f + values.moisture) : "");

            holder.conductivityView.setVisibility(ViewUtils.toVisibility(values.hasConductivity()));
            holder.conductivityView.setText(values.hasConductivity() ? String.format(Locale.getDefault(), "%.0f \u00b5S/cm", 0.f + values.getConductivity()) : "");

            holder.illuminanceView.setVisibility(ViewUtils.toVisibility(values.hasIlluminance()));
            holder.illuminanceView.setText(values.hasIlluminance() ? String.format(Locale.getDefault(), "%.0f lx", 0.f + values.illuminance) : "");

            holder.tempView.setVisibility(ViewUtils.toVisibility(values.hasTemperature()));
            holder.humView.setVisibility(ViewUtils.toVisibility(values.hasHumidity()));
            // When none of these readings exist, INVISIBLE (not GONE) keeps the temperature view's
            // space in the layout.
            if ((!values.hasHumidity() && !values.hasTemperature())
                    && (!values.hasConductivity() && !values.hasConductivity())
                    && !values.hasIlluminance()) {
                tempView.setVisibility(View.INVISIBLE);
            }


            // Consider device to be dead if no packets for 60 seconds
            long timeSinceLastPacketMs = SystemClock.elapsedRealtime() - lastDevicePacket.getLastSeen();
            // A last-seen value of Long.MAX_VALUE gives a negative elapsed time that the 60-second
            // test would not catch, so it is checked on its own.
            boolean dead = lastDevicePacket.getLastSeen() == Long.MAX_VALUE || 60000 < timeSinceLastPacketMs;

            if (dead) {
                // Dead cards draw the lock icon and all text in the disabled color, and live ones
                // clear the filter and use the primary color.
                holder.lockIcon.setColorFilter(textColorDisabled);
            } else {
                holder.lockIcon.clearColorFilter();
            }

            tintText(nameView, dead ? textColorDisabled : textColorPrimary);
            tintText(humView, dead ? textColorDisabled : textColorPrimary);
            tintText(addressView, dead ? textColorDisabled : textColorPrimary);
            tintText(tempView, dead ? textColorDisabled : textColorPrimary);
            tintText(holder.conductivityView, dead ? textColorDisabled : textColorPrimary);
            tintText(holder.illuminanceView, dead ? textColorDisabled : textColorPrimary);
            tintText(holder.moistureView, dead ? textColorDisabled : textColorPrimary);

            // True when getBattSaveTime() is below one hour (3,600,000 ms); the battery icon and
            // text then use the disabled color.
            final boolean batteryMeasOld = lastDevicePacket.getBattSaveTime() < 60L * 60L * 1000L;

            final long lastTimeSeen = lastDevicePacket.getLastSeen();
            final long nowMs = SystemClock.elapsedRealtime();


            final View rootView = holder.rootView;
            // A last-seen time in the future (such as Long.MAX_VALUE) or a reading without a
            // temperature clears the age text.
            if (lastTimeSeen > nowMs || !values.hasTemperature()) {
                holder.timeView.setText(null);
            } else {
                long secondsDead = TimeUnit.MILLISECONDS.toSeconds(timeSinceLastPacketMs);
                // 0-100 seconds: show seconds
                // 100 seconds - 60 minutes : show minutes and seconds
                // more than 60 minutes : show empty

                if (0 == secondsDead) {
                    // Examples: 0 s gives the "now" string, 42 s gives "42" plus the seconds
                    // suffix, 150 s gives "02:30", 3600 s gives "60:00", and 3601 s or more gives
                    // empty text.
                    holder.timeView.setText(rootView.getContext().getText(R.string.now));
                } else if (100 > secondsDead) {
                    holder.timeView.setText(String.format(Locale.getDefault(), "%d%s", secondsDead, secondsUnit));

                } else if (3600 < secondsDead) {
                    holder.timeView.setText(null);
                } else {
                    holder.timeView.setText(String.format(Locale.getDefault(), "%02d:%02d", secondsDead / 60, secondsDead % 60));
                }
            }

            // show battery level only if we have a battery value
            // otherwise icon/text
            int batteryIconId = R.drawable.ic_battery_unknown_black_24dp;
            final TextView batteryView = holder.batteryView;

            // Levels are tested from the top down, and the first match wins: 90 gives the 90 icon,
            // 60 the 60 icon, and 15 or below the alert icon.
            if (values.hasBattery()) {
                if (values.battery_level > 95) {
                    batteryIconId = R.drawable.ic_battery_full_black_24dp;
                } else if (values.battery_level > 85) {
                    batteryIconId = R.drawable.ic_battery_90_black_24dp;
                } else if (values.battery_level > 70) {
                    batteryIconId = R.drawable.ic_battery_80_black_24dp;
                } else if (values.battery_level > 55) {
                    batteryIconId = R.drawable.ic_battery_60_black_24dp;
                } else if (values.battery_level > 40) {
                    batteryIconId = R.drawable.ic_battery_50_black_24dp;
                } else if (values.battery_level > 25) {
                    batteryIconId = R.drawable.ic_battery_30_black_24dp;
                } else if (values.battery_level > 15) {
                    batteryIconId = R.drawable.ic_battery_20_black_24dp;
                } else {
                    batteryIconId = R.drawable.ic_battery_alert_black_24dp;
                }

                batteryView.setVisibility(View.VISIBLE);
                // Without a Locale argument this formats with the default locale.
                batteryView.setText(String.format("%s%%", values.battery_level));
            } else {
                batteryView.setText(null);
                // In this branch hasBattery() is false, so the view is hidden, and the
                // unknown-battery icon is still set on it below.
                batteryView.setVisibility(ViewUtils.toVisibility(values.hasBattery()));
            }


            final Context context = batteryView.getContext();
            // mutate() gives this drawable its own state, so setTint does not recolor other users
            // of the same resource.
            final Drawable icon = DrawableCompat.wrap(ContextCompat.getDrawable(context, batteryIconId)).mutate();
            final int iconColor;
            // Under the one-hour condition the icon uses the disabled color; otherwise it turns
            // red below 15 %, so a level of exactly 15 shows the alert icon in the primary color.
            if (batteryMeasOld) {
                iconColor = batteryMeasOld ? textColorDisabled : textColorPrimary;
            } else {
                iconColor = values.battery_level < 15 ? Color.RED : textColorPrimary;
            }

            icon.setTint(iconColor);

            // The arguments are left, top, right and bottom: the icon goes on the right in list
            // mode and on the left otherwise.
            batteryView.setCompoundDrawablesWithIntrinsicBounds(useList ? null : icon, null, useList ? icon : null, null);
            batteryView.setTextColor(batteryMeasOld ? textColorDisabled : textColorPrimary);

            final boolean showHidden = Preferences.isDeviceVisible();
            // Hidden devices collapse (GONE) unless the preference shows them, and when they are
            // shown, displayIcon marks them.
            rootView.setVisibility(showHidden || !deviceDb.isHidden() ? 0 : View.GONE);

            final ImageView displayIcon = holder.displayIcon;
            displayIcon.setColorFilter(textColorDisabled);
            displayIcon.setVisibility(ViewUtils.toVisibility(showHidden && deviceDb.isHidden()));
        }

    }

    @Override
    public void onViewDetachedFromWindow(final RecyclerView.ViewHolder holder) {
        DeviceViewHolder deviceViewHolder = (DeviceViewHolder) holder;
        // Stops the refresh loop started in onViewAttachedToWindow, so detached rows stop calling
        // notifyItemChanged.
        deviceViewHolder.handler.removeCallbacks(deviceViewHolder.refreshRunnable);
    }


    /**
     * Holds the card's views and its own main-thread Handler, and handles clicks on the card, the
     * settings icon and the lock icon.
     */
    public final class DeviceViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
        public final View rootView;
        public final ImageView settingsButton;
        public final ImageView displayIcon;
        public final ImageView lockIcon;

        public final TextView nameView;
        public final TextView addressView;
        public final TextView serviceIdView;
        public final TextView tempView;
        public final TextView humView;
        public final TextView timeView;
        public final TextView batteryView;
        public final TextView moistureView;
        public final View bgCheckView;
        public final TextView dewPointView;
        public Handler handler;

        DeviceViewHolder(final View view) {
            super(view);


            this.rootView = view;
            this.addressView = view.findViewById(R.id.tvAddress);
            this.serviceIdView = view.findViewById(R.id.tvD);
            this.nameView = view.findViewById(R.id.tvName);
            this.tempView = view.findViewById(R.id.tvTemp);
            this.humView = view.findViewById(R.id.tvHum);
            this.timeView = view.findViewById(R.id.tvTime);
            this.batteryView = view.findViewById(R.id.tvBat);
            this.moistureView = view.findViewById(R.id.tvMoisture);
            this.illuminanceView = view.findViewById(R.id.tvIlluminance);
            this.conductivityView = view.findViewById(R.id.tvConductivity);
            this.dewPointView = view.findViewById(R.id.tvDrewPoint);
            this.settingsButton = view.findViewById(R.id.ivSettings);
            this.displayIcon = view.findViewById(R.id.ivDisplay);
            this.lockIcon = view.findViewById(R.id.ivLock);
            this.bgCheckView = view.findViewById(R.id.ivBgCheck);
            settingsButton.setOnClickListener(this);
            settingsButton.setOnLongClickListener(new TagLongClickListener(this, 0));
            lockIcon.setOnClickListener(this);
            view.setOnClickListener(this);
            // handler has no initializer, so it is always null here and a main-looper Handler is
            // made for each holder.
            if (handler == null)
                handler = new Handler(Looper.getMainLooper());
        }

        @Override
        public void onClick(final View view) {

            final int i = getAdapterPosition();
            // The range check skips clicks while the position is NO_POSITION (-1) or past the end
            // of a list that has shrunk.
            if (i >= 0 && devices.size() > i) {

                final String mac = devices.get(i).getMacUpper();
                if (view.getId() == R.id.ivSettings) {

                    final Context context = fragment.requireActivity();
                    // BLUETOOTH_SCAN is requested first, then BLUETOOTH_CONNECT; settings open
                    // only when both checks pass. The cast requires the host activity to be a
                    // BluetoothActivity.
                    if (!PermissionChecker.canScanBluetooth(context)) {
                        ((BluetoothActivity) context).requestPermission("android.permission.BLUETOOTH_SCAN");
                    } else if (!PermissionChecker.canConnectBluetooth(context)) {
                        ((BluetoothActivity) context).requestPermission("android.permission.BLUETOOTH_CONNECT");
                    } else {
                        Intent intent = new Intent(context, DeviceSettingsActivity.class);
                        intent.putExtra("mac", mac);
                        context.startActivity(intent);
                    }
                } else if (view.getId() == R.id.cardview_device) {
                    // A click on the card root opens the chart screen with the MAC and the adapter
                    // position as extras.
                    Intent intent = new Intent(rootView.getContext(), ChartActivity.class);
                    intent.putExtra("mac", mac);
                    intent.putExtra("pos", i);
                    rootView.getContext().startActivity(intent);
                } else if (view.getId() == R.id.ivLock) {

                    final Context context = view.getContext();
                    // A click on the lock shows the encryption warning dialog.
                    Dialogs.warn(1, context, context.getString(R.string.warn_encrypred)).show();
                }


            }
        }

        /**
         * Re-binds this row through notifyItemChanged and posts itself again one second later, for
         * as long as the row stays shown.
         */
        public final Runnable refreshRunnable = () -> {
            int i = getAdapterPosition();

            View row = itemView;
            row.isAttachedToWindow();

            // Once the holder has no adapter position, the loop ends without reposting.
            if (i == RecyclerView.NO_POSITION) {
                return;
            }

            // isShown() is true only if this view and all its ancestors are visible, so a hidden
            // row or a hidden list ends the loop.
            if (row.isShown()) {
                final int position = getAdapterPosition();
                getOuterAdapter().notifyItemChanged(position);

                // repeat every second while the item is shown
                if (handler != null)
                    handler.postDelayed(this.refreshRunnable, 1000);
            }
        };

        /**
         * Returns the enclosing adapter, so the runnable can notify it of changes.
         */
        private DeviceListAdapter getOuterAdapter() {
            return DeviceListAdapter.this;
        }


        public final TextView conductivityView;
        public final TextView illuminanceView;


    }
}
