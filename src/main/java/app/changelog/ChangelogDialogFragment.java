/*
 * Shows the changelog in a dialog built from a ChangelogBuilder that arrives as the "builder"
 * argument. onCreate must read that builder before onCreateDialog uses it for the title, the
 * button texts and the adapter. onCreateDialog starts a ChangelogLoadTask that fills the list
 * while the dialog is open, and onDestroy cancels that task. Dismissing the dialog runs the
 * optional onDismissTask.
 */
package app.changelog;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.widget.ProgressBar;

import androidx.fragment.app.DialogFragment;
import androidx.recyclerview.widget.RecyclerView;

import com.talrobex.mijiabt.R;

import app.changelog.core.ChangelogBuilder;
import app.changelog.core.ChangelogUtils;

public class ChangelogDialogFragment extends DialogFragment {
  public static final int REQUEST_CODE = 0;
  public ChangelogBuilder builder;
  /**
   * Kept so that onDestroy can cancel the load if the fragment goes away first.
   */
  public ChangelogLoadTask loadTask = null;
  /** Run when the dialog is dismissed (MainActivity stores the changelog version then). */
  public Runnable onDismissTask;

  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    // getArguments() returns null when no arguments were set, so the fragment must be created with
    // a Bundle holding a parcelable under "builder".
    builder = getArguments().getParcelable("builder");
  }

  @Override
  public void onDestroy() {
    final var task = loadTask;
    if (task != null) {
      task.cancel(true);
    }
    super.onDestroy();
  }

  @Override
  public Dialog onCreateDialog(Bundle savedInstanceState) {
    // With no custom title, the resource string is formatted with the app's version name.
    final var title =
        builder.title == null
            ? getContext().getString(R.string.changelog_dialog_title, ChangelogUtils.versionName(getContext()))
            : builder.title;
    final var positiveText = builder.positiveText != null ? builder.positiveText : getContext().getString(R.string.changelog_dialog_button);
    final var neutralText = builder.neutralText != null ? builder.neutralText : getContext().getString(R.string.changelog_dialog_rate);

    final var activity = getActivity();
    final var dialogBuilder = new AlertDialog.Builder(activity)
        .setTitle(title)
        .setPositiveButton(positiveText, new DialogButtonListener(0));

    // The neutral button is added only when the builder asks for it; its listener of kind 0 runs
    // the rate action.
    if (builder.showRateButton) {
      dialogBuilder.setNeutralButton(neutralText, new DialogActionListener(this, 0));
    }

    final var view = activity.getLayoutInflater().inflate(R.layout.changelog_dialog, null, false);

    final var progressView = (ProgressBar) view.findViewById(R.id.pbLoading);
    final var recyclerView = (RecyclerView) view.findViewById(R.id.rvChangelog);

    // The adapter is built against the inflated RecyclerView before the load task is given that
    // adapter.
    final var adapter = builder.buildAdapter(recyclerView);

    // Start loading changelog
    loadTask = new ChangelogLoadTask(getContext(), progressView, adapter, builder);
    // Loading starts while the dialog is still being built, and the task receives the progress bar
    // and adapter created above.
    loadTask.execute();

    dialogBuilder.setView(view);

    return dialogBuilder.create();
  }

  @Override
  public void onDismiss(DialogInterface dialog) {
    super.onDismiss(dialog);
    if (onDismissTask != null) {
      onDismissTask.run();
    }
  }
}
