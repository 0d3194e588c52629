/*
 * Shows scanned Bluetooth LE devices as rows of name, MAC and signal strength, and lets the user
 * save an unsaved one under a chosen name. The public devices map is the row source. The adapter
 * only reads it, and while attached it re-binds every row on a timer so that new scan results and
 * RSSI changes appear. A database observer copies the saved devices' MACs into knownAddresses,
 * which hides the add icon on saved rows. Tapping a row opens a naming dialog whose OK handling
 * lives in RenameDialogListener.
 */
package ui;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.core.text.HtmlCompat;
import androidx.lifecycle.Observer;
import androidx.recyclerview.widget.RecyclerView;

import app.device.db.DeviceRecord;

import com.clj.fastble.data.BleDevice;
import com.talrobex.mijiabt.App;
import com.talrobex.mijiabt.R;
import com.talrobex.mijiabt.data.db.AppDatabaseRoom;

import java.util.List;
import java.util.Locale;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentSkipListSet;

public final class DeviceListAdapter2 extends RecyclerView.Adapter {

    /**
     * Rows follow this map's iteration order, not its key order, and onBindViewHolder looks each
     * row up by that order.
     */
    public final ConcurrentHashMap<String, BleDevice> devices = new ConcurrentHashMap();
    public final Handler handler = new Handler(Looper.getMainLooper());
    /**
     * Each run posts itself again, so once started it re-binds all rows every 1.5 s until
     * onDetachedFromRecyclerView removes it. Posting it a second time would start a second loop.
     */
    public final Runnable refreshRunnable = new Runnable() {
        @Override
        public final void run() {
            DeviceListAdapter2 adapter = DeviceListAdapter2.this;
            adapter.notifyDataSetChanged();
            adapter.handler.postDelayed(this, 1500L);
        }
    };
    /**
     * Holds the MACs of stored records in the form getMacUpper returns them. Each bind tests the
     * row's getMac against this set.
     */
    public final ConcurrentSkipListSet<String> knownAddresses = new ConcurrentSkipListSet<>();
    public final Observer devicesObserver = new Observer() {
        @Override
        public final void onChanged(Object value) {
            List<DeviceRecord> records = (List<DeviceRecord>) value;
            DeviceListAdapter2 adapter = DeviceListAdapter2.this;
            // The set is rebuilt from scratch on every change, so deleted records drop out. An
            // empty list clears every mark and shows every add icon.
            adapter.knownAddresses.clear();
            for (DeviceRecord record : records) {
                adapter.knownAddresses.add(record.getMacUpper());
            }
            adapter.notifyDataSetChanged();
        }
    };

