/*
 * Schedules a once-a-day study notification at a user-chosen HH:mm in the Asia/Tehran time zone,
 * and posts it when the alarm fires. All state lives in one private SharedPreferences file: the
 * enabled flag, the time, the signed-in owner, the owner who enabled reminders, the armed alarm
 * instant and the last day a notification was shown. App code calls setContext, set and reconcile.
 * These paths lead to reschedule, which either cancels the single alarm or arms it for the next
 * day on which the reminder may fire. The receiver handles that alarm, plus system events that can
 * drop or shift alarms, such as boot and clock changes.
 */
package ir.valsano.app;

import android.Manifest;
import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.os.Build;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.Objects;
import java.util.TimeZone;
import java.util.regex.Pattern;

public final class StudyReminder extends BroadcastReceiver {
  static final String OPEN_STUDY =
          "ir.valsano.lingochin.OPEN_STUDY_REMINDER";

  private static final String ALARM_ACTION =
          "ir.valsano.lingochin.STUDY_REMINDER";
  private static final String CHANNEL = "chinese_study_reminders";
  private static final String DEFAULT_TIME = "20:00";
  private static final TimeZone TEHRAN = TimeZone.getTimeZone("Asia/Tehran");
  /**
   * Ids without the 8-4-4-4-12 hex layout are treated as signed out ("").
   */
  private static final Pattern USER_ID = Pattern.compile(
          "[a-fA-F0-9]{8}(?:-[a-fA-F0-9]{4}){3}-[a-fA-F0-9]{12}");
  private static final String ENABLED = "enabled";
  private static final String TIME = "time";
  private static final String LANGUAGE = "language";
  /**
   * ENABLED_OWNER records who turned reminders on and ACTIVE_OWNER who is signed in now; reminders
   * fire only while the two match.
   */
  private static final String ENABLED_OWNER = "enabled-owner";
  private static final String ACTIVE_OWNER = "active-owner";
  /**
   * NEXT holds the instant the armed alarm targets, and LAST_DAY holds the day key (see day) of
   * the last notification shown.
   */
  private static final String NEXT = "next";
  private static final String LAST_DAY = "last-day";
  private static final int NOTIFICATION_ID = 2151;
  private static final int ALARM_ID = 2150;

  private static SharedPreferences settings(@NonNull Context context) {
    return context.getSharedPreferences("lingochin-study-reminder-v1", Context.MODE_PRIVATE);
  }

  @Nullable static String validTime(@Nullable String value) {
    // Accepts 24-hour HH:mm with leading zeros: "09:30" passes, while "9:30" and "24:00" give
    // null.
    return value != null && value.matches("(?:[01][0-9]|2[0-3]):[0-5][0-9]") ? value : null;
  }

  @NonNull private static String time(@NonNull SharedPreferences preferences) {
    final String value = validTime(preferences.getString(TIME, DEFAULT_TIME));
    return value == null ? DEFAULT_TIME : value;
  }

  static boolean hasRuntimePermission(@NonNull Context context) {
    return Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU || context.checkSelfPermission(
            Manifest.permission.POST_NOTIFICATIONS) == PackageManager.PERMISSION_GRANTED;
  }

