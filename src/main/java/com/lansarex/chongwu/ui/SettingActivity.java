/*
 * Settings menu that opens the about and help screens, the app market page and the contact link,
 * and runs an update check. The check shows a blocking progress dialog and calls ApiService. If
 * the server version is above 1, it offers an upgrade that downloads <version>.apk into the
 * "update" directory. When a matching completion broadcast arrives, the APK is installed only if
 * its package name and signatures match the installed app; otherwise it is deleted.
 */
package com.lansarex.chongwu.ui;

import android.app.AlertDialog;
import android.app.DownloadManager;
import android.app.ProgressDialog;
import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.Toast;

import bolts.Continuation;
import bolts.Task;

import com.lansarex.chongwu.R;
import com.lansarex.chongwu.base.BaseActivity;
import com.lansarex.chongwu.d.ApiService;
import com.lansarex.chongwu.d.DownloadHelper;
import com.lansarex.chongwu.d.e.VersionResponse;
import com.lansarex.chongwu.util.ApkInstaller;
import com.lansarex.chongwu.util.IntentUtils;

import java.io.File;
import java.util.Arrays;

public class SettingActivity extends BaseActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_set);

        findViewById(R.id.about).setOnClickListener(itemClickListener);
        findViewById(R.id.rate).setOnClickListener(itemClickListener);
        findViewById(R.id.qq).setOnClickListener(itemClickListener);
        findViewById(R.id.problem).setOnClickListener(itemClickListener);
        findViewById(R.id.update).setOnClickListener(itemClickListener);


    }

    View.OnClickListener itemClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            switch (view.getId())
            {
                case R.id.about:
                    startActivity(new Intent(SettingActivity.this, AboutActivity.class));
                    break;
                case R.id.rate:
                    openMarket();
                    break;
                case R.id.qq:
                    IntentUtils.openQq(SettingActivity.this);
                    break;
                case R.id.problem:
                    startActivity(new Intent(SettingActivity.this, ProblemActivity.class));
                    break;
                case R.id.update:
                    checkUpdate();
                    break;
            }
        }
    };

    public void clickBack(View v)
    {
        finish();
    }

    /**
     * Opens this package's page through a market: URI and shows a toast when no app can handle it.
     */
    private void openMarket()
    {
        Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.setData(Uri.parse("market://details?id=" + getPackageName()));
        try {
            startActivity(intent);
        } catch (ActivityNotFoundException e) {
            Toast.makeText(this, "请先安装应用市场", Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Created lazily by listenInstall and unregistered in onDestroy.
     */
    BroadcastReceiver downloadReceiver;

    /**
     * Returns true only when the archive parses, has this app's package name, and has a non-empty
     * signature array equal element by element to the installed one. Any exception counts as a
     * mismatch.
     */
    private boolean matchesInstalledPackage(File apk)
    {
        try {
            PackageManager pm = getPackageManager();
            PackageInfo archive = pm.getPackageArchiveInfo(apk.getAbsolutePath(), PackageManager.GET_SIGNATURES);
            if (archive == null || !getPackageName().equals(archive.packageName)) {
                return false;
            }
            PackageInfo installed = pm.getPackageInfo(getPackageName(), PackageManager.GET_SIGNATURES);
            // An archive without signatures is rejected even if the installed signatures are also
            // empty.
            return archive.signatures != null && archive.signatures.length > 0
                    && Arrays.equals(archive.signatures, installed.signatures);
        } catch (Exception e) {
            return false;
        }
    }

    /**
     * The id and path of the most recent upgrade download; the receiver reads both when a
     * broadcast arrives.
     */
    long currentDownloadId;
    String currentPath;

    private void listenInstall(final long downloadId, final String path)
    {
        // Like the detail screen, the one receiver answers the latest download and its path.
        currentDownloadId = downloadId;
        currentPath = path;
        if (downloadReceiver != null)
        {
            return;
        }

        IntentFilter filter = new IntentFilter(DownloadManager.ACTION_DOWNLOAD_COMPLETE);
        downloadReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {

                if (intent.getAction().equals(DownloadManager.ACTION_DOWNLOAD_COMPLETE)) {

                    long receivedDownloadId = intent.getLongExtra(DownloadManager.EXTRA_DOWNLOAD_ID, -1);

                    if (currentDownloadId == receivedDownloadId) {

                            File apkFile = new File(currentPath);
                            // A file that fails the check is deleted, so the next upgrade tap
                            // downloads afresh instead of reusing it.
                            if (matchesInstalledPackage(apkFile)) {
                                ApkInstaller.install(SettingActivity.this, apkFile);
                            } else {
                                apkFile.delete();
                                Toast.makeText(SettingActivity.this, "检查出错了", Toast.LENGTH_SHORT).show();
                            }
                    }
                }
            }
        };

        registerReceiver(downloadReceiver, filter);
    }

    /**
     * The message is the server's description; "放弃" only closes the dialog.
     */
    private void showUpdateDialog(final VersionResponse response)
    {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setMessage(response.data.description);
        builder.setNegativeButton("放弃", null);
        builder.setPositiveButton("升级", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {

                // The name comes from the server version, so version 3 gives update/3.apk. A file
                // left from an earlier download of the same version is reused if it still passes
                // the check.
                String fileName = response.data.version +".apk";
                // Built from the same directory name and file name that are passed to
                // enqueueDownloadSilent below; the receiver opens this path.
                String apkPath = getExternalFilesDir("update").getAbsolutePath() + "/"+ fileName;

                File checkApk = new File(apkPath);
                if (checkApk.exists())
                {
                    if (matchesInstalledPackage(checkApk))
                    {
                        ApkInstaller.install(SettingActivity.this, checkApk);
                        return;
                    }
                    // A stale or mismatching file is removed before downloading again.
                    checkApk.delete();
                }

                long downloadId = DownloadHelper.enqueueDownloadSilent(response.data.url, "update", response.data.version+ ".apk");

                listenInstall(downloadId, apkPath);

            }
        });

        builder.show();
    }

    ProgressDialog progressDialog;

    /**
     * The progress dialog shows first and is dismissed at the start of the continuation, which
     * runs on the UI thread, before any branch.
     */
    private void checkUpdate()
    {
        showProgress();

        ApiService.getInstance().checkUpdate("1").continueWith(new Continuation<VersionResponse, Object>() {
            @Override
            public Object then(Task<VersionResponse> task) {

                if (progressDialog != null)
                {
                    progressDialog.dismiss();
                }
                // A missing task or result ends with the error toast.
                if (task == null || task.getResult() == null)
                {
                    Toast.makeText(SettingActivity.this, "检查出错了", Toast.LENGTH_SHORT).show();
                    return null;
                }
                VersionResponse response = task.getResult();

                if (response.isSuccess())
                {
                    // The server version is compared with a fixed 1. For example, version 2 opens
                    // the upgrade dialog, while 1 or lower reports that the app is up to date.
                    if (response.data.version > 1)
                    {
                        showUpdateDialog(response);
                        return null;
                    }

                    else
                    {
                        Toast.makeText(SettingActivity.this, "当前就是最新版本", Toast.LENGTH_SHORT).show();
                        return null;
                    }
                }

                // An unsuccessful response with code 200 is reported as no newer version; any
                // other code is reported as an error.
                if (response.code == 200)
                {
                    Toast.makeText(SettingActivity.this, "当前就是最新版本", Toast.LENGTH_SHORT).show();
                }

                else
                {
                    Toast.makeText(SettingActivity.this, "检查出错了", Toast.LENGTH_SHORT).show();
                }

                return null;
            }
        }, Task.UI_THREAD_EXECUTOR);
    }

    private void showProgress()
    {
        progressDialog = ProgressDialog.show(this, "检查更新", "检查中，请稍后");
        // Not cancelable, so it stays on screen until the update continuation dismisses it.
        progressDialog.setCancelable(false);
    }

    @Override
    protected void onDestroy() {
        // Unregisters only if listenInstall ran; a pending APK download then finishes without
        // triggering the install.
        super.onDestroy();

        if (downloadReceiver != null)
        {
            unregisterReceiver(downloadReceiver);
        }
    }
}
