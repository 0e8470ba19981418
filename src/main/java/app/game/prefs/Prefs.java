/*
 * Keeps the launch counter and a random install id in the given preferences. init, run once per
 * start, updates both and flushes once.
 */
package app.game.prefs;

import com.badlogic.gdx.Preferences;

import java.util.UUID;

/**
 * App-wide entries in the preferences: the launch counter and the install id.
 */
public class Prefs {
    static final String LAUNCHES = "app_launches";
    static final String ID = "app_install_id";

    /**
     * Called once per start: counts the launch and makes the install id the first time.
     */
    public static void init(Preferences p) {
        // The counter reads 0 when absent, so the first launch stores 1.
        p.putInteger(LAUNCHES, getLaunchCount(p) + 1);
        if (readId(p).isEmpty()) {
            p.putString(ID, UUID.randomUUID().toString());
        }
        p.flush();
    }

    public static int getLaunchCount(Preferences p) {
        return p.getInteger(LAUNCHES, 0);
    }

    public static String readId(Preferences p) {
        return p.getString(ID, "");
    }
}
