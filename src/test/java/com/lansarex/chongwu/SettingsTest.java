package com.lansarex.chongwu;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.*;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.Signature;
import android.database.Cursor;
import android.net.Uri;
import android.os.Looper;
import android.widget.TextView;

import com.lansarex.chongwu.ui.*;
import com.lansarex.stub.ApiStub;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsExchange;

import java.io.File;
import java.io.IOException;
import java.net.ServerSocket;
import java.nio.file.*;
import java.util.ArrayList;
import java.util.List;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;

import org.junit.*;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class SettingsTest {
    /**
     * Fixture for release 2; the app stores it as update/2.apk.
     */
    private static final File APK = new File("stubs/data/release/2/app.apk");
    private ApiStub stub;

    @Before
    public void setUp() throws Exception {
        TestApp.reset();
        stub = TestApp.startStub();
    }

    @After
    public void tearDown() {
        stub.stop();
    }

    /** The launcher's settings control, then SettingActivity built with the intent it starts. */
    private SettingActivity settings() {
        Activity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        main.findViewById(R.id.setting).performClick();
        // getNextStartedActivity consumes the intent, so each check sees only the latest start.
        Intent i = shadowOf(main).getNextStartedActivity();
        assertEquals(SettingActivity.class.getName(), i.getComponent().getClassName());
        return Robolectric.buildActivity(SettingActivity.class, i).setup().get();
    }

    private static Intent click(Activity a, int id) {
        a.findViewById(id).performClick();
        // Null when the click started nothing.
        return shadowOf(a).getNextStartedActivity();
    }

    private static String text(Activity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    /** Click 检查更新 and wait for the check to end; the progress dialog is shown, then dismissed. */
    private static Dialog checkUpdate(SettingActivity s) throws Exception {
        s.findViewById(R.id.update).performClick();
        Dialog progress = ShadowDialog.getLatestDialog();
        assertTrue(progress instanceof ProgressDialog && progress.isShowing());
        // The check runs off the main thread; the main looper is run until the progress dialog is
        // gone.
        assertTrue(TestApp.idleUntil(() -> !progress.isShowing(), 5000));
        return ShadowDialog.getLatestDialog();
    }

    /** The update dialog with the server's description, then its 升级. */
    private static void upgrade(SettingActivity s) throws Exception {
        AlertDialog d = (AlertDialog) checkUpdate(s);
        assertEquals(Files.readString(Path.of("stubs/data/release/2/description.txt")).trim(), shadowOf(d).getMessage().toString());
        d.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // Idling lets the download be enqueued before the caller looks for it.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The id of the last download enqueued to the APK path (the help video may be queued too). */
    private static long enqueued(SettingActivity s, File apk) {
        DownloadManager dm = s.getSystemService(DownloadManager.class);
        long id = -1;
        // Every download is listed; the last one aimed at the APK path wins, and -1 remains if
        // none is.
        try (Cursor c = dm.query(new DownloadManager.Query())) {
            while (c.moveToNext()) {
                long i = c.getLong(c.getColumnIndex(DownloadManager.COLUMN_ID));
                if (Uri.fromFile(apk).equals(shadowOf(shadowOf(dm).getRequest(i)).getDestination())) {
                    id = i;
                }
            }
        }
        assertNotEquals(-1, id);
        return id;
    }

    /**
     * Robolectric can't collect an APK's certificates (StrictJarFile fails), so the real parse of the
     * stub's APK plus its v1 signer read by the JDK, under the given package name, stands in for
     * getPackageArchiveInfo(apk). Returns the APK's signatures.
     */
    private static Signature[] archive(Activity a, File apk, String packageName) throws Exception {
        // The fixture APK is always parsed; the result is registered under the apk path that the
        // app checks.
        PackageInfo info = a.getPackageManager().getPackageArchiveInfo(APK.getAbsolutePath(), 0);
        // With verification on, a JarEntry's certificates are set only after its data has been
        // read to the end.
        try (JarFile jar = new JarFile(APK, true)) {
            JarEntry e = jar.getJarEntry("AndroidManifest.xml");
            jar.getInputStream(e).readAllBytes(); // the certificates come with the read
            // Only the first signer's certificate is used.
            info.signatures = new Signature[]{new Signature(e.getCertificates()[0].getEncoded())};
        }
        info.packageName = packageName;
        shadowOf(a.getPackageManager()).setPackageArchiveInfo(apk.getAbsolutePath(), info);
        return info.signatures;
    }

    /** The installed app's signing certificates. */
    private static void installed(Activity a, Signature[] sigs) {
        // Replaces the signatures on the package info the shadow hands to the app.
        shadowOf(a.getPackageManager()).getInternalMutablePackageInfo(a.getPackageName()).signatures = sigs;
    }

    /** The device's part: the file arrives and DownloadManager broadcasts its completion. */
    private static void complete(SettingActivity s, File apk, long id) throws Exception {
        Files.copy(APK.toPath(), apk.toPath(), StandardCopyOption.REPLACE_EXISTING);
        s.sendBroadcast(new Intent(DownloadManager.ACTION_DOWNLOAD_COMPLETE).putExtra(DownloadManager.EXTRA_DOWNLOAD_ID, id));
        // Runs the main looper for the full 200 ms so that the verification and its result are
        // delivered.
        TestApp.idle(200);
    }

    // About (name, version), rate, QQ (and no QQ or app store installed), help, back.
    @Test
    public void settingsMenu() throws Exception {
        SettingActivity s = settings();
        Activity a = Robolectric.buildActivity(AboutActivity.class, click(s, R.id.about)).setup().get();
        assertEquals(s.getString(R.string.app_name), text(a, R.id.name));
        assertTrue(text(a, R.id.version).contains(s.getPackageManager().getPackageInfo(s.getPackageName(), 0).versionName));

        Intent rate = click(s, R.id.rate);
        assertEquals(Intent.ACTION_VIEW, rate.getAction());
        assertEquals("market://details?id=com.lansarex.chongwu", rate.getDataString());

        Intent qq = click(s, R.id.qq);
        assertEquals(Intent.ACTION_VIEW, qq.getAction());
        assertEquals("mqqwpa://im/chat?chat_type=wpa&uin=" + s.getString(R.string.qq_number), qq.getDataString());
        // With activity checking on, an intent nothing resolves fails to start; the app then
        // toasts, and click() returns null.
        shadowOf(s.getApplication()).checkActivities(true);
        assertNull(click(s, R.id.qq));
        assertEquals("请先安装QQ", ShadowToast.getTextOfLatestToast());
        assertNull(click(s, R.id.rate));
        assertEquals("请先安装应用市场", ShadowToast.getTextOfLatestToast());

        assertEquals(ProblemActivity.class.getName(), click(s, R.id.problem).getComponent().getClassName());
        s.clickBack(null);
        assertTrue(s.isFinishing());
    }

    // The three help topics with their titles and texts, QQ from help, back.
    @Test
    public void helpTopics() throws Exception {
        Activity p = Robolectric.buildActivity(ProblemActivity.class, click(settings(), R.id.problem)).setup().get();
        int[] items = {R.id.how_to_open, R.id.how_to_close, R.id.auto_cancel};
        String[] titles = {"如何开启桌面宠物", "如何关闭宠物", "解决宠物自动消失"};
        int[] texts = {R.string.open_pet, R.string.close_pet, R.string.auto_cancel};
        for (int i = 0; i < 3; i++) {
            Intent item = click(p, items[i]);
            assertEquals(ProblemItemActivity.class.getName(), item.getComponent().getClassName());
            ProblemItemActivity t = Robolectric.buildActivity(ProblemItemActivity.class, item).setup().get();
            assertEquals(titles[i], text(t, R.id.problem_title));
            assertEquals(p.getString(texts[i]), text(t, R.id.problem_content));
            t.clickBack(null);
            assertTrue(t.isFinishing());
        }
        assertTrue(click(p, R.id.qq).getDataString().startsWith("mqqwpa://im/chat"));
        ((ProblemActivity) p).clickBack(null);
        assertTrue(p.isFinishing());
    }

    // Newer version offered, the downloaded APK signed like the app goes to the installer;
    // one already at update/2.apk that matches is installed without a new download.
    @Test
    public void updateInstallsMatchingApk() throws Exception {
        SettingActivity s = settings();
        File apk = new File(s.getExternalFilesDir("update"), "2.apk");
        // The installed signatures equal the APK's, so it matches.
        installed(s, archive(s, apk, s.getPackageName()));

        upgrade(s);
        long id = enqueued(s, apk);
        complete(s, apk, id);
        Intent install = shadowOf(s).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, install.getAction());
        assertEquals("application/vnd.android.package-archive", install.getType());
        assertEquals(Uri.fromFile(apk), install.getData());

        // The APK is already at update/2.apk, so it goes straight to the installer.
        upgrade(s);
        assertEquals(Uri.fromFile(apk), shadowOf(s).getNextStartedActivity().getData());
        // The same id means nothing newer was enqueued to that path.
        assertEquals(id, enqueued(s, apk));
    }

    // An APK of another package at update/2.apk is deleted before downloading; a downloaded
    // one signed by another key is deleted with 检查出错了; neither goes to the installer.
    // A retried 升级 whose APK matches goes to the installer.
    @Test
    public void updateDeletesForeignApk() throws Exception {
        SettingActivity s = settings();
        File apk = new File(s.getExternalFilesDir("update"), "2.apk");
        // The file exists before the check, so the app inspects it before downloading.
        Files.copy(APK.toPath(), apk.toPath());
        installed(s, archive(s, apk, "com.other.app"));
        upgrade(s);
        assertFalse(apk.exists());
        long id = enqueued(s, apk);

        // Same package now, but the installed signatures below differ.
        Signature[] signed = archive(s, apk, s.getPackageName());
        // Arbitrary bytes that no APK's signer matches.
        installed(s, new Signature[]{new Signature(new byte[]{1, 2, 3})});
        complete(s, apk, id);
        assertFalse(apk.exists());
        assertEquals("检查出错了", ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(s).getNextStartedActivity());

        upgrade(s);
        long retry = enqueued(s, apk);
        // The deleted APK forces a fresh download with its own id.
        assertNotEquals(id, retry);
        installed(s, signed);
        complete(s, apk, retry);
        assertEquals(Uri.fromFile(apk), shadowOf(s).getNextStartedActivity().getData());
    }

    // Up to date (no newer release on the server) and server down both toast, dialog
    // dismissed; the check goes over HTTPS.
    @Test
    public void updateUpToDateAndServerDown() throws Exception {
        stub.stop();
        List<Boolean> secure = new ArrayList<>();
        // An empty data dir has no release; port 0 lets the system pick a free port.
        stub = TestApp.startStub(new ApiStub(Files.createTempDirectory("norelease").toFile(), 0) {
            @Override
            public void handle(HttpExchange x) throws IOException {
                if (x.getRequestURI().getPath().equals("/api/Version/update")) {
                    // Records whether the update check arrived over TLS.
                    secure.add(x instanceof HttpsExchange);
                }
                super.handle(x);
            }
        });
        SettingActivity s = settings();
        checkUpdate(s);
        assertEquals("当前就是最新版本", ShadowToast.getTextOfLatestToast());
        assertEquals(List.of(true), secure);

        // The free port is released when the try block closes, so nothing listens on it and the
        // connection fails.
        try (ServerSocket free = new ServerSocket(0)) {
            TestApp.proxyTo(free.getLocalPort());
        }
        checkUpdate(s);
        assertEquals("检查出错了", ShadowToast.getTextOfLatestToast());
    }
}
