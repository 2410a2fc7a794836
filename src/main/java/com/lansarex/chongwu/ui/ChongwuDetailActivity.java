/*
 * Shows the pet passed in the intent, counts this visit to it, and lets the user turn the pet on
 * or off. A tap on the get button either stops a showing pet or, once permission is granted, moves
 * through file stages keyed by the pet's code: a ready pet directory, then a cache zip to unzip,
 * then a downloaded zip to copy and unzip off the UI thread. If none exist, it starts a
 * DownloadManager download, and a completion broadcast re-enters that last stage. The click
 * handler, the background continuation and the receiver all share the downloading flag and the
 * button text. The confirm dialog saves the pet as current and starts MainService.
 */
package com.lansarex.chongwu.ui;

import android.app.DownloadManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import bolts.Continuation;
import bolts.Task;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;

import com.lansarex.chongwu.R;
import com.lansarex.chongwu.base.BaseActivity;
import com.lansarex.chongwu.dialog.LockAppTipsDialog;
import com.lansarex.chongwu.dialog.PermissionTipsDialog;
import com.lansarex.chongwu.dialog.PetDialog;
import com.lansarex.chongwu.d.DownloadHelper;
import com.lansarex.chongwu.d.e.BannerItem;
import com.lansarex.chongwu.d.ThreadPools;
import com.lansarex.chongwu.service.MainService;
import com.lansarex.chongwu.util.FileUtils;
import com.lansarex.chongwu.util.IntentUtils;
import com.lansarex.chongwu.util.PermissionUtils;
import com.lansarex.chongwu.util.PetConfig;
import com.lansarex.chongwu.util.PetConstants;
import com.lansarex.chongwu.util.UsageStats;
import com.lansarex.chongwu.util.ZipUtils;
import com.lansarex.chongwu.widget.PetSetView;
import com.lansarex.chongwu.animation.PetWindow;

import java.io.File;
import java.util.concurrent.Callable;

public class ChongwuDetailActivity extends BaseActivity {

    private ImageView iconView;
    private TextView nameView;
    private TextView getButton;
    private TextView useCountView;

    /**
     * Read from the "data" extra in loadPet; its code names the entry used in each of the pet,
     * cache and download directories.
     */
    private BannerItem pet;

    /**
     * True from enqueueing a download until extractAsync finishes or the receiver finds no file.
     * While true, get taps only show a wait toast and refreshButton shows the downloading label.
     */
    private boolean downloading = false;

    /**
     * The pet travels as a serializable extra under "data", the key loadPet reads back, so both
     * must stay in step.
     */
    public static void start(Context context, BannerItem pet) {
        Intent intent = new Intent(context, ChongwuDetailActivity.class);
        intent.putExtra("data", pet);
        context.startActivity(intent);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_chongwu_detail);

        nameView = findViewById(R.id.name);
        iconView = findViewById(R.id.icon);

        getButton = findViewById(R.id.get);
        getButton.setOnClickListener(clickListener);
        findViewById(R.id.share).setOnClickListener(clickListener);

        // The views must be found before this call, because loadPet fills them.
        loadPet();

