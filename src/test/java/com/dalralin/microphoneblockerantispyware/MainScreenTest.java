/*
 * Exercises the main screen in Robolectric: the first launch routed through the privacy policy,
 * the block toggle with its permission request and blocking service, the drawer rows, and the
 * about screen. Launches use the package's own launcher intent, so the activity gets the same
 * intent it would get from a home-screen start. Preference state carries from step to step through
 * AppPreferences, and the later tests call acceptPolicy first so the main screen does not send
 * them to the policy screen.
 */
package com.dalralin.microphoneblockerantispyware;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Looper;
import android.os.SystemClock;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.ToggleButton;

import androidx.appcompat.app.AlertDialog;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.recyclerview.widget.RecyclerView;

import com.dalralin.microphoneblockerantispyware.services.MicrophoneBlockerSecureService;
import com.dalralin.microphoneblockerantispyware.utils.AppPreferences;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;

import java.time.Duration;

public class MainScreenTest extends JobTestSupport {

    /**
     * Resolves the launcher intent from the package manager and runs MainMicBlockerActivity
     * through Robolectric's full setup lifecycle with it.
     */
    private Activity launch() {
        Intent launcher = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        return Robolectric.buildActivity(MainMicBlockerActivity.class, launcher).setup().get();
    }

    @Test
    public void firstStartAsksForThePolicyAndLaterStartsSkipIt() {
        // With no stored policy acceptance, the main screen finishes itself at once and hands over
        // to PolicyActivity.
        Activity main = launch();
        assertTrue(main.isFinishing());
        Intent next = shadowOf(main).getNextStartedActivity();
        assertEquals(PolicyActivity.class.getName(), next.getComponent().getClassName());

        PolicyActivity policy = Robolectric.buildActivity(PolicyActivity.class, next).setup().get();
        CheckBox box = policy.findViewById(R.id.cbPrivacyPolicy);
        Button agree = policy.findViewById(R.id.btnAgree);
        // The agree button follows the checkbox in both directions, so the box is checked,
        // unchecked and checked again to show that unchecking disables the button.
        assertFalse(agree.isEnabled());
        box.setChecked(true);
        assertTrue(agree.isEnabled());
        box.setChecked(false);
        assertFalse(agree.isEnabled());
        box.setChecked(true);
        // Agreeing stores the acceptance, starts the main screen and finishes the policy screen.
        // The second launch then stays open and shows the toggle.
        agree.performClick();
        assertTrue(AppPreferences.getInstance(app).isPrivacyPolicyPopupShown());
        assertEquals(MainMicBlockerActivity.class.getName(), shadowOf(policy).getNextStartedActivity().getComponent().getClassName());
        assertTrue(policy.isFinishing());

        Activity again = launch();
        assertFalse(again.isFinishing());
        assertTrue(again.findViewById(R.id.btnCameraBlock).isShown());
    }

    @Test
    public void toggleAsksForTheMicrophoneThenBlocksAndUnblocks() throws Exception {
        acceptPolicy();
        MainMicBlockerActivity main = Robolectric.buildActivity(MainMicBlockerActivity.class).setup().get();
        ToggleButton toggle = main.findViewById(R.id.btnCameraBlock);
        // Without RECORD_AUDIO the first tap leaves the toggle unchecked and shows an explanation
        // dialog. Accepting that dialog requests the permission.
        toggle.performClick();
        assertFalse(toggle.isChecked());
        AlertDialog explain = (AlertDialog) ShadowDialog.getLatestDialog();
        explain.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
        assertEquals(Manifest.permission.RECORD_AUDIO, shadowOf(main).getLastRequestedPermission().requestedPermissions[0]);

        // The grant is recorded in the shadow before the result is delivered, so any permission
        // check made while the result is handled also sees it granted.
        grant(Manifest.permission.RECORD_AUDIO);
        main.onRequestPermissionsResult(shadowOf(main).getLastRequestedPermission().requestCode,
                new String[]{Manifest.permission.RECORD_AUDIO}, new int[]{PackageManager.PERMISSION_GRANTED});
        assertTrue(started(MicrophoneBlockerSecureService.class));
        assertTrue(toggle.isChecked());
        assertTrue(AppPreferences.getInstance(app).isMicProtectionOn());

        // runBlocker lets the started service run. A fresh activity then reads the toggle as
        // checked, and the notification fetched with 1 carries the block title.
        runBlocker();
        assertTrue(MicrophoneBlockerSecureService.isBlocking());
        main = Robolectric.buildActivity(MainMicBlockerActivity.class).setup().get();
        toggle = main.findViewById(R.id.btnCameraBlock);
        assertTrue(toggle.isChecked());
        assertEquals(app.getString(R.string.camera_block_notification),
                title(notification(1)));

        // Tapping the checked toggle stops the service and clears the stored flag. The status text
        // is then expected to contain UNBLOCKED.
        toggle.performClick();
        assertTrue(stopped(MicrophoneBlockerSecureService.class));
        assertFalse(AppPreferences.getInstance(app).isMicProtectionOn());
        assertTrue(((TextView) main.findViewById(R.id.tvCameraStatus)).getText().toString().contains("UNBLOCKED"));
    }

