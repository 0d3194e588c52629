// Stand-in for a piece of the MFlisar changelog library (not served), under the package the
// in-tree pieces (app/changelog, ui/items) name.
package app.changelog;

import android.content.Context;
import android.os.AsyncTask;
import android.util.Xml;
import android.view.View;
import android.widget.ProgressBar;

import org.xmlpull.v1.XmlPullParser;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

import app.changelog.api.ChangelogItem;
import app.changelog.core.ChangelogBuilder;
import app.changelog.model.ChangelogFooterItem;
import app.changelog.model.ChangelogTextItem;
import app.changelog.model.ChangelogVersionItem;

/**
 * Reads res/raw/changelog.xml (&lt;release versionName versionCode date&gt; holding one element per
 * entry, named after its section, with an optional filter attribute) in the background and fills
 * the adapter: the newest release open, older ones behind one "more" row. Releases at or below
 * builder.minVersionToShow and entries the builder's filter rejects are left out.
 */
public class ChangelogLoadTask extends AsyncTask<Void, Void, List<ChangelogItem>> {
    private final Context context;
    private final ProgressBar progress;
    private final ChangelogAdapter adapter;
    private final ChangelogBuilder builder;

    public ChangelogLoadTask(Context context, ProgressBar progress, ChangelogAdapter adapter, ChangelogBuilder builder) {
        this.context = context.getApplicationContext();
        this.progress = progress;
        this.adapter = adapter;
        this.builder = builder;
    }

    @Override
    protected List<ChangelogItem> doInBackground(Void... voids) {
        final List<ChangelogItem> items = new ArrayList<>();
        final List<ChangelogItem> older = new ArrayList<>();
        final int id = context.getResources().getIdentifier("changelog", "raw", context.getPackageName());
        if (id == 0) return items;
        try (InputStream in = context.getResources().openRawResource(id)) {
            final XmlPullParser parser = Xml.newPullParser();
            parser.setInput(in, "UTF-8");
            List<ChangelogItem> target = null;
            for (int e = parser.getEventType(); e != XmlPullParser.END_DOCUMENT; e = parser.next()) {
                if (e != XmlPullParser.START_TAG || parser.getDepth() < 2) continue;
                if (parser.getDepth() == 2 && "release".equals(parser.getName())) {
                    final int code = Integer.parseInt(parser.getAttributeValue(null, "versionCode"));
                    target = code <= builder.minVersionToShow ? null : items.isEmpty() ? items : older;
                    if (target != null) {
                        target.add(new ChangelogVersionItem(parser.getAttributeValue(null, "versionName"),
                                parser.getAttributeValue(null, "date"), code));
                    }
                } else if (parser.getDepth() == 3 && target != null) {
                    final String section = parser.getName();
                    final String filter = parser.getAttributeValue(null, "filter");
                    final ChangelogTextItem row = new ChangelogTextItem(parser.nextText().trim(), section, filter);
                    if (builder.filter == null || builder.filter.matches(row)) target.add(row);
                }
            }
        } catch (Exception e) {
            return items;
        }
        if (!older.isEmpty()) items.add(new ChangelogFooterItem(older));
        return items;
    }

    @Override
    protected void onPostExecute(List<ChangelogItem> result) {
        adapter.items.clear();
        adapter.items.addAll(result);
        adapter.notifyDataSetChanged();
        progress.setVisibility(View.GONE);
    }
}
