/*
 * Checks the app's start under Robolectric with a paused main looper. It covers the welcome screen
 * handing over to MoneyMainActivity, the bottom bar switching between the home, action and
 * settings fragments, the settings controls, the feedback row and the rewarded-ad loading dialog.
 * One server from TestSupport.hosts serves every test in the class. The static helpers startMain,
 * shown and tapTab are also used by SrtBurnTest to reach the home tab's entries.
 */
package com.galravia.videoediter;

import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.Color;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.ViewGroup;
import android.widget.EditText;

import androidx.appcompat.widget.AppCompatTextView;
import androidx.fragment.app.Fragment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.LooperMode;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;

import unnamed.ActionFragment;
import unnamed.HomeFragment;
import unnamed.SettingsFragment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
@LooperMode(LooperMode.Mode.PAUSED)
public class StartTest {
    /**
     * Shared by every test in the class; set in startServer and stopped in stopServer.
     */
    static stubserver.StubServer server;

    /** The main screen downloads its config: the hosts setting sends it to the stand-in server. */
    @org.junit.BeforeClass
    public static void startServer() throws Exception {
        server = TestSupport.hosts(new java.io.File("target/media"));
    }

    @org.junit.AfterClass
    public static void stopServer() {
        TestSupport.stopHosts(server);
    }

    static MoneyMainActivity startMain() {
        return Robolectric.buildActivity(MoneyMainActivity.class).setup().get();
    }

    /**
     * Fragment transactions wait in the paused main looper, so idling first makes the manager
     * return the fragment of the last tab tap rather than the one before it.
     */
    static Fragment shown(MoneyMainActivity main) {
        shadowOf(Looper.getMainLooper()).idle();
        return main.getSupportFragmentManager().findFragmentById(R.id.id_content);
    }

    /**
     * Index 0 is the home tab, 1 the action tab and 2 settings, as tabsShowTheirFragments checks.
     */
    static void tapTab(MoneyMainActivity main, int index) {
        ((ViewGroup) main.findViewById(R.id.bottomMenuItem)).getChildAt(index).performClick();
    }

    @Test
    public void welcomeOpensMainWithHomeTabAndLanguages() throws Exception {
        WelcomeActivity welcome = Robolectric.buildActivity(WelcomeActivity.class).setup().get();
        // Advancing the clock by one second lets the welcome screen's delayed start run;
        // leavingTheWelcomeScreenCancelsTheStart checks the opposite case.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1000));
        Intent next = shadowOf(welcome).getNextStartedActivity();
        assertEquals(MoneyMainActivity.class.getName(), next.getComponent().getClassName());
        assertTrue(welcome.isFinishing());

        MoneyMainActivity main = Robolectric.buildActivity(MoneyMainActivity.class, next).setup().get();
        assertTrue(shown(main) instanceof HomeFragment);
        // The spoken languages arrive after the main screen starts, so the test polls for up to
        // five seconds before looking for en-US.
        TestSupport.waitFor(() -> MoneyApplication.getInstance().speechLanguages.size() > 0, 5000);
        assertTrue(MoneyApplication.getInstance().speechLanguages.contains(new SunLanguage("en-US", "English (United States)")));
    }

    @Test
    public void leavingTheWelcomeScreenCancelsTheStart() {
        org.robolectric.android.controller.ActivityController<WelcomeActivity> welcome =
                Robolectric.buildActivity(WelcomeActivity.class).setup();
        // The screen is destroyed before any delay can end, and 1.5 s of clock afterwards must
        // start nothing, so destroying it has to drop the pending start.
        welcome.pause().stop().destroy();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1500));
        assertEquals(null, shadowOf(welcome.get()).getNextStartedActivity());
    }

    @Test
    public void tabsShowTheirFragments() {
        MoneyMainActivity main = startMain();
        tapTab(main, 1);
        assertEquals(ActionFragment.class, shown(main).getClass());
        ViewGroup bar = main.findViewById(R.id.bottomMenuItem);
        assertTrue(bar.getChildAt(1).isSelected());
        assertTrue(!bar.getChildAt(0).isSelected());
        tapTab(main, 2);
        assertTrue(shown(main) instanceof SettingsFragment);
        tapTab(main, 0);
        assertEquals(HomeFragment.class, shown(main).getClass());
    }

    @Test
    public void settingsPreviewTimeValueAndSubscription() {
        MoneyMainActivity main = startMain();
        tapTab(main, 2);
        shown(main);
        AppCompatTextView preview = main.findViewById(R.id.colorShowTv);
        ColorPickerView picker = main.findViewById(R.id.pickView);
        // The picker has no size until laid out; a 600 by 40 box puts the touch at (300, 20), its
        // middle.
        picker.layout(0, 0, 600, 40);
        picker.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 300, 20, 0));
        int picked = preview.getCurrentTextColor();
        assertEquals(picker.getColor(), picked);
        assertNotEquals(Color.BLACK, picked);

        main.findViewById(R.id.timeEt).performClick();
        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        ((EditText) shadowOf(dialog).getView()).setText("20");
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // Typing 20 and confirming must leave 50 in the field, not the typed value.
        assertEquals("50", ((EditText) main.findViewById(R.id.timeEt)).getText().toString());

        main.findViewById(R.id.rel_sub).performClick();
        AlertDialog tip = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        assertNotNull(tip);
        assertTrue(tip.isShowing());
        assertEquals(main.getString(R.string.sub_dialog_tip), shadowOf(tip).getMessage().toString());
    }

    /** A second build replaces the tabs rather than adding to them; a bar without items builds empty. */
    @Test
    public void bottomBarRebuildsAndBuildsEmpty() {
        MoneyMainActivity main = startMain();
        BottomNavigationView bar = main.findViewById(R.id.bottomMenuItem);
        // The activity has already built this bar once, so building again must still give three
        // children, and selection must still follow taps.
        bar.build();
        assertEquals(3, bar.getChildCount());
        tapTab(main, 1);
        assertTrue(bar.getChildAt(1).isSelected());
        assertTrue(!bar.getChildAt(0).isSelected());
        // No assertion: the test fails only if building a bar that has no items throws.
        new BottomNavigationView(main).build();
    }

    @Test
    public void feedbackWithoutMailAppShowsATip() {
        MoneyMainActivity main = startMain();
        tapTab(main, 2);
        shown(main);
        // With checkActivities on, Robolectric throws ActivityNotFoundException for an intent that
        // no activity resolves, so the feedback row must catch that case and show the no-mail tip.
        shadowOf(main.getApplication()).checkActivities(true);
        main.findViewById(R.id.rel_fanhui).performClick();
        assertEquals(main.getString(R.string.no_mail_app_tip), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void leavingWhileTheAdLoadsClosesItsDialog() {
        ActivityController<MoneyMainActivity> controller = Robolectric.buildActivity(MoneyMainActivity.class).setup();
        MoneyMainActivity main = controller.get();
        main.loadRewardedAd();
        assertTrue(main.loadingDialog.isShowing());
        // Destroying the screen must dismiss the dialog. The idle afterwards runs anything still
        // posted, so a callback that touches the gone screen fails the test.
        controller.pause().stop().destroy();
        assertTrue(!main.loadingDialog.isShowing());
        shadowOf(Looper.getMainLooper()).idle();
    }
}