    @Test
    public void drawerRowsOpenTheirScreens() {
        acceptPolicy();
        MainMicBlockerActivity main = Robolectric.buildActivity(MainMicBlockerActivity.class).setup().get();
        DrawerLayout drawer = main.findViewById(R.id.DrawerLayout);
        RecyclerView rows = main.findViewById(R.id.listViewDrawer);
        String[] opened = new String[10];
        // Rows 1 to 9 are tapped one at a time, and each result is stored at the same index in
        // opened. Each pass reopens the drawer without animation and scrolls the row into place so
        // its view exists.
        for (int row = 1; row <= 9; row++) {
            drawer.openDrawer(Gravity.START, false);
            rows.scrollToPosition(row);
            idle();
            View child = rows.getLayoutManager().findViewByPosition(row);
            float x = child.getLeft() + child.getWidth() / 2f;
            float y = child.getTop() + child.getHeight() / 2f;
            long now = SystemClock.uptimeMillis();
            // The tap is sent as an ACTION_DOWN and ACTION_UP pair at the row's centre, 50 ms
            // apart, so it goes through the RecyclerView's own touch dispatch.
            rows.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, y, 0));
            rows.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, x, y, 0));
            // Sixty steps of 16 ms, about 960 ms in total, give the drawer time to finish closing
            // before it is asserted closed.
            for (int frame = 0; frame < 60; frame++) {
                // Robolectric draws no frames, and a drawer slides on while it is drawn.
                drawer.computeScroll();
                shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(16));
            }
            assertFalse(drawer.isDrawerOpen(Gravity.START));
            Intent next = shadowOf(main).getNextStartedActivity();
            // Each started intent is reduced to one comparable string. An explicit intent gives
            // its short class name; a chooser is replaced by the action of the intent it wraps;
            // ACTION_VIEW is replaced by its data URI; anything else gives its action.
            opened[row] = next.getComponent() != null ? next.getComponent().getShortClassName() : next.getAction();
            if (Intent.ACTION_CHOOSER.equals(next.getAction())) {
                opened[row] = ((Intent) next.getParcelableExtra(Intent.EXTRA_INTENT)).getAction();
            } else if (Intent.ACTION_VIEW.equals(next.getAction())) {
                opened[row] = next.getData().toString();
            }
        }
        assertEquals(".MicApplicationListActivity", opened[1]);
        assertEquals(".MicNotificationActivity", opened[2]);
        assertEquals(".MicAutoBlockActivity", opened[3]);
        assertEquals(".MicrophoneAccessMangerActivity", opened[4]);
        assertEquals(".MicSmartSenseActivity", opened[5]);
        // Row 6 goes through a chooser that wraps ACTION_SEND, row 7 sends ACTION_SENDTO directly,
        // and row 8 opens the store page for this package.
        assertEquals(Intent.ACTION_SEND, opened[6]);
        assertEquals(Intent.ACTION_SENDTO, opened[7]);
        assertEquals("market://details?id=" + app.getPackageName(), opened[8]);
        assertEquals(".AboutUsListActivity", opened[9]);
    }

    @Test
    public void aboutShowsTheAppAndItsVersion() {
        AboutUsListActivity about = Robolectric.buildActivity(AboutUsListActivity.class).setup().get();
        ListView rows = about.findViewById(R.id.lvAbout);
        assertEquals(app.getString(R.string.app_name), rows.getAdapter().getItem(0));
        assertEquals("1.0", rows.getAdapter().getItem(1));
        assertEquals("About", about.getSupportActionBar().getSubtitle());
    }
}
