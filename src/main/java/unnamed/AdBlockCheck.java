/*
 * Scans the hosts file once for lines naming either of two ad-server domains and caches the
 * answer.
 */
package unnamed;

import java.io.BufferedReader;
import java.io.FileReader;
import java.io.IOException;

/** Detects an ad blocker that redirects the ad servers in the system's hosts file. */
public class AdBlockCheck {
    /**
     * null until the first isActive call, then holds the cached answer for every later call.
     */
    public static Boolean active = null;

    public static boolean isActive() {
        if (active == null) {
            // Set false before reading, so an unreadable file counts as no blocker and is never
            // read again.
            active = false;
            try (BufferedReader reader = new BufferedReader(new FileReader("/system/etc/hosts"))) {
                for (String line = reader.readLine(); line != null; line = reader.readLine()) {
                    if (line.contains("doubleclick.net") || line.contains("googleadservices")) {
                        active = true;
                    }
                }
            } catch (IOException e) {
                EngineCore.logInfo("Core", "no hosts file");
            }
        }
        return active;
    }
}
