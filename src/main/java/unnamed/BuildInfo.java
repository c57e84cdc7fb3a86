/*
 * Reads the version name, code and last update time from the package manager for display, and
 * opens the privacy page with an ACTION_VIEW intent. Everything here needs EngineCore.instance to
 * have an activity, and failures are reported or become empty text instead of being thrown.
 */
package unnamed;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.net.Uri;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/** Version and build time of the installed package, and the privacy page. */
public class BuildInfo {

    public static class Dates {

        /** The time the package was last installed or updated, 0 when unknown. */
        public static long getBuildTime(Context context) {
            try {
                return context.getPackageManager().getPackageInfo(context.getPackageName(), 0).lastUpdateTime;
            } catch (Exception e) {
                return 0L;
            }
        }

        public static String format(String pattern, long time) {
            // Locale.US keeps digits and month names the same on every device; the device's time
            // zone applies.
            return new SimpleDateFormat(pattern, Locale.US).format(new Date(time));
        }
    }

    public static void showInfo() {
        try {
            Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("https://studio.example/index.php?page=impressum#PrivacyPolicy"));
            // Throws when no app can view the link; that is reported instead of crashing the game.
            EngineCore.instance.getActivity().startActivity(intent);
        } catch (Exception e) {
            EngineCore.report(e);
        }
    }

    public static String getVersionText(boolean withBuildTime) {
        Context context = EngineCore.instance.getActivity();
        try {
            PackageInfo info = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
            // For example name 1.4 and code 14 give "1.4 (14)"; with the build time, the
            // year-month-day and hours:minutes follow.
            String text = info.versionName + " (" + info.versionCode + ")";
            if (withBuildTime) {
                text += " " + Dates.format("yyyy-MM-dd HH:mm", Dates.getBuildTime(context));
            }
            return text;
        } catch (Exception e) {
            // An unknown package gives empty text.
            return "";
        }
    }
}
