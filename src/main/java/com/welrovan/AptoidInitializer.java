/*
 * Creates the AppCoins ads SDK with debug off, stores it in the static AdsHolder.sdk field, then
 * initializes it with the application context.
 */
package com.welrovan;

import android.app.Application;
import android.content.Context;
import android.content.pm.PackageManager;

import com.asf.appcoins.sdk.ads.AppCoinsAds;
import com.asf.appcoins.sdk.ads.AppCoinsAdsBuilder;

import java.util.Collections;
import java.util.List;

import startup.ModuleInitializer;

import ads.AdsHolder;

public class AptoidInitializer implements ModuleInitializer {

  @Override public final Object initializeAds(Context context) {
    Application application = (Application) context.getApplicationContext();
    AppCoinsAds appCoinsAds = new AppCoinsAdsBuilder().withDebug(false)
        .createAdvertisementSdk(application);
    // Stored before init, so the holder keeps the instance even when init throws.
    AdsHolder.sdk = appCoinsAds;
    try {
      appCoinsAds.init(application);
    } catch (PackageManager.NameNotFoundException e) {
      // A missing package is only logged, and the method still returns null.
      e.printStackTrace();
    }
    return null;
  }

  @Override public final List<Class<? extends ModuleInitializer<?>>> dependencies() {
    // No other initializer is listed as a dependency.
    return Collections.emptyList();
  }
}