        // The label reflects whether a PetWindow is showing at this moment, so it reads "关闭当前" if
        // any pet is already on screen.
        refreshButton();

    }

    /**
     * Starts from the furthest-along stage that exists. For example, if only download/<code>
     * exists, extractAsync copies it to cache, unzips it into pet/<code> and then opens the
     * confirm dialog.
     */
    private void checkAndDownload()
    {
        if (pet == null)
        {
            return;
        }
        File currentFile = new File(this.getExternalFilesDir(PetConstants.PET_DIR), pet.code);
        if (currentFile.exists())
        {
            showConfirmDialog();  //已存在则直接开启
            return;
        }
        currentFile = new File(this.getExternalFilesDir(PetConstants.CACHE_DIR), pet.code);
        //cache文件存在
        if (currentFile.exists())
        {
            // Unlike the download-stage path, this unzip runs on the calling UI thread.
            if (!extract())
            {
                Toast.makeText(this, "开启失败,请检查网络", Toast.LENGTH_SHORT).show();
                return;
            }
            showConfirmDialog();
            return;
        }
        //下载文件存在
        currentFile = new File(this.getExternalFilesDir(PetConstants.DOWNLOAD_DIR), pet.code);
        if (currentFile.exists())
        {
            extractAsync();
            return;
        }

        // Set before enqueueing so that a second tap during the download gets the wait toast
        // instead of a second request.
        this.downloading = true;
        getButton.setText("下载中...");
        long downloadId = DownloadHelper.enqueueDownload(pet.zip, PetConstants.DOWNLOAD_DIR, pet.code);
        // The receiver compares each completion broadcast against this id and ignores broadcasts
        // for other downloads.
        listenDownload(downloadId);
    }

    /**
     * If the copy fails, the partial destination is deleted so a later tap does not take a
     * truncated cache file as ready. The download file is kept, so the next tap retries from the
     * copy.
     */
    private boolean copyToCache()
    {
        //  download/pet_code => cache/pet_code

        File srcFile = new File(this.getExternalFilesDir(PetConstants.DOWNLOAD_DIR), pet.code);
        File dstFile = new File(this.getExternalFilesDir(PetConstants.CACHE_DIR), pet.code);
        boolean r = FileUtils.copy(srcFile, dstFile);
        if (!r)
        {
            dstFile.delete();
        }
        return r;
    }

    /**
     * Unzips cache/<code> into pet/<code>. On failure the zip and a partly written pet dir are
     * deleted, so the next tap never opens a broken pet.
     */
    private boolean extract()
    {
        File dstDir = new File(this.getExternalFilesDir(PetConstants.PET_DIR), pet.code);
        File zipFile = new File(this.getExternalFilesDir(PetConstants.CACHE_DIR), pet.code);
        boolean result = ZipUtils.unzip(zipFile, dstDir.getAbsolutePath());
        if (!result)
        {
            zipFile.delete();
            FileUtils.delete(dstDir);
        }
        return result;
    }

    /**
     * The && skips extract when the copy fails. The continuation runs on the UI thread because it
     * touches views, and both outcomes reset the flag and the label.
     */
    private void extractAsync()
    {
        Task.call(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return  copyToCache() && extract();
            }
        }, ThreadPools.taskPool).continueWith(new Continuation<Boolean, Object>() {
            @Override
            public Object then(Task<Boolean> task) {
                // A false result means the copy or the unzip failed and their partial outputs were
                // removed, so the next tap retries from the download file.
                if (task == null || !task.getResult())
                {
                    getButton.setText("拥有它");
                    downloading = false;
                    Toast.makeText(ChongwuDetailActivity.this, "开启失败,请检查网络", Toast.LENGTH_SHORT).show();
                    return null;
                }
                getButton.setText("拥有它");
                downloading = false;
                showConfirmDialog();
                return null;
            }

        }, Task.UI_THREAD_EXECUTOR);
    }


    /**
     * Called only from onCreate; later label changes are made directly by the other methods.
     */
    private void refreshButton()
    {
        if (downloading)
        {
            getButton.setText("下载中...");
        }

        else
        {
            getButton.setText(PetWindow.getInstance().isShowing() ? "关闭当前" : "拥有它");
        }
    }

    BroadcastReceiver downloadReceiver;
    /**
     * The id of the most recent enqueued download; completion broadcasts carrying any other id are
     * ignored.
     */
    long currentDownloadId;

    /**
     * Only one receiver is ever registered; it answers the latest download id, so a retried
     * download is seen through to its end.
     */
    private void listenDownload(final long downloadId)
    {
        // Updated before the early return, so an already registered receiver follows the newest
        // download.
        currentDownloadId = downloadId;
        if (downloadReceiver != null)
        {
            return;
        }

        IntentFilter filter = new IntentFilter(DownloadManager.ACTION_DOWNLOAD_COMPLETE);
        downloadReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {

                if (intent.getAction().equals(DownloadManager.ACTION_DOWNLOAD_COMPLETE)) {

                    // The path is rebuilt from pet.code when the broadcast arrives, and whether
                    // the file exists decides between extracting and resetting.
                    File currentFile = new File(getExternalFilesDir(PetConstants.DOWNLOAD_DIR), pet.code);

                    // The default -1 applies when the extra is missing.
                    long receivedDownloadId = intent.getLongExtra(DownloadManager.EXTRA_DOWNLOAD_ID, -1);

                    if (currentDownloadId == receivedDownloadId) {
                        if (currentFile.exists()) {
                            extractAsync();
                        } else {
                            // With no file, the flag and label are reset so the user can tap again
                            // and retry the download.
                            downloading = false;
                            getButton.setText("拥有它");
                        }
                    }
                }
            }
        };

        // Stays registered for the rest of the activity's life; onDestroy removes it.
        registerReceiver(downloadReceiver, filter);
    }

    View.OnClickListener clickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            switch (view.getId())
            {
                case R.id.get:

                    // Blocks re-entry only while a download is pending; the copy-and-unzip path
                    // started directly does not set this flag.
                    if (downloading)
                    {
                        Toast.makeText(ChongwuDetailActivity.this, "请稍后,正在下载", Toast.LENGTH_SHORT).show();
                        return;
                    }
                    tryGet();
                    break;
                case R.id.share:
                    IntentUtils.share(ChongwuDetailActivity.this);
                    break;
            }
        }
    };

    /**
     * The count is shown before it is increased, so it leaves out this visit. For example, a
     * stored 4 shows "4次使用" and then becomes 5.
     */
    private void loadPet()
    {
        pet = (BannerItem) getIntent().getSerializableExtra("data");
        if (pet != null) {
            nameView.setText(pet.name);
            Glide.with(this).load(pet.detail)
                    .diskCacheStrategy(DiskCacheStrategy.ALL).into(iconView);
        }


        useCountView = findViewById(R.id.use_count);
        useCountView.setText(UsageStats.getInstance(this).getCount(pet.code) + "次使用");

        //加次数
        UsageStats.getInstance(this).increase(pet.code);
    }

    /**
     * Acts as a toggle: if any pet window is showing, the tap closes it whichever pet it is.
     * Otherwise, missing permission shows the tips dialog and nothing is downloaded.
     */
    private void tryGet()
    {
        if (PetWindow.getInstance().isShowing())
        {
            closePet();
            return;
        }

        if (!PermissionUtils.hasPermission(this))
        {
            new PermissionTipsDialog(this).show();
            return;

        }

        checkAndDownload();
    }

    /**
     * Both checks must pass. After the dialog shows, setLockTipsShown is recorded in PetConfig.
     */
    private void maybeShowLockTips()
    {
        if (PetConstants.isLockTipsEnabled() && PetConfig.getInstance(this).needLockTips())
        {
            new LockAppTipsDialog(this).show();

            PetConfig.getInstance(this).setLockTipsShown();
        }
    }

    public void clickBack(View v)
    {
        finish();
    }

    /**
     * Stops MainService, which closes the pet.
     */
    public void closePet()
    {
        MainService.stop(this);
        // The label changes at once, without waiting for the service to stop.
        getButton.setText("拥有它");
    }

    /**
     * The key is set after show and after the listener is attached. Confirm saves the code as the
     * current pet, starts the service, flips the label and may show the lock tips; close only
     * dismisses.
     */
    public void showConfirmDialog() {
        final PetDialog petDialog = new PetDialog(this);
        petDialog.show();
        petDialog.setOperateListener(new PetSetView.PetSetListener() {
            @Override
            public void onConfirm() {
                petDialog.dismiss();
                if (pet != null) {
                    PetConfig.getInstance(ChongwuDetailActivity.this).setCurrentPet(pet.code);
                }
                MainService.start(ChongwuDetailActivity.this);
                getButton.setText("关闭当前");

                maybeShowLockTips();
            }

            @Override
            public void close() {
                petDialog.dismiss();
            }
        });

        petDialog.setPetKey(pet.code);
    }

    /**
     * Unregisters only if listenDownload created the receiver. A download still in progress then
     * completes without this screen reacting.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (downloadReceiver != null)
        {
            unregisterReceiver(downloadReceiver);
        }
    }

}
