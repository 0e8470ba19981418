/*
 * Shows the change-log dialog and records in the preferences which version's log was closed, so
 * the menu stops showing it until VERSION_CODE changes.
 */
package app.game.core.services.settings;

import app.game.core.base.AppContext;
import app.game.dialog.ConfirmDialog;
import com.badlogic.gdx.Preferences;
import com.badlogic.gdx.scenes.scene2d.Stage;

/**
 * Shows the change log.
 */
public class ChangeLog {
    static final String SEEN = "changelog_seen";

    /**
     * onlyIfNew (the menu's build): only until this VERSION_CODE's log has been closed, as the
     * preferences remember (a rebuild drops an open log with the old stage); otherwise (the About
     * row) always.
     */
    public static void show(boolean onlyIfNew, AppContext ctx, Stage stage) {
        final Preferences p = ctx.getPreferences();
        final String version = ctx.getString("VERSION_CODE");
        // The About row passes false and skips this check entirely.
        if (onlyIfNew && version.equals(p.getString(SEEN, ""))) {
            return;
        }
        new ConfirmDialog(ctx.getSkin(), ctx.getString("changelog_title"), ctx.getString("changelog_text"),
                ctx.getString("but_label_close"), new ConfirmDialog.Callback() {
            @Override
            public void onConfirm() {
                // Stores the version read when the dialog opened.
                p.putString(SEEN, version);
                p.flush();
            }
        }).show(stage);
    }
}