  static boolean allowed(@NonNull Context context) {
    final NotificationManager manager = context.getSystemService(
            NotificationManager.class);
    if (manager == null || !hasRuntimePermission(context) || !manager.areNotificationsEnabled()) {
      return false;
    }
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
      final NotificationChannel channel = manager.getNotificationChannel(CHANNEL);
      // A channel that has not been created yet counts as allowed; only one the user has set to no
      // importance blocks.
      if (channel != null && channel.getImportance() == NotificationManager.IMPORTANCE_NONE) return false;
    }
    return true;
  }

  @NonNull static String state(@NonNull Context context) {
    final SharedPreferences preferences = settings(context);
    final boolean allowed = allowed(context);
    final boolean configured = configured(preferences);
    // enabled reports whether reminders will actually fire, while configured reports the stored
    // choice even when the system blocks notifications.
    return "{\"enabled\":" + (allowed && configured) + ",\"configured\":" + configured +
            ",\"allowed\":" + allowed + ",\"time\":\"" + time(preferences) + "\"}";
  }

  static boolean isOpenIntent(@Nullable Intent intent) {
    return intent != null && OPEN_STUDY.equals(intent.getAction());
  }

  @NonNull static String route(@NonNull Context context) {
    final String language = language(settings(context).getString(LANGUAGE, ""));
    switch (language) {
      case "zh": return "study";
      case "ja": return "language/ja";
      case "ko": return "language/ko";
      case "en": return "language/en";
      default: return "courses";
    }
  }

  @NonNull private static String language(@Nullable String value) {
    return "zh".equals(value) || "ja".equals(value)
            || "ko".equals(value) || "en".equals(value) ? value : "";
  }

  /**
   * Records the signed-in user and study language, and returns false without writing when both
   * already match what is stored.
   */
  static boolean setContext(@NonNull Context context, @Nullable String userId, @Nullable String preferredLanguage) {
    final SharedPreferences preferences = settings(context);
    if (userId == null || !USER_ID.matcher(userId).matches()) userId = "";
    final String previousOwner = preferences.getString(ACTIVE_OWNER, null);
    final String nextLanguage = userId.isEmpty() ? "" : language(preferredLanguage);
    final boolean changedOwner = !Objects.equals(userId, previousOwner);
    if (!changedOwner && nextLanguage.equals(preferences.getString(LANGUAGE, ""))) return false;
    final SharedPreferences.Editor editor = preferences.edit()
            .putString(ACTIVE_OWNER, userId)
            .putString(LANGUAGE, nextLanguage);
    // On the first setContext (no ACTIVE_OWNER yet), reminders already enabled with no owner are
    // adopted by the signed-in user, so configured keeps them on.
    if (previousOwner == null && !userId.isEmpty() && preferences.getBoolean(ENABLED, false) &&
            !preferences.contains(ENABLED_OWNER)) {
      editor.putString(ENABLED_OWNER, userId);
    }
    editor.apply();
    dismissNotification(context);
    // A language change alone only alters the notification text and route, so the alarm is rebuilt
    // only when the owner changes, which may suspend or resume it.
    if (changedOwner) reschedule(context);
    return true;
  }

  static void set(@NonNull Context context, boolean enabled, @NonNull String value) {
    final SharedPreferences preferences = settings(context);
    final String owner = preferences.getString(ACTIVE_OWNER, null);
    // Enabling needs notification access and a signed-in owner; a refused enable stores nothing,
    // and the time is saved only on success. Disabling writes only when reminders are configured,
    // so an enable belonging to a different owner is left in place.
    if (enabled && allowed(context) && !"".equals(owner)) {
      preferences.edit().putBoolean(ENABLED, true).putString(ENABLED_OWNER, owner).putString(TIME, value).apply();
    } else if (!enabled && configured(preferences)) {
      preferences.edit().putBoolean(ENABLED, false).remove(ENABLED_OWNER).apply();
    }
    reschedule(context);
    if (!enabled) dismissNotification(context);
  }

  private static void dismissNotification(@NonNull Context context) {
    final NotificationManager manager = context.getSystemService(
            NotificationManager.class);
    if (manager != null) manager.cancel(NOTIFICATION_ID);
  }

  /**
   * Returns the first instant strictly after now at the given time in Tehran; value must already
   * be a valid HH:mm. Example: at 21:00, "20:00" gives 20:00 tomorrow, and at exactly 20:00 it
   * also moves to tomorrow.
   */
  static long nextTime(long now, @NonNull String value) {
    final Calendar next = new GregorianCalendar(TEHRAN);
    next.setTimeInMillis(now);
    next.set(Calendar.HOUR_OF_DAY, Integer.parseInt(value.substring(0, 2)));
    next.set(Calendar.MINUTE, Integer.parseInt(value.substring(3)));
    next.set(Calendar.SECOND, 0);
    next.set(Calendar.MILLISECOND, 0);
    if (next.getTimeInMillis() <= now) next.add(Calendar.DATE, 1);
    return next.getTimeInMillis();
  }

  /**
   * The day key is year*1000 plus day of year, so keys compare in calendar order: day 366 of one
   * year is below day 1 of the next.
   */
  private static int day(long instant) {
    final Calendar calendar = new GregorianCalendar(TEHRAN);
    calendar.setTimeInMillis(instant);
    return calendar.get(Calendar.YEAR) * 1000 + calendar.get(Calendar.DAY_OF_YEAR);
  }

  /**
   * The PendingIntent is matched by action, class and ALARM_ID, not by the NEXT extra, so every
   * call refers to the same alarm. FLAG_NO_CREATE makes the call a lookup that returns null when
   * none exists, and FLAG_UPDATE_CURRENT replaces the stored extra.
   */
  @Nullable
  private static PendingIntent alarm(@NonNull Context context, long next, int flags) {
    final Intent intent = new Intent(ALARM_ACTION)
            .setClass(context, StudyReminder.class)
            .putExtra(NEXT, next);
    return PendingIntent.getBroadcast(context, ALARM_ID, intent, PendingIntent.FLAG_IMMUTABLE | flags);
  }

  private static boolean configured(@NonNull SharedPreferences preferences) {
    final String owner = preferences.getString(ACTIVE_OWNER, null);
    // A signed-out owner ("") never counts, and switching users suspends reminders without
    // clearing ENABLED.
    return preferences.getBoolean(ENABLED, false) && !"".equals(owner) &&
            Objects.equals(owner, preferences.getString(ENABLED_OWNER, null));
  }

  private static boolean eligible(@NonNull Context context, @NonNull SharedPreferences preferences) {
    return configured(preferences) && allowed(context);
  }

  static void reconcile(@NonNull Context context) {
    final SharedPreferences preferences = settings(context);
    final PendingIntent pending = alarm(context, 0L, PendingIntent.FLAG_NO_CREATE);
    final boolean active = eligible(context, preferences);
    final long storedNext = preferences.getLong(NEXT, 0L);
    // Repairs only when needed: nothing happens when inactive with no alarm, or when active with
    // an alarm whose stored instant is not on a past day. Example: active, alarm present, NEXT on
    // yesterday (missed), so it reschedules.
    if ((!active || pending == null || storedNext <= 0L || day(storedNext) < day(System.currentTimeMillis())) &&
            (pending != null || active)) {
      reschedule(context);
    }
  }

  private static void reschedule(@NonNull Context context) {
    final SharedPreferences preferences = settings(context);
    final AlarmManager manager = context.getSystemService(AlarmManager.class);
    if (manager == null) return;
    if (!eligible(context, preferences)) {
      // Cancels both the alarm and the PendingIntent, so later FLAG_NO_CREATE lookups return null,
      // which reconcile relies on.
      final PendingIntent cancel = alarm(context, 0L, PendingIntent.FLAG_NO_CREATE);
      if (cancel != null) {
        manager.cancel(cancel);
        cancel.cancel();
      }
      preferences.edit().remove(NEXT).apply();
      return;
    }
    final String value = time(preferences);
    long next = nextTime(System.currentTimeMillis(), value);
    // Skips a day that has already been notified: if the reminder showed today and the time is
    // moved later, the alarm goes to tomorrow instead of firing twice.
    if (day(next) == preferences.getInt(LAST_DAY, 0)) {
      next = nextTime(next, value);
    }
    preferences.edit().putLong(NEXT, next).apply();
    manager.setAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, next,
            alarm(context, next, PendingIntent.FLAG_UPDATE_CURRENT));
  }

  @Override public void onReceive(@NonNull Context context, @NonNull Intent intent) {
    final String action = intent.getAction();
    if (ALARM_ACTION.equals(action)) {
      final SharedPreferences preferences = settings(context);
      final long scheduled = intent.getLongExtra(NEXT, 0L);
      // Drops a stale alarm whose extra no longer matches NEXT without rescheduling, because NEXT
      // was written by a later reschedule.
      if (scheduled <= 0L || scheduled != preferences.getLong(NEXT, 0L)) return;
      final int today = day(scheduled);
      // Shows at most one notification per day, and none if delivery slips into a later day than
      // the one scheduled.
      if (eligible(context, preferences) && today == day(System.currentTimeMillis()) &&
              today != preferences.getInt(LAST_DAY, 0)) {
        preferences.edit().putInt(LAST_DAY, today).apply();
        show(context);
      }
    } else if (!Intent.ACTION_BOOT_COMPLETED.equals(action) &&
            !Intent.ACTION_TIME_CHANGED.equals(action) &&
            !Intent.ACTION_TIMEZONE_CHANGED.equals(action) &&
            !Intent.ACTION_MY_PACKAGE_REPLACED.equals(action)) {
      return;
    }
    // Reached after the alarm or one of the listed system events; this arms the following
    // occurrence.
    reschedule(context);
  }

  @SuppressWarnings("deprecation")
  private static void show(@NonNull Context context) {
    final NotificationManager manager = context.getSystemService(
            NotificationManager.class);
    // allowed is checked again because notification access may have been withdrawn after the alarm
    // was armed.
    if (manager == null || !allowed(context)) return;
    final Notification.Builder builder;
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
      manager.createNotificationChannel(new NotificationChannel(
              CHANNEL, "یادآوری تمرین زبان", NotificationManager.IMPORTANCE_DEFAULT));
      builder = new Notification.Builder(context, CHANNEL);
    } else {
      builder = new Notification.Builder(context)
              .setPriority(Notification.PRIORITY_DEFAULT)
              .setDefaults(Notification.DEFAULT_SOUND);
    }
    // Tapping opens ValsaNoActivity with OPEN_STUDY, which isOpenIntent recognises; route gives
    // the screen for the stored language.
    final PendingIntent content = PendingIntent.getActivity(context, NOTIFICATION_ID,
            new Intent(OPEN_STUDY).setClass(context, ValsaNoActivity.class)
                    .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP),
            PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);
    // getIdentifier returns 0 when the drawable is missing, in which case a system icon is used.
    final int icon = context.getResources().getIdentifier(
            "study_reminder_icon", "drawable", context.getPackageName());
    final String label;
    switch (language(settings(context).getString(LANGUAGE, ""))) {
      case "zh": label = "چینی"; break;
      case "ja": label = "ژاپنی"; break;
      case "ko": label = "کره\u200cای"; break;
      case "en": label = "انگلیسی"; break;
      default: label = "زبان"; break;
    }
    try {
      manager.notify(NOTIFICATION_ID, builder
              .setSmallIcon(icon == 0 ? android.R.drawable.ic_dialog_info : icon)
              .setColor(Color.rgb(103, 53, 161))
              .setContentTitle("وقتشه " + label + " تمرین کنی!")
              .setContentText("چند دقیقه تمرین کن و از همون جایی که موندی ادامه بده.")
              .setStyle(new Notification.BigTextStyle()
                      .bigText("چند دقیقه تمرین کن و از همون جایی که موندی ادامه بده."))
              .setContentIntent(content)
              .setAutoCancel(true)
              .build());
    } catch (SecurityException ignored) {
      // Posting may be refused if notification access was withdrawn.
    }
  }
}
