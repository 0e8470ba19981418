/*
 * Passes a tagged message straight to the libGDX application log.
 */
package app.game;

import com.badlogic.gdx.Gdx;

public class AppLog {
    public static void log(String tag, String msg) {
        Gdx.app.log(tag, msg);
    }
}
