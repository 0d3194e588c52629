// Stand-in for the motorro AppUpdateWrapper library (com.motorro.appupdatewrapper, not served).
package com.motorro.appupdatewrapper;

public interface AppUpdateWrapper {
    /** Passes an activity result on; true when it was the update flow's own. */
    boolean checkActivityResult(int requestCode, int resultCode);

    /** The user agreed to install the downloaded update. */
    void userConfirmedUpdate();
}
