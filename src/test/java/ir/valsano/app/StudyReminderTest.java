/*
 * These Robolectric tests check the study reminder as the page drives it through the
 * Go2ChinaNative bridge. enable() builds the activity, sets a zh learner and a 09:30 time, and
 * grants the notification prompt. The tests then check the state JSON, the alarm held by
 * AlarmManager, the posted notification and the rearming after system broadcasts. The clock starts
 * at MORNING in the @Before method, and a test moves it with SystemClock before it fires an alarm.
 * Each bridge call is followed by idling the main looper, so that work posted there has run before
 * the asserts.
 */
package ir.valsano.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlarmManager;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Looper;
import android.os.SystemClock;
import android.provider.Settings;
import android.webkit.WebView;

import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlarmManager;

// The app's classes are instrumented so that their clock is Robolectric's, set by each test.
@RunWith(RobolectricTestRunner.class)
@Config(instrumentedPackages = "ir.valsano.app")
public class StudyReminderTest {
    /**
     * The learner id used as the reminder's owner; the last test shows that a different id
     * suspends the reminder and that this one restores it.
     */
    static final String OWNER = "12345678-1234-1234-1234-123456789abc";
    // 08:30 and 09:30 in Tehran on 2026-12-24.
    static final long MORNING = 1798088400000L;
    /**
     * One hour after MORNING and the time that enable() asks for, so it is the first trigger
     * expected while the clock reads 08:30.
     */
    static final long NINE_THIRTY = MORNING + 3_600_000L;
    static final long DAY = 86_400_000L;

    private Application app;
    private ValsaNoActivity activity;
    /**
     * The object that the WebView exposes to the page; the tests call its methods as the page's
     * script would.
     */
    private ValsaNoActivity.CertificateBridge bridge;

    /**
     * Starting every test at 08:30 keeps today's 09:30 still ahead, so the first alarm falls on
     * the same day.
     */
    @Before public void morning() {
        SystemClock.setCurrentTimeMillis(MORNING);
        app = RuntimeEnvironment.getApplication();
    }

    /**
     * Fetched afresh on each call; peekNextScheduledAlarm gives null once the alarm is cancelled,
     * which the rearm loop relies on.
     */
    private ShadowAlarmManager alarms() {
        return shadowOf(app.getSystemService(AlarmManager.class));
    }

