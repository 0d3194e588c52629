/*
 * Turns a loaded Firestore help document into a dialog. The snapshot is mapped to HelpPojo, and
 * its items list is fed to HelpAdapter, with an empty list when the document or its items are
 * missing.
 */
package app.bluetooth.ui;

import androidx.appcompat.app.AlertDialog;

import com.google.android.gms.tasks.OnSuccessListener;
import com.google.firebase.firestore.DocumentSnapshot;
import com.talrobex.mijiabt.R;
import com.talrobex.mijiabt.data.model.HelpPojo;
import com.talrobex.mijiabt.ui.activity.AboutActivity;

import java.util.Collections;

import ui.HelpAdapter;

/** Shows the help document (help/help) as a list of the items meant for this version. */
public final class HelpLoadListener implements OnSuccessListener<DocumentSnapshot> {
    public final AboutActivity activity;

    public HelpLoadListener(AboutActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onSuccess(DocumentSnapshot snapshot) {
        // A late answer is dropped once the about screen is finishing, so no dialog outlives its
        // activity.
        if (activity.isFinishing()) {
            return;
        }
        final HelpPojo help = snapshot.toObject(HelpPojo.class);
        new AlertDialog.Builder(activity)
                .setTitle(R.string.about_help)
                .setAdapter(new HelpAdapter(help == null || help.items == null ? Collections.emptyList() : help.items), null)
                .setPositiveButton(android.R.string.ok, null)
                .show();
    }
}
