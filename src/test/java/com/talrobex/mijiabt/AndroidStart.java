package com.talrobex.mijiabt;

import android.app.Application;
import android.content.ContentProvider;
import android.content.pm.PackageManager;
import android.content.pm.ProviderInfo;

import androidx.work.impl.WorkManagerImpl;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

/** What Android does for the app before its first activity, service or receiver runs. */
public final class AndroidStart {
    /** Creates the manifest's content providers (WorkManager's initializer among them). */
    public static void providers() throws Exception {
        // WorkManager keeps its instance in a static that outlives one test's Application.
        WorkManagerImpl.setDelegate(null);
        Application app = RuntimeEnvironment.getApplication();
        ProviderInfo[] providers = app.getPackageManager().getPackageInfo(app.getPackageName(), PackageManager.GET_PROVIDERS).providers;
        for (ProviderInfo p : providers == null ? new ProviderInfo[0] : providers) {
            Robolectric.setupContentProvider(Class.forName(p.name).asSubclass(ContentProvider.class), p.authority);
        }
    }
}
