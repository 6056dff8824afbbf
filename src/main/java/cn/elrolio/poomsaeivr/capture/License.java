/*
 * Decides whether the app may still run by comparing today's local date string against a fixed
 * expiry string. It also refuses when today is more than one day earlier than the last-seen date
 * stored in SharedPreferences. expiredReason reads and advances that stored date; today and
 * daysBetween share one zero-padded pattern so string order matches date order.
 */
package cn.elrolio.poomsaeivr.capture;

import android.content.Context;
import android.content.SharedPreferences;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * 软件有效期校验。
 * 防回拨：记住上次看到的系统日期，若当前日期明显早于上次（回拨），视为无法校验。
 */
final class License {
    /** 有效期截止日（含当天）。 */
    static final String EXPIRES_TEXT = "2026-12-31";

    private static final String PATTERN = "yyyy-MM-dd";
    private static final String KEY_LAST_SEEN = "license.lastSeen";

    private License() {
    }

    /** 校验有效期。过期（含回拨）时返回原因字符串；有效时返回 null。日期推进时更新 lastSeen。 */
    static String expiredReason(Context context) {
        SharedPreferences prefs = context.getSharedPreferences("poomsae_capture", Context.MODE_PRIVATE);
        String today = today();
        String lastSeen = prefs.getString(KEY_LAST_SEEN, null);
        if (lastSeen != null) {
            // A delta of -1 is tolerated, e.g. after crossing time zones; with last-seen on day 10
            // and today on day 8 the delta is -2, and lastSeen is left untouched.
            int delta = daysBetween(lastSeen, today);
            if (delta < -1) {
                // 当前日期明显早于上次运行日期：疑似回拨。
                return "系统时间（" + today + "）比上次运行时（" + lastSeen + "）还早，无法校验有效期。";
            }
            // lastSeen only ever moves forward, so running on an earlier day never lowers it.
            if (delta > 0) {
                prefs.edit().putString(KEY_LAST_SEEN, today).apply();
            }
        } else {
            prefs.edit().putString(KEY_LAST_SEEN, today).apply();
        }
        // Fixed-width, zero-padded strings compare lexically in date order; today equal to the
        // expiry still passes.
        if (today.compareTo(EXPIRES_TEXT) > 0) {
            return "本版本有效期至 " + EXPIRES_TEXT + "，已经到期。";
        }
        return null;
    }

    /** 当前系统日期 yyyy-MM-dd。 */
    static String today() {
        // A fresh formatter per call avoids sharing SimpleDateFormat, which is not thread-safe; it
        // uses the default time zone.
        return new SimpleDateFormat(PATTERN, Locale.US).format(new Date());
    }

    /** to 与 from 相差天数（to - from）；解析失败返回 0。 */
    private static int daysBetween(String from, String to) {
        SimpleDateFormat fmt = new SimpleDateFormat(PATTERN, Locale.US);
        try {
            java.util.Date a = fmt.parse(from);
            java.util.Date b = fmt.parse(to);
            if (a == null || b == null) {
                return 0;
            }
            // Rounding absorbs 23- or 25-hour daylight-saving days: 23 h gives 0.958, which rounds
            // to 1.
            return (int) Math.round((b.getTime() - a.getTime()) / 86_400_000.0);
        } catch (ParseException e) {
            // An unparsable stored value counts as the same day, so it neither blocks nor gets
            // rewritten.
            return 0;
        }
    }

    static String expiresLabel() {
        return "有效期至 " + EXPIRES_TEXT;
    }
}
