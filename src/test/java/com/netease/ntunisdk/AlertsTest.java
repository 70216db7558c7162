/*
 * Checks Alerts.alert against a GameActivity built by Robolectric. Each test shows a dialog, reads
 * its message and button views by resource id, then clicks or cancels it and checks what the
 * listeners recorded. Every listener comes from record, so a single list shows both which listener
 * ran and which button constant it was given.
 */
package com.netease.ntunisdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import com.epicgames.ue4.GameActivity;
import com.netease.ma100asia.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.List;

/** Alerts shows its message dialog over the game's activity. */
@RunWith(RobolectricTestRunner.class)
public class AlertsTest {
    /**
     * One entry per listener call, in call order; JUnit makes a new test instance per method, so
     * each test starts with an empty list.
     */
    private final List<String> clicks = new ArrayList<>();
    private GameActivity activity;

    @Before
    public void startApp() {
        // setup() takes the activity through create, start, resume and visible, so dialogs shown
        // over it are live and report isShowing.
        activity = Robolectric.buildActivity(GameActivity.class).setup().get();
    }

    private DialogInterface.OnClickListener record(final String name) {
        return new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // The name and the button code are joined; record("ok") called with
                // BUTTON_POSITIVE, which is -1, adds "ok-1".
                clicks.add(name + which);
            }
        };
    }

    @Test
    public void alertShowsTheMessageAndItsButtonsAnswer() {
        Alerts.alert(activity, "Share this?", "OK", record("ok"), "Later", record("cancel"), true);

        // Robolectric gives back the last dialog shown in this test, or null when none was shown,
        // which the empty-message test relies on.
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        assertEquals("Share this?", ((TextView) dialog.findViewById(R.id.share_twitter__alert_message)).getText().toString());
        TextView ok = dialog.findViewById(R.id.share_twitter__positive_button);
        assertEquals("Later", ((TextView) dialog.findViewById(R.id.share_twitter__negative_button)).getText().toString());

        // A click on the positive view must reach the ok listener exactly once as BUTTON_POSITIVE
        // and must also dismiss the dialog.
        ok.performClick();

        assertEquals(1, clicks.size());
        assertEquals("ok" + DialogInterface.BUTTON_POSITIVE, clicks.get(0));
        assertFalse(dialog.isShowing());
    }

    @Test
    public void withoutCancelTextCancellingAnswersAsOk() {
        // A null cancel text hides the negative button; cancelling the dialog must then answer
        // through the ok listener as positive, never through the cancel listener.
        Alerts.alert(activity, "Done", "OK", record("ok"), null, record("cancel"), true);

        Dialog dialog = ShadowDialog.getLatestDialog();
        assertEquals(View.GONE, dialog.findViewById(R.id.share_twitter__negative_button).getVisibility());
        dialog.cancel();
        // cancel() delivers its cancel message through the main looper, so the paused looper has
        // to be idled before the click list is read.
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals(1, clicks.size());
        assertEquals("ok" + DialogInterface.BUTTON_POSITIVE, clicks.get(0));
    }

    @Test
    public void emptyMessageShowsNothing() {
        // With an empty message the test expects no dialog at all, so the latest dialog stays
        // null.
        Alerts.alert(activity, "", "OK", record("ok"), null, null, true);

        assertNull(ShadowDialog.getLatestDialog());
    }
}
