/*
 * Robolectric tests that drive the desktop pet end to end: a banner item's detail button downloads
 * the pet zip through the shadow DownloadManager, the app unpacks it, PetDialog confirms it, and
 * MainService shows the pet as an overlay. Every test shares the ApiStub started in setUp and the
 * PetWindow singleton, whose private fields are read by reflection. PetWindow runs on its own
 * looper thread, so reads and touches of its state go through onPet, which posts to that thread's
 * handler and blocks until the result is back. tearDown ends that thread before TestApp.reset
 * clears the singletons.
 */
package com.lansarex.chongwu;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.*;
import android.content.*;
import android.graphics.drawable.AnimationDrawable;
import android.net.Uri;
import android.os.*;
import android.provider.Settings;
import android.view.*;
import android.view.WindowManager.LayoutParams;
import android.widget.*;

import com.lansarex.chongwu.animation.PetWindow;
import com.lansarex.chongwu.d.ApiService;
import com.lansarex.chongwu.d.e.*;
import com.lansarex.chongwu.dialog.*;
import com.lansarex.chongwu.service.MainService;
import com.lansarex.chongwu.ui.*;
import com.lansarex.chongwu.util.*;
import com.lansarex.chongwu.widget.*;
import com.lansarex.stub.ApiStub;

import java.io.*;
import java.net.URL;
import java.nio.file.*;
import java.time.Duration;
import java.util.*;
import java.util.concurrent.*;

