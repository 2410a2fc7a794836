/*
 * Queues files with the system DownloadManager into the app's external files directory, over
 * mobile or Wi-Fi. The three methods build the same request and differ only in notification mode
 * and in whether they return the download ID. All of them use MyApp.context for the directory and
 * the service.
 */
package com.lansarex.chongwu.d;

import android.app.DownloadManager;
import android.content.Context;
import android.net.Uri;

import com.lansarex.chongwu.MyApp;

import java.io.File;

public class DownloadHelper {

    /**
     * Only a file already at destDir/destName stops the request; a download still running does
     * not, and the ID from enqueue is dropped.
     */
    public static void downloadOnce(String url, String destDir, String destName) {

        File cache = new File(MyApp.context.getExternalFilesDir(destDir), destName);
        if (cache.exists()) {
            return;
        }

        DownloadManager.Request request = new DownloadManager.Request(Uri.parse(url));
        request.setAllowedNetworkTypes(DownloadManager.Request.NETWORK_MOBILE | DownloadManager.Request.NETWORK_WIFI);
        // The notification appears only after the download completes.
        request.setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_ONLY_COMPLETION);
        request.setVisibleInDownloadsUi(true);
        request.setDestinationInExternalFilesDir(MyApp.context, destDir, destName);
        DownloadManager downloadManager = (DownloadManager) MyApp.context.getSystemService(Context.DOWNLOAD_SERVICE);
        downloadManager.enqueue(request);

    }

    /**
     * Returns the ID from enqueue, which identifies this download in DownloadManager.
     */
    public static long enqueueDownload(String url, String destDir, String destName) {
        DownloadManager.Request request = new DownloadManager.Request(Uri.parse(url));
        request.setAllowedNetworkTypes(DownloadManager.Request.NETWORK_MOBILE | DownloadManager.Request.NETWORK_WIFI);
        request.setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_ONLY_COMPLETION);
        request.setVisibleInDownloadsUi(true);
        request.setDestinationInExternalFilesDir(MyApp.context, destDir, destName);
        DownloadManager downloadManager = (DownloadManager) MyApp.context.getSystemService(Context.DOWNLOAD_SERVICE);
        return downloadManager.enqueue(request);
    }

    public static long enqueueDownloadSilent(String url, String destDir, String destName) {
        DownloadManager.Request request = new DownloadManager.Request(Uri.parse(url));
        request.setAllowedNetworkTypes(DownloadManager.Request.NETWORK_MOBILE | DownloadManager.Request.NETWORK_WIFI);
        // Unlike the other two methods, VISIBILITY_VISIBLE shows the notification while the
        // download runs and removes it when the download completes.
        request.setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE);
        request.setVisibleInDownloadsUi(true);
        request.setDestinationInExternalFilesDir(MyApp.context, destDir, destName);
        DownloadManager downloadManager = (DownloadManager) MyApp.context.getSystemService(Context.DOWNLOAD_SERVICE);
        return downloadManager.enqueue(request);
    }
}
