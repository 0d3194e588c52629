// Stand-in for the Google Drive screens of Play services (the Drive Android API is shut down):
// "create" saves the new file's contents and metadata in the local folder; "open" lists the
// folder's files that match the filter, newest first, and answers the one the user taps.
package com.google.android.gms.drive;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import com.google.android.gms.drive.query.Filter;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.UUID;

public class DriveActivity extends Activity {
    static final String ACTION_CREATE = "com.google.android.gms.drive.CREATE_FILE";
    static final String ACTION_OPEN = "com.google.android.gms.drive.OPEN_FILE";
    static final String EXTRA_CONTENTS = "contents";
    static final String EXTRA_TITLE = "title";
    static final String EXTRA_MIME_TYPE = "mimeType";
    static final String EXTRA_FILTER = "filter";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        File folder = Drive.folder(this);
        Intent intent = getIntent();
        // Unlike the Play services create-file screen, which lets the user choose the folder and
        // title, this saves at once and shows nothing; when the metadata write or the rename
        // fails, no result is set, so the caller receives RESULT_CANCELED.
        if (ACTION_CREATE.equals(intent.getAction())) {
            String id = UUID.randomUUID().toString();
            Properties metadata = new Properties();
            metadata.setProperty(EXTRA_TITLE, intent.getStringExtra(EXTRA_TITLE));
            metadata.setProperty(EXTRA_MIME_TYPE, intent.getStringExtra(EXTRA_MIME_TYPE));
            File contents = new File(intent.getStringExtra(EXTRA_CONTENTS));
            try (OutputStream out = new FileOutputStream(new File(folder, id + ".meta"))) {
                metadata.store(out, null);
            } catch (IOException e) {
                finish();
                return;
            }
            if (contents.renameTo(new File(folder, id))) {
                answer(id);
            }
            finish();
            return;
        }
        setTitle(intent.getStringExtra(EXTRA_TITLE));
        Filter filter = (Filter) intent.getSerializableExtra(EXTRA_FILTER);
        List<File> files = new ArrayList<>();
        for (File file : folder.listFiles()) {
            if (!file.getName().endsWith(".meta") && (filter == null || filter.matches(metadata(file)))) {
                files.add(file);
            }
        }
        files.sort((a, b) -> Long.compare(b.lastModified(), a.lastModified()));
        List<String> rows = new ArrayList<>();
        for (File file : files) {
            rows.add(metadata(file).get(EXTRA_TITLE) + "  " + DateFormat.getDateTimeInstance().format(new Date(file.lastModified())));
        }
        ListView list = new ListView(this);
        list.setAdapter(new ArrayAdapter<>(this, android.R.layout.simple_list_item_1, rows));
        list.setOnItemClickListener((parent, view, position, rowId) -> {
            answer(files.get(position).getName());
            finish();
        });
        setContentView(list);
    }

    private void answer(String id) {
        setResult(RESULT_OK, new Intent().putExtra(OpenFileActivityOptions.EXTRA_RESPONSE_DRIVE_ID, new DriveId(id)));
    }

    private static Map<String, String> metadata(File file) {
        Properties properties = new Properties();
        try (InputStream in = new FileInputStream(file.getPath() + ".meta")) {
            properties.load(in);
        } catch (IOException e) {
            // a file without metadata matches no field
        }
        Map<String, String> map = new HashMap<>();
        for (String name : properties.stringPropertyNames()) {
            map.put(name, properties.getProperty(name));
        }
        return map;
    }
}