    @Override
    public final RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return new DeviceHolder(LayoutInflater.from(parent.getContext())
                .inflate(R.layout.listitem_bt_device, parent, false));
    }

    @Override
    public final void onAttachedToRecyclerView(RecyclerView recyclerView) {
        // The first redraw comes after 1 s, and the runnable then reschedules itself every 1.5 s.
        handler.postDelayed(refreshRunnable, 1000L);
        app.device.db.DeviceDao dao = AppDatabaseRoom.getInstance(App.getApp()).deviceDao();
        // observeForever has no lifecycle owner, so the observer stays registered until
        // onDetachedFromRecyclerView removes it with the same instance.
        dao.getTracker().observeForever(devicesObserver);
    }

    @Override
    public final int getItemCount() {
        return devices.size();
    }

    @Override
    public final void onBindViewHolder(RecyclerView.ViewHolder viewHolder, int position) {
        DeviceHolder holder = (DeviceHolder) viewHolder;
        // The values are copied on every bind, so position indexes a snapshot of the current
        // iteration order and must be below that snapshot's length.
        BleDevice[] values = devices.values().toArray(new BleDevice[0]);
        BleDevice item = values[position];
        // The tag carries the bound device to DeviceHolder.onClick, which reads it back from the
        // row.
        holder.itemView.setTag(item);

        String name = null;
        if (item.getDevice() != null) {
            name = item.getDevice().getName();
        }
        holder.nameView.setText(name);
        holder.addressView.setText(item.getMac());
        // The RSSI is negated and a minus sign is put in front: an RSSI of -67 gives "-67dB".
        String rssiString = String.format(Locale.getDefault(), "-%ddB", -item.getRssi());
        holder.rssiView.setText(rssiString);
        boolean known = knownAddresses.contains(item.getMac());
        View view = holder.addButton;
        // A saved device gets an invisible icon with no listener. The row itself still opens
        // onClick, which then returns early.
        if (known) {
            view.setVisibility(View.INVISIBLE);
            view.setOnClickListener(null);
        } else {
            view.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public final void onDetachedFromRecyclerView(RecyclerView recyclerView) {
        app.device.db.DeviceDao deviceDao = AppDatabaseRoom.getInstance(App.getApp()).deviceDao();
        deviceDao.getTracker().removeObserver(devicesObserver);
        handler.removeCallbacks(refreshRunnable);
    }

    /**
     * Holds the views of one row. The whole row, not only the add icon, is the click target.
     */
    public final class DeviceHolder extends RecyclerView.ViewHolder implements View.OnClickListener {

        public final TextView nameView;
        public final TextView addressView;
        public final TextView rssiView;
        public final View addButton;

        public DeviceHolder(View itemView) {
            super(itemView);
            nameView = itemView.findViewById(R.id.tvName);
            addressView = itemView.findViewById(R.id.tvAddress);
            rssiView = itemView.findViewById(R.id.tvRssi);
            addButton = itemView.findViewById(R.id.ivAdd);

            itemView.setOnClickListener(this);
        }

        @Override
        public void onClick(View view) {
            Context context = view.getContext();
            View row = this.itemView;
            BleDevice item = (BleDevice) row.getTag();
            app.device.db.DeviceDao dao = AppDatabaseRoom.getInstance(context).deviceDao();
            // If this MAC is already saved, the click ends here and no dialog appears.
            DeviceRecord record = dao.findByMac(item.getMac());
            if (record != null) {
                return;
            }

            StringBuilder msgBuilder = new StringBuilder("<b>");
            String deviceName;
            if (item.getDevice() != null) {
                deviceName = item.getDevice().getName();
            }
            else {
                deviceName = null;
            }
            // A device with no name gives an empty bold part, as in "<b></b> (MAC)".
            msgBuilder.append(deviceName == null ? "" : deviceName);

            msgBuilder.append("</b> (")
                    .append(item.getMac())
                    .append(")");
            // The bold markup is passed as a format argument and rendered by HtmlCompat below, so
            // the name appears bold inside the resource text.
            String message = context.getString(R.string.msg_sensor_name, msgBuilder.toString());
            LayoutInflater inflater = LayoutInflater.from(row.getContext());
            View dialogView = inflater.inflate(R.layout.view_sensor_name, null);
            TextView messageView = dialogView.findViewById(android.R.id.text1);
            EditText nameInput = dialogView.findViewById(R.id.edtName);
            messageView.setText(HtmlCompat.fromHtml(message, HtmlCompat.FROM_HTML_MODE_LEGACY));

            AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(context);
            dialogBuilder.setTitle(R.string.title_pref_devicesettings_name);
            dialogBuilder.setView(dialogView);

            dialogBuilder.setNegativeButton(android.R.string.cancel, null);
            // Both listeners are null here. RenameDialogListener swaps the OK button's listener
            // once the dialog is shown, so tapping OK no longer dismisses the dialog by itself,
            // and the dialog can stay open on bad input. Cancel keeps the default dismissal.
            dialogBuilder.setPositiveButton(android.R.string.ok, null);
            AlertDialog dialog = dialogBuilder.create();

            dialog.setOnShowListener(new RenameDialogListener(dialog, nameInput, item, context));
            dialog.show();
        }
    }
}