    /** The page signs a zh learner in and asks for a 09:30 reminder; the prompt is granted. */
    private void enable() {
        activity = Robolectric.buildActivity(ValsaNoActivity.class).setup().get();
        bridge = (ValsaNoActivity.CertificateBridge)
                shadowOf(LaunchTest.webOf(activity)).getJavascriptInterface("Go2ChinaNative");
        // The owner and language are set before the reminder is switched on, in the order a
        // signed-in page would send them.
        bridge.setStudyReminderContext(OWNER, "zh");
        bridge.setStudyReminder(true, "09:30");
        // Idling lets the posted work run, including the permission request that the next line
        // reads back.
        shadowOf(Looper.getMainLooper()).idle();
        ShadowActivity.PermissionsRequest prompt = shadowOf(activity).getLastRequestedPermission();
        assertEquals(Manifest.permission.POST_NOTIFICATIONS, prompt.requestedPermissions[0]);
        // The grant is made before the result callback, so a permission check made inside the
        // callback already sees it granted.
        shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS);
        activity.onRequestPermissionsResult(prompt.requestCode, prompt.requestedPermissions,
                new int[]{PackageManager.PERMISSION_GRANTED});
    }

    @Test
    public void setupArmsTheNextTimeAndAnInvalidTimeOnlyRefreshes() {
        enable();
        // The state is compared as an exact string, so key order and the absence of spaces are
        // part of what is checked.
        String on = "{\"enabled\":true,\"configured\":true,\"allowed\":true,\"time\":\"09:30\"}";
        assertEquals(on, bridge.studyReminderState());
        // From 08:30 the trigger is today: 1798088400000 + 3600000 = NINE_THIRTY.
        assertEquals(NINE_THIRTY, alarms().peekNextScheduledAlarm().getTriggerAtMs());

        WebView web = LaunchTest.webOf(activity);
        web.evaluateJavascript("0", null); // so that the refresh below is seen afresh
        bridge.setStudyReminder(false, "9:30");
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(shadowOf(web).getLastEvaluatedJavascript().contains("lingochin-reminder-change"));
        assertEquals(on, bridge.studyReminderState());

        bridge.openStudyReminderSettings();
        shadowOf(Looper.getMainLooper()).idle();
        Intent settings = shadowOf(activity).getNextStartedActivity();
        assertEquals(Settings.ACTION_APP_NOTIFICATION_SETTINGS, settings.getAction());
        // The extra names the app id ir.valsano.lingochin, which differs from the Java package of
        // these classes.
        assertEquals("ir.valsano.lingochin", settings.getStringExtra(Settings.EXTRA_APP_PACKAGE));
    }

    @Test
    public void alarmPostsOneNotificationThatOpensStudyAndSystemEventsRearm() {
        enable();
        ShadowAlarmManager.ScheduledAlarm alarm = alarms().peekNextScheduledAlarm();
        SystemClock.setCurrentTimeMillis(NINE_THIRTY);
        // The clock is set to the trigger time first, so the receiver sees that the reminder is
        // due now.
        alarms().fireAlarm(alarm);
        shadowOf(Looper.getMainLooper()).idle();
        List<Notification> posted = shadowOf(app.getSystemService(NotificationManager.class)).getAllNotifications();
        assertEquals(1, posted.size());
        assertTrue(shadowOf(posted.get(0)).getContentTitle().toString().contains("چینی"));
        // After firing at 09:30, the next trigger is tomorrow at the same time: NINE_THIRTY +
        // 86400000.
        assertEquals(NINE_THIRTY + DAY, alarms().peekNextScheduledAlarm().getTriggerAtMs());

        // The stale alarm of today posts nothing more.
        app.sendBroadcast(shadowOf(alarm.operation).getSavedIntent());
        // The replayed intent arrives with the clock still at 09:30, and the count below stays at
        // one.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1, shadowOf(app.getSystemService(NotificationManager.class)).getAllNotifications().size());

        // The tap intent is taken from the notification itself and opens the study section of the
        // home page.
        Intent tap = shadowOf(posted.get(0).contentIntent).getSavedIntent();
        ValsaNoActivity opened = Robolectric.buildActivity(ValsaNoActivity.class, tap).setup().get();
        assertEquals(LaunchTest.HOME + "#study", shadowOf(LaunchTest.webOf(opened)).getLastLoadedUrl());

        for (String action : new String[]{Intent.ACTION_BOOT_COMPLETED, Intent.ACTION_TIME_CHANGED,
                Intent.ACTION_TIMEZONE_CHANGED, Intent.ACTION_MY_PACKAGE_REPLACED}) {
            // Cancelling first makes the null check prove that the new alarm comes from this
            // broadcast alone.
            app.getSystemService(AlarmManager.class).cancel(alarm.operation);
            assertNull(action, alarms().peekNextScheduledAlarm());
            app.sendBroadcast(new Intent(action));
            shadowOf(Looper.getMainLooper()).idle();
            // Each broadcast arrives at exactly 09:30, and because the next time must be strictly
            // later, each one rearms for tomorrow.
            assertEquals(action, NINE_THIRTY + DAY, alarms().peekNextScheduledAlarm().getTriggerAtMs());
        }
    }

    @Test
    public void anInterruptedPromptKeepsTheReminder() {
        enable();
        // Denying before re-enabling makes the activity prompt again, which gives the request code
        // that is answered below.
        shadowOf(app).denyPermissions(Manifest.permission.POST_NOTIFICATIONS);
        bridge.setStudyReminder(true, "10:00");
        shadowOf(Looper.getMainLooper()).idle();
        // An interrupted prompt answers with empty arrays: the user said neither yes nor no.
        activity.onRequestPermissionsResult(shadowOf(activity).getLastRequestedPermission().requestCode,
                new String[0], new int[0]);
        assertTrue(bridge.studyReminderState().contains("\"configured\":true"));
    }

    @Test
    public void nextTimeIsStrictlyLaterAndAnotherOwnerSuspends() {
        // nextTime is strictly later: one ms before 09:30 gives today's 09:30, while exactly 09:30
        // gives tomorrow's.
        assertEquals(NINE_THIRTY, StudyReminder.nextTime(NINE_THIRTY - 1, "09:30"));
        assertEquals(NINE_THIRTY + DAY, StudyReminder.nextTime(NINE_THIRTY, "09:30"));

        enable();
        StudyReminder.setContext(app, "abcdefab-1234-1234-1234-123456789abc", "zh");
        assertTrue(bridge.studyReminderState().contains("\"configured\":false"));
        assertNull(alarms().peekNextScheduledAlarm());
        StudyReminder.setContext(app, OWNER, "zh");
        // The clock is still 08:30, so restoring the owner arms today's 09:30 again.
        assertEquals(NINE_THIRTY, alarms().peekNextScheduledAlarm().getTriggerAtMs());
    }
}
