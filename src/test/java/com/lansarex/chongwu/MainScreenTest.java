/*
 * Drives MainActivity under Robolectric against the API stub and checks what a user sees: the
 * banner and tabs from the server, the banner turning by itself and its indicator, the tab grid
 * and the scroll hand-off, the detail screen, and the cache and offline branches. Each test resets
 * app state, starts its own stub or none, launches through a launcher intent, and waits until the
 * banner adapter holds the expected count. Helpers gather texts recursively, find the shown page
 * by its left edge, follow a click to the activity it starts, and find the selected dot by pixel
 * colour.
 */
package com.lansarex.chongwu;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.ViewPager;

import com.lansarex.chongwu.d.e.BannerItem;
import com.lansarex.chongwu.ui.ChongwuDetailActivity;
import com.lansarex.chongwu.ui.MainActivity;
import com.lansarex.stub.ApiStub;
import com.sun.net.httpserver.HttpExchange;

import java.io.IOException;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class MainScreenTest {
    /**
     * Set by each test that starts a stub, so tearDown can stop it; the offline test leaves it
     * null.
     */
    private ApiStub stub;
    private Activity main;

    /**
     * Runs before each test; tearDown stops whichever stub that test left in the field.
     */
    @Before public void setUp() throws Exception { TestApp.reset(); }
    @After public void tearDown() { if (stub != null) stub.stop(); }

    private Activity launch(int banners) throws Exception {
        Intent i = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setClass(RuntimeEnvironment.getApplication(), MainActivity.class);
        main = Robolectric.buildActivity(MainActivity.class, i).setup().visible().get();
        // Waits up to 8000 ms for the banner adapter to hold the expected count. The result is not
        // checked here, so a miss shows up in a later assertion. With 0 the wait can end at once.
        TestApp.idleUntil(() -> pager(R.id.pager).getAdapter().getCount() == banners, 8000);
        TestApp.idle(200);
        return main;
    }
    private ViewPager pager(int id) { return main.findViewById(id); }
    /**
     * The tab view's first child is the row of labels; its second child is the moving line used in
     * tabsGridAndScroll.
     */
    private ViewGroup tabRow() { return (ViewGroup) ((ViewGroup) main.findViewById(R.id.tab)).getChildAt(0); }
    /**
     * Depth-first, so texts come out in child order, including labels nested in inner groups.
     */
    private List<String> texts(ViewGroup g) {
        List<String> l = new ArrayList<>();
        for (int i = 0; i < g.getChildCount(); i++) {
            View v = g.getChildAt(i);
            if (v instanceof TextView) l.add(((TextView) v).getText().toString());
            else if (v instanceof ViewGroup) l.addAll(texts((ViewGroup) v));
        }
        return l;
    }
    /** The pager's page now in view (laid out at currentItem * width). */
    @SuppressWarnings("unchecked")
    private static <T extends View> T page(ViewPager p) {
        // ViewPager lays page i out at i * width, so matching the left edge against currentItem *
        // width finds the shown page whatever the child order. With width 1080 and item 1, the
        // child at left 1080 matches. Returns null if none is there.
        for (int i = 0; i < p.getChildCount(); i++)
            if (p.getChildAt(i).getLeft() == p.getCurrentItem() * p.getWidth()) return (T) p.getChildAt(i);
        return null;
    }
    private BannerItem tapOpens(View v) {
        v.performClick();
        // Takes the next recorded start from the application shadow, so each call uses up one
        // started intent.
        Intent next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(ChongwuDetailActivity.class.getName(), next.getComponent().getClassName());
        // The detail screen gets the tapped entry as a Serializable extra under the key data.
        return (BannerItem) next.getSerializableExtra("data");
    }
    /** x of the indicator's selected (orange) dot. */
    private static int dotX(View v) {
        // Renders the view offscreen and scans column by column from the left, returning the first
        // x that holds the exact selected colour, or -1. Native graphics mode is what gives real
        // pixels here.
        Bitmap b = Bitmap.createBitmap(v.getWidth(), v.getHeight(), Bitmap.Config.ARGB_8888);
        v.draw(new Canvas(b));
        for (int x = 0; x < b.getWidth(); x++)
            for (int y = 0; y < b.getHeight(); y++) if (b.getPixel(x, y) == 0xffffb701) return x;
        return -1;
    }

    // The launcher through MyApp shows the server's banner items and tab names.
    @Test public void startShowsServerBannerAndTabs() throws Exception {
        stub = TestApp.startStub();
        launch(2);
        assertTrue(RuntimeEnvironment.getApplication() instanceof MyApp);
        // MyApp.onCreate stores the application itself, so the static field and the running
        // application are the same object.
        assertSame(RuntimeEnvironment.getApplication(), MyApp.context);
        assertEquals(View.VISIBLE, main.findViewById(R.id.banner_root).getVisibility());
        assertEquals(View.GONE, main.findViewById(R.id.empty).getVisibility());
        // The labels come from the stub's data, in the server's order.
        assertEquals(List.of("最热", "最新"), texts(tabRow()));
    }

    // The banner turns by itself, the indicator follows, a page tap opens that pet.
    @Test public void bannerTurnsAndOpensDetail() throws Exception {
        stub = TestApp.startStub();
        launch(2);
        ViewPager p = pager(R.id.pager);
        View dots = main.findViewById(R.id.indicator);
        assertEquals(0, p.getCurrentItem());
        // On page 0 of two, the selected dot lies left of the centre; after one turn it must lie
        // right of it.
        assertTrue(dotX(dots) < dots.getWidth() / 2);
        assertEquals("小橘猫", tapOpens(page(p)).name);
        // Moves the main looper's clock past the default 1500 ms interval, enough for one turn
        // from page 0 to page 1.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1600));
        assertEquals(1, p.getCurrentItem());
        assertTrue(dotX(dots) > dots.getWidth() / 2);
        assertEquals("柴犬", tapOpens(page(p)).name);
    }

    // A grid page per tab; tab tap moves pager and line; grid tap opens; header scrolls first.
    @Test public void tabsGridAndScroll() throws Exception {
        stub = TestApp.startStub();
        launch(2);
        ViewPager content = pager(R.id.content_pager);
        assertEquals(2, content.getAdapter().getCount());
        assertEquals(List.of("小橘猫", "柴犬", "熊猫", "小白兔"), texts(page(content)));
        // Clicking the second label should switch the content pager; the 500 ms let the smooth
        // scroll and the line settle.
        tabRow().getChildAt(1).performClick();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        assertEquals(1, content.getCurrentItem());
        View line = ((ViewGroup) main.findViewById(R.id.tab)).getChildAt(1);
        // With two equal tabs, the line sits at half the row width, within one pixel.
        assertEquals(tabRow().getWidth() / 2f, line.getX(), 1f);
        assertEquals(List.of("小白兔", "熊猫"), texts(page(content)));
        // On the second tab the grid's second child carries the second name shown, and tapping it
        // opens that pet.
        assertEquals("熊猫", tapOpens(((ViewGroup) page(content)).getChildAt(1)).name);

        View scroll = main.findViewById(R.id.scroll_view);
        RecyclerView grid = page(content);
        // Each touch lets the scroll view decide again whether the grid may scroll: while the
        // banner shows, the grid's nested scrolling is off, and after scrolling by the banner's
        // height it is on.
        touch(scroll);
        assertFalse(grid.isNestedScrollingEnabled());
        scroll.scrollTo(0, main.findViewById(R.id.banner).getHeight());
        touch(scroll);
        assertTrue(grid.isNestedScrollingEnabled());
    }
    /**
     * Sends a down followed by a cancel, so the gesture ends without a click.
     */
    private static void touch(View v) {
        v.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 10, 10, 0));
        v.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_CANCEL, 10, 10, 0));
    }

    // Detail shows name, picture, a use count rising per open; share opens a chooser; back finishes.
    @Test public void detailCountsSharesAndGoesBack() throws Exception {
        stub = TestApp.startStub();
        launch(2);
        MainScreenTest.<View>page(pager(R.id.pager)).performClick();
        Intent open = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        // The same intent opens the detail twice, and the shown use count must read 0 and then 1,
        // so it rises by one for each opening.
        for (int n = 0; n < 2; n++) {
            Activity d = Robolectric.buildActivity(ChongwuDetailActivity.class, open).setup().visible().get();
            assertEquals("小橘猫", ((TextView) d.findViewById(R.id.name)).getText().toString());
            assertEquals(n + "次使用", ((TextView) d.findViewById(R.id.use_count)).getText().toString());
            ImageView icon = d.findViewById(R.id.icon);
            // The picture loads asynchronously, so this waits up to 8000 ms for a drawable.
            assertTrue(TestApp.idleUntil(() -> icon.getDrawable() != null, 8000));
            d.findViewById(R.id.share).performClick();
            // Share goes through a chooser, so only the outer chooser action is checked.
            assertEquals(Intent.ACTION_CHOOSER, shadowOf(d).getNextStartedActivity().getAction());
            ArrayList<View> back = new ArrayList<>();
            // The back control is found by its visible text rather than by id.
            d.getWindow().getDecorView().findViewsWithText(back, "返回", View.FIND_VIEWS_WITH_TEXT);
            back.get(0).performClick();
            assertTrue(d.isFinishing());
        }
    }

    // Branches: an expired cached tab list shows until the server's replaces it, pages too; a
    // fresh cache makes no request; a non-200 reply keeps the cached banner and tabs.
    @Test public void cacheFreshThenServerError() throws Exception {
        // Seeds a cached tab list with no saved time beside it, so it counts as expired: it is
        // shown at once while a refresh is requested.
        RuntimeEnvironment.getApplication().getSharedPreferences("net_data", Context.MODE_PRIVATE).edit()
                .putString("tab_bean", "{\"code\":200,\"data\":[{\"name\":\"旧\",\"pets\":[{\"code\":\"x\",\"name\":\"旧宠物\"}]}]}").commit();
        CountDownLatch tabsAnswer = new CountDownLatch(1);
        // Holds back only the tab-list reply until the latch opens, so the cached tabs can be seen
        // first; other paths are answered at once.
        stub = TestApp.startStub(new ApiStub(TestApp.DATA, 0) {
            @Override public void handle(HttpExchange x) throws IOException {
                try {
                    if (x.getRequestURI().getPath().contains("getList")) tabsAnswer.await(8, TimeUnit.SECONDS);
                } catch (InterruptedException e) {
                    throw new IOException(e);
                }
                super.handle(x);
            }
        });
        launch(2);
        assertEquals(List.of("旧宠物"), texts(page(pager(R.id.content_pager))));
        // Opening the latch lets the server's tabs replace the cached ones.
        tabsAnswer.countDown();
        assertTrue(TestApp.idleUntil(() -> texts(tabRow()).equals(List.of("最热", "最新")), 8000));
        TestApp.idle(200);
        assertEquals(List.of("小橘猫", "柴犬", "熊猫", "小白兔"), texts(page(pager(R.id.content_pager))));
        // Second phase: the caches now hold fresh data from the first phase.
        stub.stop();
        AtomicInteger asked = new AtomicInteger();
        // Answers every path with HTTP 200 but code 500 in the body, counting each request whose
        // path lacks help.
        stub = TestApp.startStub(new ApiStub(TestApp.DATA, 0) {
            @Override public void handle(HttpExchange x) throws IOException {
                if (!x.getRequestURI().getPath().contains("help")) asked.incrementAndGet();
                byte[] b = "{\"code\":500}".getBytes();
                x.sendResponseHeaders(200, b.length);
                x.getResponseBody().write(b);
                x.close();
            }
        });
        launch(2);
        TestApp.idle(1500);
        // No counted request is made, because fresh caches are used without asking the server.
        assertEquals(0, asked.get());
        assertEquals(List.of("最热", "最新"), texts(tabRow()));

        // Zeroing both saved times marks both caches expired, which forces one banner request and
        // one tab request.
        RuntimeEnvironment.getApplication().getSharedPreferences("net_data", Context.MODE_PRIVATE).edit()
                .putLong("banner_bean_saved", 0).putLong("tab_bean_saved", 0).commit();
        launch(2);
        // Both requests arrive and get code 500, and the banner and tabs must stay as cached.
        assertTrue(TestApp.idleUntil(() -> asked.get() == 2, 8000));
        TestApp.idle(500);
        assertEquals(2, pager(R.id.pager).getAdapter().getCount());
        assertEquals(View.VISIBLE, main.findViewById(R.id.banner_root).getVisibility());
        assertEquals(List.of("最热", "最新"), texts(tabRow()));
    }

    // Branch: no server and no cache -> the default tabs and the banner's empty image.
    @Test public void serverDownShowsDefaults() throws Exception {
        // No stub is started in this test, so the field stays null and tearDown skips it.
        TestApp.proxyTo(1);
        // Expects zero banners, a condition the wait can meet before any load has finished.
        launch(0);
        // Waiting for five labels keeps the check from reading the row before the fallback to the
        // default tabs is in place.
        assertTrue(TestApp.idleUntil(() -> tabRow().getChildCount() == 5, 8000));
        assertEquals(List.of("最热", "最新", "动漫", "影视", "游戏"), texts(tabRow()));
        assertTrue(TestApp.idleUntil(() -> main.findViewById(R.id.empty).getVisibility() == View.VISIBLE, 8000));
        assertEquals(View.GONE, main.findViewById(R.id.banner_root).getVisibility());
    }
}
