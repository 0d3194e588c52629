// Stand-in for the Google Drive Android API (shut down): a condition on a file's metadata.
package com.google.android.gms.drive.query;

import java.io.Serializable;
import java.util.Map;

public interface Filter extends Serializable {
    boolean matches(Map<String, String> metadata);
}