import org.junit.*;
import org.junit.runner.RunWith;
import org.robolectric.*;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.*;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class PetTest {
    /**
     * The exact Robolectric application; overlays() tells pet windows from activity and dialog
     * windows by comparing against this context.
     */
    private final Application app = RuntimeEnvironment.getApplication();
    private ApiStub stub;
    private BannerItem pet, other; // the stub's banner items

    @Before
    public void setUp() throws Exception {
        TestApp.reset();
        stub = TestApp.startStub();
        // Fetched through the JVM proxy that startStub sets up, so the items are the stub's own
        // data; the tests need at least two of them.
        List<BannerItem> items = BannerResponse.parse(new String(get("http://api.example/api/Home/banner"), "UTF-8")).items;
        pet = items.get(0);
        other = items.get(1);
        // Granted by default; getPetBranches revokes it to reach the permission dialog.
        ShadowSettings.setCanDrawOverlays(true);
    }

    @After
    public void tearDown() throws Exception {
        if (field("handler") != null) { // end the pet's thread and its vsync receiver with the window
            // Both calls act on the calling thread's own Choreographer and looper, so they have to
            // run on the pet thread.
            onPet(() -> { Choreographer.releaseInstance(); Looper.myLooper().quit(); return null; });
        }
        // Runs after the pet thread has ended, so the next test's application starts without this
        // test's window, config or stats.
        TestApp.reset();
        stub.stop();
    }

    // Download (taps meanwhile toast), unzip, PetDialog ok -> MainService's overlay; the button closes it
    @Test
    public void getPet() throws Exception {
        TextView get = detail(pet);
        get.performClick();
        // The shadow DownloadManager fetches nothing, so the test writes the zip to this
        // destination itself before broadcasting completion.
        File dl = file("download", pet.code);
        isRequest(pet.zip, dl);
        assertEquals("下载中...", "" + get.getText());
        get.performClick();
        assertEquals("请稍后,正在下载", ShadowToast.getTextOfLatestToast());
        // The second tap only toasts and does not enqueue again.
        assertEquals(1, dm().getRequestCount());
        Files.write(dl.toPath(), get(pet.zip));
        complete(0);
        // Unpacking runs off the main thread, so the main looper is pumped until PetDialog
        // appears.
        assertTrue(TestApp.idleUntil(() -> dialog() instanceof PetDialog, 5000));
        assertTrue(file("cache", pet.code).isFile() && file("pet", pet.code + "/drop/1.png").isFile());
        dialog().findViewById(R.id.ok).performClick();
        assertEquals(pet.code, config().getPetName());
        // ok only sends the start intent; startService plays the system's part and waits for the
        // overlay.
        ServiceController<MainService> service = startService();
        assertEquals("关闭当前", "" + get.getText());
        // With the pet showing, the same button reads 关闭当前 and asks for MainService to stop;
        // stop() checks that request and destroys the service.
        get.performClick();
        stop(service);
        assertTrue(overlays().isEmpty());
        assertEquals("拥有它", "" + get.getText());
    }

    // Getting a pet without permission; a cached zip broken midway (no partial pet left), then a good one; other download ids; download done without the file, then its retry
    @Test
    public void getPetBranches() throws Exception {
        ShadowSettings.setCanDrawOverlays(false);
        TextView get = detail(pet);
        get.performClick();
        assertTrue(dialog() instanceof PermissionTipsDialog);
        dialog().findViewById(R.id.ok).performClick();
        Intent settings = shadowOf(app).getNextStartedActivity();
        assertEquals(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, settings.getAction());
        assertEquals("package:" + app.getPackageName(), settings.getDataString());
        ShadowSettings.setCanDrawOverlays(true);
        File cache = file("cache", pet.code);
        byte[] zip = get(pet.zip);
        // Scans backward for the "PK\3\4" local-header signature, so the first hit is the last
        // entry's header; zeroing one byte leaves earlier entries readable.
        for (int i = zip.length - 4; i >= 0; i--) { // the last entry's header broken: unzip fails midway
            if (zip[i] == 'P' && zip[i + 1] == 'K' && zip[i + 2] == 3 && zip[i + 3] == 4) { zip[i] = 0; break; }
        }
        Files.write(cache.toPath(), zip);
        get.performClick();
        assertEquals("开启失败,请检查网络", ShadowToast.getTextOfLatestToast());
        // The broken cache and any partly written pet folder must both be gone.
        assertFalse(cache.exists());
        assertFalse(file("pet", pet.code).exists());
        // A good cached zip skips the download: the tap goes straight to PetDialog and no request
        // is enqueued.
        Files.write(cache.toPath(), get(pet.zip));
        get.performClick();
        assertTrue(dialog() instanceof PetDialog);
        assertTrue(file("pet", pet.code + "/drop/1.png").isFile());
        assertEquals(0, dm().getRequestCount());
        TextView get2 = detail(other);
        get2.performClick();
        // An id the app never enqueued is ignored, so the button stays at 下载中....
        complete(7);
        assertEquals("下载中...", "" + get2.getText());
        // Id 0 is other's first request; it completes with no file written, so the button goes
        // back to 拥有它.
        complete(0);
        assertEquals("拥有它", "" + get2.getText());
        // Kept so the wait below can tell a new PetDialog from whichever dialog was already
        // latest.
        Dialog shown = dialog();
        get2.performClick();
        // The retry enqueues a second request, id 1, and this time its file is written before
        // completion.
        assertEquals(2, dm().getRequestCount());
        Files.write(file("download", other.code).toPath(), get(other.zip));
        complete(1);
        assertTrue(TestApp.idleUntil(() -> dialog() != shown && dialog() instanceof PetDialog, 5000));
        assertTrue(file("pet", other.code + "/drop/1.png").isFile());
    }

    // An unpacked pet; lock tips after the first pet only, ok plays study/lock_study; taps pause/resume
    @Test
    public void lockTipsAndHelpVideo() throws Exception {
        // Frames are already in place, so no download happens and the tap opens PetDialog at once.
        unpack(pet.code);
        TextView get = detail(pet);
        get.performClick();
        assertTrue(dialog() instanceof PetDialog);
        dialog().findViewById(R.id.ok).performClick();
        assertEquals(0, dm().getRequestCount());
        assertTrue(dialog() instanceof LockAppTipsDialog);
        dialog().findViewById(R.id.ok).performClick();
        // is() checks the started component and returns the intent, whose path extra should point
        // at the help video file.
        Intent intent = is(VideoActivity.class, shadowOf(app).getNextStartedActivity());
        String path = file("study", "lock_study").getAbsolutePath();
        assertEquals(path, intent.getStringExtra("path"));
        Activity v = Robolectric.buildActivity(VideoActivity.class, intent).setup().get();
        VideoView video = v.findViewById(R.id.video_view);
        assertEquals(path, shadowOf(video).getVideoURIString());
        assertTrue(video.isPlaying());
        // Each tap on empty_view toggles playback: the first pauses and shows play, the second
        // resumes and hides it.
        for (boolean playing : new boolean[]{false, true}) {
            v.findViewById(R.id.empty_view).performClick();
            assertEquals(playing, video.isPlaying());
            assertEquals(playing ? View.GONE : View.VISIBLE, v.findViewById(R.id.play).getVisibility());
        }
        get.performClick();
        dialog().findViewById(R.id.ok).performClick();
        assertTrue(dialog() instanceof PetDialog);
    }

    // Enters centred at the top, falls with its drop frames; drag; drops near the edges dock
    @Test
    public void floatingPet() throws Exception {
        Choreographer.getInstance(); // no vsync receiver on the main thread to take the pet thread's frames,
        Choreographer.releaseInstance();
        ShadowChoreographer.setPaused(true); // and frames come only as the test advances the clock
        startPet();
        int size = PetConstants.getPetSize(app), width = DensityUtils.getScreenWidth(app);
        // The lowest y at which the whole pet still fits on the screen.
        int bottom = DensityUtils.getScreenHeight(app, field("windowManager")) - size;
        int[] p = pos();
        // Centred: x is (width - size) / 2 and y is 0.
        assertArrayEquals(new int[]{(width - size) / 2, 0, 1}, p);
        AnimationDrawable drop = (AnimationDrawable) ((ImageView) field("petImage")).getDrawable();
        // The drop animation has one frame per file in the unpacked drop folder.
        assertEquals(file("pet", pet.code + "/drop").list().length, drop.getNumberOfFrames());
        // Each step advances the paused clock by one 16 ms frame; y must never decrease, and 200
        // steps bound the loop if the pet never lands.
        for (int i = 0; i < 200 && p[1] < bottom; i++) {
            ShadowSystemClock.advanceBy(Duration.ofMillis(16));
            int y = p[1];
            p = pos();
            assertTrue(p[1] >= y);
        }
        assertEquals(bottom, p[1]);
        // Both drags end 10 px past the touch-down point (10, 10), so y lands at 200 - 10 = 190,
        // and x = 15 - 10 = 5 sits near the left edge and docks to 0.
        drag(15, 200); // up from the bottom, docked left
        assertArrayEquals(new int[]{0, 190, 3}, pos());
        // Here x = width - size + 5 - 10 is 5 px short of the right limit and docks to width -
        // size.
        drag(width - size + 5, 200);
        assertArrayEquals(new int[]{width - size, 190, 12}, pos());
    }

    // Double tap menu; settings OK saves and applies size/alpha, close only closes; pet_close
    @Test
    public void petMenu() throws Exception {
        ServiceController<MainService> service = startPet();
        settings(70, 40, R.id.ok);
        assertEquals(70, config().getSize());
        assertEquals(40, config().getAlpha());
        assertEquals(1, overlays().size());
        LayoutParams lp = (LayoutParams) overlays().get(0).getLayoutParams();
        // The saved progress values are applied to the live window through the PetConstants
        // conversions.
        assertEquals(PetConstants.sizeFromProgress(app, 70), lp.width);
        assertEquals(PetConstants.alphaFromProgress(app, 40), lp.alpha, 0.001);
        // close discards the bar changes, so the stored 70/40 and the single pet overlay are
        // unchanged.
        settings(5, 5, R.id.close);
        assertEquals(1, overlays().size());
        assertEquals(70, config().getSize());
        assertEquals(40, config().getAlpha());
        View menu = doubleTap();
        // pet_close leaves the overlay in place until the service it stops is destroyed in stop().
        onPet(() -> menu.findViewById(R.id.pet_close).performClick());
        assertEquals(1, overlays().size());
        stop(service);
        assertTrue(overlays().isEmpty());
    }

    // Help video for this phone's type (Xiaomi = 1) into study/lock_study, once
    @Test
    public void fetchHelp() throws Exception {
        // Restarted on a data folder holding only help/1.mp4 in place of the default stub data.
        stub.stop();
        Path data = Files.createTempDirectory("stub");
        Files.write(Files.createDirectory(data.resolve("help")).resolve("1.mp4"), new byte[1]);
        stub = TestApp.startStub(data.toFile());
        ShadowBuild.setManufacturer("Xiaomi");
        ApiService.getInstance().fetchHelp().waitForCompletion();
        File video = file("study", "lock_study");
        isRequest("http://api.example/files/help/1.mp4", video);
        // Once the file exists, a second fetch enqueues nothing, so the count stays at 1.
        Files.write(video.toPath(), new byte[1]);
        ApiService.getInstance().fetchHelp().waitForCompletion();
        assertEquals(1, dm().getRequestCount());
    }

    private PetConfig config() { return PetConfig.getInstance(app); }

    private static Dialog dialog() { return ShadowDialog.getLatestDialog(); }

    private static Intent is(Class<?> component, Intent intent) {
        assertEquals(component.getName(), intent.getComponent().getClassName());
        return intent;
    }

    /**
     * Goes through the same proxy to the stub as the app's own requests.
     */
    private static byte[] get(String url) throws IOException { return new URL(url).openStream().readAllBytes(); }

    private File file(String dir, String name) { return new File(app.getExternalFilesDir(dir), name); }

    private TextView detail(BannerItem pet) { // its 拥有它 button
        Intent intent = new Intent(app, ChongwuDetailActivity.class).putExtra("data", pet);
        // setup() creates, starts and resumes the activity, so the button's listener is wired.
        return Robolectric.buildActivity(ChongwuDetailActivity.class, intent).setup().get().findViewById(R.id.get);
    }

    /**
     * Looks only at request 0, so callers rely on it being the first one enqueued.
     */
    private void isRequest(String url, File to) {
        assertEquals(url, shadowOf(dm().getRequest(0)).getUri().toString());
        assertEquals(Uri.fromFile(to), shadowOf(dm().getRequest(0)).getDestination());
    }

    private ShadowDownloadManager dm() { return shadowOf((DownloadManager) app.getSystemService(Context.DOWNLOAD_SERVICE)); }

    private void complete(long id) {
        app.sendBroadcast(new Intent(DownloadManager.ACTION_DOWNLOAD_COMPLETE).putExtra(DownloadManager.EXTRA_DOWNLOAD_ID, id));
        // The broadcast is delivered on the main looper, so idling runs the receiver before the
        // test checks.
        shadowOf(Looper.getMainLooper()).idle();
    }

    // Overlays (pet, menu, settings) have the app's context; activities' and dialogs' windows don't.
    private List<View> overlays() {
        WindowManager wm = (WindowManager) app.getSystemService(Context.WINDOW_SERVICE);
        return ((ShadowWindowManagerImpl) shadowOf(wm)).getViews().stream().filter(v -> v.getContext() == app).toList();
    }

    private ServiceController<MainService> startPet() throws Exception {
        unpack(pet.code);
        // MainService.start only sends the start intent; startService builds the service from it.
        config().setCurrentPet(pet.code);
        MainService.start(app);
        return startService();
    }

    // The stub's frames, as unpacked by the app.
    private void unpack(String code) throws IOException {
        Path from = Paths.get("stubs/data/pets", code, "frames"), to = file("pet", code).toPath();
        // Files.walk yields each directory before its contents, so every directory is copied
        // before the files inside it, and the root maps to the pet folder itself.
        for (Path f : (Iterable<Path>) Files.walk(from)::iterator) {
            Files.copy(f, to.resolve(from.relativize(f).toString()));
        }
    }

    // The app stopped MainService; the system destroys it.
    private void stop(ServiceController<MainService> c) {
        is(MainService.class, shadowOf(app).getNextStoppedService());
        c.destroy();
    }

    // Starts MainService as the system does for the app's intent; waits for the pet's overlay.
    private ServiceController<MainService> startService() throws Exception {
        Intent intent = is(MainService.class, shadowOf(app).getNextStartedService());
        // Built from the app's own intent, with flags 0 and start id 1.
        ServiceController<MainService> c = Robolectric.buildService(MainService.class, intent).create().startCommand(0, 1);
        // The handler must exist before onPet can post to it; the overlay count is then read on
        // the pet thread.
        assertTrue(TestApp.idleUntil(() -> field("handler") != null && onPet(() -> overlays().size()) == 1
                && PetWindow.getInstance().isShowing(), 5000));
        return c;
    }

    /**
     * Reads a private field of the current PetWindow; the type comes from the caller, so a wrong
     * type fails at the point of use.
     */
    private static <T> T field(String name) { return ReflectionHelpers.getField(PetWindow.getInstance(), name); }

    // Runs code on the pet window's thread (ahead of any traversal barrier) and waits for it.
    private static <T> T onPet(Callable<T> code) {
        FutureTask<T> task = new FutureTask<>(code);
        ((Handler) field("handler")).postAtFrontOfQueue(task);
        try {
            // Waits at most 5 s; a timeout or an exception from the code fails the test.
            return task.get(5, TimeUnit.SECONDS);
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }

    private static int[] pos() {
        return onPet(() -> {
            LayoutParams lp = field("layoutParams");
            // state is read on the pet thread together with the position, so all three values come
            // from the same moment.
            return new int[]{lp.x, lp.y, field("state")};
        });
    }

    // Touches {action, ms from now, x, y} on the pet's view.
    private static void touch(int[]... events) {
        // All events share one base time; actions 0, 1 and 2 are MotionEvent's DOWN, UP and MOVE.
        long t = SystemClock.uptimeMillis();
        onPet(() -> {
            for (int[] e : events) {
                ((View) field("container")).dispatchTouchEvent(MotionEvent.obtain(t + e[1], t + e[1], e[0], e[2], e[3], 0));
            }
            return null;
        });
    }

    /**
     * Down at (10, 10), move 20 ms later, up at 40 ms.
     */
    private static void drag(int x, int y) { touch(new int[]{0, 0, 10, 10}, new int[]{2, 20, x, y}, new int[]{1, 40, x, y}); }

    private PetOperateView doubleTap() {
        // Two down/up pairs 150 ms apart open the menu, which becomes the second overlay after the
        // pet.
        touch(new int[]{0, 0, 10, 10}, new int[]{1, 50, 10, 10}, new int[]{0, 150, 10, 10}, new int[]{1, 200, 10, 10});
        return (PetOperateView) overlays().get(1);
    }

    // Menu -> PetSetView (the menu goes), bars moved, a button tapped.
    private void settings(int size, int alpha, int button) {
        View menu = doubleTap();
        onPet(() -> menu.findViewById(R.id.pet_set).performClick());
        // The menu is replaced by the settings view, so the pet and PetSetView are the only two
        // overlays.
        assertEquals(2, overlays().size());
        PetSetView set = (PetSetView) overlays().get(1);
        onPet(() -> {
            ((SeekBar) set.findViewById(R.id.progress_size)).setProgress(size);
            ((SeekBar) set.findViewById(R.id.progress_alpha)).setProgress(alpha);
            // The bars and buttons belong to the pet thread's window, so they are changed there.
            return set.findViewById(button).performClick();
        });
    }
}
