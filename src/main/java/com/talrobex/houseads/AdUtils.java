/*
 * Helper routines for the house ads: readAdsFromRaw loads a raw JSON array resource and turns each
 * object into a HouseAd through parseAd, while the other methods derive values from a single ad or
 * resource name. The class keeps no state, so its methods may be called in any order.
 */
package com.talrobex.houseads;

import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class AdUtils {

    public static String getDrawableUri(Context context, String name) {
        int imageResId = context.getResources().getIdentifier(
                name,
                "drawable",
                context.getPackageName());

        if (imageResId != 0) {
            return Uri.parse(ContentResolver.SCHEME_ANDROID_RESOURCE + "://"
                    + context.getResources().getResourcePackageName(imageResId) + '/'
                    + context.getResources().getResourceTypeName(imageResId) + '/'
                    + context.getResources().getResourceEntryName(imageResId)).toString();
        }
        return null;
    }

    /**
     * referrer is appended as is right after the package name, so "&referrer=x" gives
     * details?id=<package>&referrer=x; pass an empty string for none.
     */
    public static void openAppStore(Context context, HouseAd ad, String referrer) {
        String url = "market://details?id=" + ad.getPackageName() +
                referrer;
        Intent playIntent = new Intent(Intent.ACTION_VIEW,
                Uri.parse(url));
        // NEW_TASK lets the launch work from a non-Activity context.
        playIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        playIntent.addFlags(Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED);
        playIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);

        url = "https://play.google.com/store/apps/details?id="
                + ad.getPackageName() + referrer;
        Intent playIntentWeb = new Intent(Intent.ACTION_VIEW,
                Uri.parse(url));
        playIntentWeb.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        playIntentWeb.addFlags(Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED);
        playIntentWeb.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        // The market: link is tried first; if starting it throws, e.g. with no handler installed,
        // the web page is tried, and a second failure is dropped without notice.
        try {
            context.startActivity(playIntent);
        } catch (Exception exception) {
            try {
                context.startActivity(playIntentWeb);
            } catch (Exception ignore) {
            }
        }
    }

    public static String getUnderscoredPackageName(HouseAd ad) {
        // replaceAll takes a regex, so the dot is escaped: "com.example.app" becomes
        // "com_example_app".
        return ad.getPackageName().replaceAll("\\.", "_");
    }

    public static ArrayList<HouseAd> readAdsFromRaw(final int resourceId, final Context context) {
        final InputStream is = context.getResources().openRawResource(resourceId);
        final Reader rd = new InputStreamReader(is);
        final BufferedReader reader = new BufferedReader(rd);
        StringBuilder text = new StringBuilder();
        String line;
        try {
            // Lines are joined with no newline between them; JSON needs none outside strings.
            while ((line = reader.readLine()) != null) {
                text.append(line);
            }
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            try {
                reader.close();
            } catch (IOException ignored) {
            }
        }
        String json = text.toString();
        ArrayList<HouseAd> houseAds = new ArrayList<>();
        // A malformed array or any entry that fails to parse ends the loop; ads parsed before it
        // are kept, so the result may be partial or empty but is never null.
        try {
            JSONArray array = new JSONArray(json);
            for (int i = 0; i < array.length(); i++) {
                JSONObject obj = array.getJSONObject(i);
                houseAds.add(parseAd(obj));
            }
        } catch (Exception exception) {
        }

        return houseAds;
    }

    public static HouseAd parseAd(JSONObject obj) throws JSONException {

        // package, appName and shortDesc are required, since getString throws JSONException when a
        // key is missing; the opt calls fall back to "", false and 0.
        String pckg = obj.getString("package");
        String appName = obj.getString("appName");
        String shortDesc = obj.getString("shortDesc");
        String longDesc = obj.optString("longDesc");
        String img = obj.optString("icon");
        String url = obj.optString("url");
        boolean border = obj.optBoolean("firstTimeBorder", false);
        // optInt reads the value as an int before it is widened to long.
        long countdown = obj.optInt("countdownMillis", 0);


        HouseAd ad = new HouseAd();
        if (pckg != null) {
            HouseAd.setAppIcon(ad, img);
            HouseAd.setUrl(ad, url);
            HouseAd.setAppName(ad, appName);
            HouseAd.setAppShortDescription(ad, shortDesc);
            HouseAd.setAppLongDescription(ad, longDesc);
            HouseAd.setPackageName(ad, pckg);
            HouseAd.setFirstTimeBorder(ad, border);
            HouseAd.setCountdownMillis(ad, countdown);
            HouseAd.resetBlinkTime(ad);
        } else {
            throw new RuntimeException("Packagename is not set");
        }
        return ad;
    }
}
