/*
 * Walks mpay's login screen and user center with real touch events on a 360 x 740 dp xhdpi
 * configuration with native graphics, so view sizes and positions come from an actual layout.
 * Background work is held in a paused executor that only settle drains, between main-looper steps,
 * so requests and screen frames advance together. On each screen it reaches, checkControls walks
 * the window's view tree and asserts that every shown text or clickable view has a nonzero size
 * and lies inside the display. Before dispatching down and up events, touch hit-tests the
 * control's centre and asserts the hit lands on that control. await repeatedly settles and polls a
 * supplier, and it is how the test waits for screens, list items and dialogs.
 */
package com.netease.ntunisdk.neteaseglobal;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.epicgames.ue4.GameActivity;
import com.netease.mpay.oversea.MpayActivity;
import com.netease.mpay.oversea.R;
import com.netease.mpay.server.MpayAccountServer;
import com.netease.ntunisdk.base.OnLoginDoneListener;
import com.netease.ntunisdk.base.SdkMgr;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.util.concurrent.PausedExecutorService;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.function.Supplier;

/**
 * mpay's screens on a phone of 360 x 740 dp, walked by touch from the game's start: on each screen every control and
 * text shows whole and on the screen, and a touch at a control's centre reaches that control.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h740dp-xhdpi")
public class PhoneScreensTest {
    /**
     * Holds AsyncTask work until settle calls runAll, so the test decides when background requests
     * run.
     */
    private final PausedExecutorService background = new PausedExecutorService();
    private final MpayAccountServer server = new MpayAccountServer();
    private final List<Integer> logins = new ArrayList<>();

    @Before
    public void setUp() throws Exception {
        MpayProcess.start();
        // Must run before any task is queued. Without it, AsyncTask work would run outside
        // settle's control.
        ShadowPausedAsyncTask.overrideExecutor(background);
        server.setLoginTypes("guest", "twitter", "nt_email", "facebook", "google", "line", "apple", "steam");
        server.setRestoreType(1);
        server.setUnbindEnabled(true);
        server.start();
    }

    @After
    public void tearDown() {
        server.stop();
    }

    @Test
    public void theLoginScreenAndTheUserCenterWorkByTouch() throws Exception {
        Bundle props = new Bundle();
        props.putString("DOMAIN", server.getUrl());
        Activity game = Robolectric.buildActivity(GameActivity.class,
                new Intent(RuntimeEnvironment.getApplication(), GameActivity.class).putExtra("unisdk_props", props)).setup().get();
        SdkMgr.getInst().setLoginListener(new OnLoginDoneListener() {
            @Override
            public void loginDone(int code) {
                logins.add(code);
            }
        });

        // the login screen: its first channels and "More", whose page lists them all
        SdkMgr.getInst().ntLogin();
        // next waits for the started intent and builds that activity. The result is the login
        // screen used for every lookup below.
        Activity login = next(game);
        // Waits until the "More" entry is shown, which happens only once the channel list has been
        // built.
        View more = await(() -> withText(root(login), "More"));
        checkControls(root(login));
        touch(more);
        // The More page is recognised by its back control becoming shown.
        View back = await(() -> shown(login, R.id.netease_mpay_oversea__back));
        checkControls(root(login));
        touch(back);
        touch(await(() -> withText(root(login), "Guest")));
        // Tapping Guest starts another mpay activity from the login screen. Building that activity
        // lets the guest login run and report to the listener.
        next(login);
        // await stops only on a non-null answer, so an empty list is mapped to null.
        await(() -> logins.isEmpty() ? null : logins);

        // the user center the game opens, and its tabs: home, switch and bind (with Twitter bound, which asks before an unbind)
        server.bindProvider(server.findAccount(SdkMgr.getInst().getLoginUid()).id, "twitter", "2244994945");
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5)); // mpay ignores an API call repeated within 2 s
        SdkMgr.getInst().ntOpenManager();
        Activity center = next(game);
        // Item 0 of the navigation bar is the home tab. It is kept here so the test can tap back
        // to it after the bind tab.
        View home = await(() -> item(center, R.id.netease_mpay_oversea__uc_navigation_bar, 0));
        await(() -> item(center, R.id.netease_mpay_oversea__user_center_entry_list, 1));
        checkControls(root(center));
        touch(item(center, R.id.netease_mpay_oversea__uc_navigation_bar, 1));
        // Index 2 means the wait lasts until the channel list has at least three items.
        await(() -> item(center, R.id.netease_mpay_oversea__login_channel_list, 2));
        checkControls(root(center));
        touch(item(center, R.id.netease_mpay_oversea__uc_navigation_bar, 2));
        touch(await(() -> item(center, R.id.netease_mpay_oversea__bound_list, 0)));
        // A dialog counts only once it holds a negative button. An earlier dialog without one
        // keeps the wait going.
        View dialog = await(() -> ShadowDialog.getLatestDialog() == null
                || ShadowDialog.getLatestDialog().findViewById(R.id.netease_mpay_oversea__negative_button) == null
                ? null : ShadowDialog.getLatestDialog().getWindow().getDecorView());
        checkControls(root(center));
        checkControls(dialog);
        touch(dialog.findViewById(R.id.netease_mpay_oversea__negative_button));
        touch(home);
        touch(await(() -> item(center, R.id.netease_mpay_oversea__user_center_entry_list, 1))); // the security e-mail
        await(() -> item(center, R.id.netease_mpay_oversea__safe_mail_items, 0));
        checkControls(root(center));
    }

    /** every control and text shown in the window: not 0 px, and inside the screen */
    private static void checkControls(View view) {
        // A hidden view is skipped along with its whole subtree, since isShown is false for every
        // descendant of a hidden view.
        if (!view.isShown()) {
            return;
        }
        // Only views with text or a click listener are measured. Plain containers may be empty or
        // extend past the screen without failing the check.
        boolean text = view instanceof TextView && ((TextView) view).length() > 0;
        if (text || view.hasOnClickListeners()) {
            int[] at = new int[2];
            view.getLocationOnScreen(at);
            String what = name(view) + " at " + at[0] + "," + at[1] + " " + view.getWidth() + "x" + view.getHeight();
            assertTrue(what + " is 0 px", view.getWidth() > 0 && view.getHeight() > 0);
            int width = view.getResources().getDisplayMetrics().widthPixels;
            int height = view.getResources().getDisplayMetrics().heightPixels;
            // Example: at xhdpi the display is 720 x 1480 px, so a 200 px wide button at x 600
            // ends at 800 and fails.
            assertTrue(what + " is off the screen", at[0] >= 0 && at[1] >= 0
                    && at[0] + view.getWidth() <= width && at[1] + view.getHeight() <= height);
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                checkControls(((ViewGroup) view).getChildAt(i));
            }
        }
    }

    /** a finger's tap at the control's centre, given to its window; it must reach the control, not one above it */
    private void touch(View control) throws InterruptedException {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1)); // mpay ignores taps within 500 ms of the last
        View window = control.getRootView();
        int[] at = new int[2];
        int[] origin = new int[2];
        control.getLocationOnScreen(at);
        window.getLocationOnScreen(origin);
        // The centre in window coordinates. Example: an 80 x 40 control at 100,300 on screen, in a
        // window at 0,50, gives 140,270.
        float x = at[0] - origin[0] + control.getWidth() / 2f;
        float y = at[1] - origin[1] + control.getHeight() / 2f;
        // The test's own hit test runs before dispatch. A view drawn over the control then fails
        // with the control's name instead of silently taking the tap.
        assertSame(name(control) + " does not take the touch at its centre", control, touched(window, x, y));
        long now = SystemClock.uptimeMillis();
        // A down and an up at the same point, 50 ms apart, make a tap that the window routes
        // through normal dispatch.
        window.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, y, 0));
        window.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, x, y, 0));
        settle();
    }

    /** the view that takes a touch at that point of the group: the topmost child under it that takes it, else the group */
    private static View touched(View view, float x, float y) {
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            // Goes from the last child to the first, because later children are drawn above
            // earlier ones.
            for (int i = group.getChildCount() - 1; i >= 0; i--) {
                View child = group.getChildAt(i);
                // The point is moved into the child's space by adding the group's scroll and
                // subtracting the child's left and top offsets.
                float childX = x + group.getScrollX() - child.getLeft();
                float childY = y + group.getScrollY() - child.getTop();
                if (child.getVisibility() == View.VISIBLE && childX >= 0 && childY >= 0
                        && childX < child.getWidth() && childY < child.getHeight()) {
                    View taker = touched(child, childX, childY);
                    if (taker != null) {
                        return taker;
                    }
                }
            }
        }
        // A view that isn't clickable and has no clickable view under the point returns null, so
        // the caller goes on to lower siblings.
        return view.isClickable() ? view : null;
    }

    private static View root(Activity screen) {
        return screen.getWindow().getDecorView();
    }

    private static View shown(Activity screen, int id) {
        View view = screen.findViewById(id);
        return view != null && view.isShown() ? view : null;
    }

    /** the list's item at that place, once the list shows it */
    private static View item(Activity screen, int listId, int index) {
        // Returns null until the list is shown and has more than index children, so it can be used
        // directly inside await.
        ViewGroup list = (ViewGroup) shown(screen, listId);
        if (list == null || list.getChildCount() <= index) {
            return null;
        }
        View item = list.getChildAt(index);
        // Navigation items wrap their tappable label in nav_item. Items from other lists are
        // returned whole.
        View label = item.findViewById(R.id.netease_mpay_oversea__nav_item);
        return label != null ? label : item;
    }

    /** the shown text, or the item it labels */
    private static View withText(View view, String text) {
        if (view instanceof TextView && view.isShown() && text.contentEquals(((TextView) view).getText())) {
            View parent = (View) view.getParent();
            // Text inside a clickable parent returns the parent, unless the text is itself
            // clickable. The result is the view that actually takes the tap.
            return view.isClickable() || !parent.isClickable() ? view : parent;
        }
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            View found = withText(((ViewGroup) view).getChildAt(i), text);
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    private static String name(View view) {
        String text = view instanceof TextView ? " '" + ((TextView) view).getText() + "'" : "";
        // Gives the resource entry name for views with an id, otherwise the simple class name,
        // plus any text in quotes. It is used in failure messages.
        return view.getId() > 0 ? view.getResources().getResourceEntryName(view.getId()) + text : view.getClass().getSimpleName() + text;
    }

    /** the mpay screen the activity started, shown */
    private Activity next(Activity from) throws InterruptedException {
        // peek leaves the intent in place, so the line below can still take it with
        // getNextStartedActivity.
        await(() -> shadowOf(from).peekNextStartedActivity());
        return Robolectric.buildActivity(MpayActivity.class, shadowOf(from).getNextStartedActivity()).setup().get();
    }

    /** runs mpay's requests and the screens' frames until the answer is there (bounded) */
    private <T> T await(Supplier<T> answer) throws InterruptedException {
        // Up to 500 rounds of a 20 ms looper step, giving the ten seconds of simulated time named
        // in the failure message, plus 10 ms of real sleep each round.
        for (int i = 0; i < 500; i++) {
            settle();
            T found = answer.get();
            if (found != null) {
                return found;
            }
            Thread.sleep(10);
        }
        // assertNotNull on null always fails here, and it carries the server's request log into
        // the message. The return after it is never reached.
        assertNotNull("waited 10 s; the server had " + server.getRequests(), null);
        return null;
    }

    private void settle() {
        // Runs the held background work first, so the answers it posts to the main thread are
        // handled by the looper step that follows.
        background.runAll();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
    }
}
