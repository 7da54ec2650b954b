/*
 * The update check: at most once a day, reads the JSON file at Cfg.update() off the UI thread and,
 * when it offers a higher versionCode, shows a dialog whose button opens its url. After the app
 * was updated, afterReplaced posts a notice with the installed versionName.
 */
package app.lingo;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.widget.Toast;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

final class UpdateCheck {
    /** The small icon of the notice that afterReplaced posts. */
    static int SMALL_ICON;
    static final long DAY = 24 * 60 * 60 * 1000L;
    private static final String CHANNEL = "updates";

    private UpdateCheck() {}

    static void auto(Activity a) {
        String address = Cfg.update();
        if (address.isEmpty()) return;
        SharedPreferences prefs = a.getSharedPreferences("update", Context.MODE_PRIVATE);
        long now = System.currentTimeMillis();
        if (now - prefs.getLong("checked", 0) < DAY) return;
        new Thread(() -> {
            try {
                JSONObject offer = new JSONObject(read(address));
                // Only a good read counts as the day's check, so a failed one is tried again.
                prefs.edit().putLong("checked", now).apply();
                if (offer.getLong("versionCode") <= installed(a).versionCode) return;
                String name = offer.getString("versionName"), url = offer.getString("url");
                a.runOnUiThread(() -> {
                    if (!a.isFinishing()) offer(a, name, url);
                });
            } catch (IOException | JSONException | PackageManager.NameNotFoundException e) {
                // nothing is shown; the next start tries again
            }
        }).start();
    }

    private static void offer(Activity a, String name, String url) {
        new AlertDialog.Builder(a)
                .setTitle(a.getString(R.string.update_title, name))
                .setPositiveButton(R.string.update_get, (d, w) -> {
                    try { a.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url))); }
                    catch (ActivityNotFoundException e) {
                        Toast.makeText(a, R.string.no_browser, Toast.LENGTH_LONG).show();
                    }
                })
                .setNegativeButton(R.string.update_later, null)
                .show();
    }

    private static String read(String address) throws IOException {
        HttpURLConnection c = (HttpURLConnection) new URL(address).openConnection();
        c.setConnectTimeout(10000);
        c.setReadTimeout(10000);
        try (InputStream in = c.getInputStream()) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            in.transferTo(out);
            return out.toString("UTF-8");
        } finally {
            c.disconnect();
        }
    }

    private static PackageInfo installed(Context c) throws PackageManager.NameNotFoundException {
        return c.getPackageManager().getPackageInfo(c.getPackageName(), 0);
    }

    static void afterReplaced(Context c) {
        NotificationManager nm = c.getSystemService(NotificationManager.class);
        nm.createNotificationChannel(new NotificationChannel(CHANNEL, c.getString(R.string.updates),
                NotificationManager.IMPORTANCE_DEFAULT));
        String version;
        try { version = installed(c).versionName; }
        catch (PackageManager.NameNotFoundException e) { version = ""; }
        nm.notify(1, new Notification.Builder(c, CHANNEL)
                .setSmallIcon(SMALL_ICON)
                .setContentTitle(c.getString(R.string.app_name))
                .setContentText(c.getString(R.string.updated, version))
                .build());
    }
}
