/*
 * Shows a horizontal progress dialog, downloads the url on a new thread into the app's external
 * Downloads folder as update.apk, and counts progress in KB. Back on the UI thread it dismisses
 * the dialog and either opens the package installer through a FileProvider content URI or shows a
 * failure toast.
 */
package com.sysavan.biggerteaching.util;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;
import android.widget.Toast;

import androidx.core.content.FileProvider;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Downloads the APK that the version check names and hands it to the package installer.
 */
public class UpdateAppUtil {
    public static final String APK_NAME = "update.apk";

    /**
     * A forced update (isForce != 0) keeps the progress dialog up until the download ends.
     */
    public static void downLoadApk(final Activity activity, final String url, int isForce) {
        // Without an activity or url nothing starts and no dialog is shown.
        if (activity == null || url == null) {
            return;
        }
        final ProgressDialog dialog = new ProgressDialog(activity);
        dialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
        dialog.setMessage("正在下载新版本");
        // A non-forced dialog can be dismissed with back, but the download still runs to the end.
        dialog.setCancelable(isForce == 0);
        dialog.show();
        // The same name is used every time, so each download overwrites the last.
        final File apk = new File(activity.getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS), APK_NAME);
        new Thread(new Runnable() {
            @Override
            public void run() {
                final boolean ok = download(url, apk, dialog);
                // The dialog and the installer have to be handled on the UI thread.
                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        dialog.dismiss();
                        if (ok) {
                            install(activity, apk);
                        } else {
                            Toast.makeText(activity, "下载失败，请稍后重试", Toast.LENGTH_SHORT).show();
                        }
                    }
                });
            }
        }).start();
    }

    static boolean download(String url, File apk, ProgressDialog dialog) {
        HttpURLConnection connection = null;
        try {
            connection = (HttpURLConnection) new URL(url).openConnection();
            // A non-200 reply fails before any file is written.
            if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                return false;
            }
            int length = connection.getContentLength();
            // The maximum is in KB: 5242880 bytes gives 5120; with an unknown length of -1 it is
            // 100.
            dialog.setMax(length > 0 ? length / 1024 : 100);
            apk.getParentFile().mkdirs();
            try (InputStream in = connection.getInputStream(); OutputStream out = new FileOutputStream(apk)) {
                byte[] buffer = new byte[8192];
                int count;
                long done = 0;
                while ((count = in.read(buffer)) != -1) {
                    out.write(buffer, 0, count);
                    done += count;
                    // Progress is in KB too: after three 8192-byte reads it is 24.
                    dialog.setProgress((int) (done / 1024));
                }
            }
            return true;
        } catch (Exception e) {
            e.printStackTrace();
            // Drops a partial file so a broken APK is never handed to the installer.
            apk.delete();
            return false;
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
    }

    static void install(Activity activity, File apk) {
        Uri uri = FileProvider.getUriForFile(activity, activity.getPackageName() + ".fileprovider", apk);
        Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.setDataAndType(uri, "application/vnd.android.package-archive");
        // The read grant lets the installer open the content URI, and NEW_TASK starts it in its
        // own task.
        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_ACTIVITY_NEW_TASK);
        activity.startActivity(intent);
    }
}
