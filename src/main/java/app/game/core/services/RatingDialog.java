/*
 * Prompts for an app rating and decides when to prompt, using two preference entries: whether the
 * user agreed, and the launch count at the last answer. open shows a two-button confirm dialog
 * whose hide override stamps the launch on either answer. shouldShow compares that stamp with the
 * Prefs launch counter.
 */
package app.game.core.services;

import app.game.dialog.ConfirmDialog;
import app.game.prefs.Prefs;
import app.game.ui.GameContext;
import com.badlogic.gdx.Preferences;
import com.badlogic.gdx.scenes.scene2d.Stage;

/**
 * Asks the user to rate the app; yes sends the host event 2 (rate).
 */
public class RatingDialog {
    static final String RATED = "rate_done", ANSWERED = "rate_answered_launch";
    /** Launches between two prompts (and before the first). */
    static final int EVERY = 5;

    /**
     * Either answer is remembered with the launch it was given in; yes also for good.
     */
    public static void open(final GameContext ctx, Stage stage) {
        final Preferences p = ctx.getPreferences();
        new ConfirmDialog(ctx.getSkin(), ctx.getString("rate_title"), ctx.getString("rate_msg"),
                ctx.getString("rate_yes"), ctx.getString("rate_no"), new ConfirmDialog.Callback() {
            @Override
            public void onConfirm() {
                // The yes click has already run hide, so both entries are written before the host
                // event fires.
                p.putBoolean(RATED, true);
                p.flush();
                ctx.trigger(2);
            }
        }) {
            @Override
            public void hide() {
                p.putInteger(ANSWERED, Prefs.getLaunchCount(p));
                p.flush();
                super.hide();
            }
        }.open(stage);
    }

    /**
     * Every EVERY launches until the user has said yes. The menu asks on each of its rebuilds, which
     * drop an open prompt with the old stage: it comes back until it is answered, then not before
     * EVERY more launches.
     */
    public static boolean shouldShow(GameContext ctx) {
        Preferences p = ctx.getPreferences();
        // With 5 launches and no answer yet, 5 - 0 >= 5 shows the prompt. If it was answered at
        // launch 7, it returns at launch 12.
        return !p.getBoolean(RATED, false) && Prefs.getLaunchCount(p) - p.getInteger(ANSWERED, 0) >= EVERY;
    }
}
