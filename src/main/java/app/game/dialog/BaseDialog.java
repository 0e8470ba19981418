/*
 * Extends the scene2d Dialog with a one-time content build, size clamping and centring. show
 * replaces Dialog's default tables with the title plus whatever build adds. After the stage show,
 * it invalidates the whole tree, sizes the dialog to its preferred size within preferredBounds,
 * rounds its position to whole pixels and calls onShow last. open is the usual entry point and
 * just calls show.
 */
package app.game.dialog;

import com.badlogic.gdx.scenes.scene2d.Actor;
import com.badlogic.gdx.scenes.scene2d.Group;
import com.badlogic.gdx.scenes.scene2d.Stage;
import com.badlogic.gdx.scenes.scene2d.ui.Dialog;
import com.badlogic.gdx.scenes.scene2d.ui.Skin;
import com.badlogic.gdx.scenes.scene2d.utils.Layout;

/**
 * Base of every dialog. Subclasses lay out their rows in build(stage), which runs once before the
 * first show; the dialog is then packed, kept within preferredBounds and centred on the stage.
 */
public class BaseDialog extends Dialog {
    /**
     * Set on the first show, so build never runs twice, even when the dialog is shown again after
     * hide.
     */
    private boolean built = false;

    public BaseDialog(String title, Skin skin, String style) {
        super(title, skin, style);
        // Fixed in place; show recentres it each time.
        setMovable(false);
    }

    /** Builds the dialog's content; called once, with the stage it is shown on. */
    public void build(Stage stage) {
    }

    /** Called once the dialog is on the stage. */
    public void onShow(Stage stage) {
    }

    /** Smallest and largest size the dialog may take on this stage. */
    public Bounds preferredBounds(Stage stage) {
        // By default there is no minimum and the maximum is 95% of each stage side. On an 800 x
        // 480 stage that caps the dialog at 760 x 456.
        return new Bounds(0, 0, stage.getWidth() * 0.95f, stage.getHeight() * 0.95f);
    }

    public void open(Stage stage) {
        show(stage);
    }

    @Override
    public BaseDialog show(Stage stage) {
        if (!built) {
            built = true;
            // Dialog's own content and button tables give way to the rows build adds; the title
            // table is kept.
            clearChildren();
            addActor(getTitleTable());
            build(stage);
        }
        super.show(stage);
        Bounds b = preferredBounds(stage);
        // Twice: once clamped, a scroll pane that now scrolls asks for its scrollbar's width too.
        for (int i = 0; i < 2; i++) {
            invalidateAll(this);
            // The preferred size is clamped into the bounds: a preferred height of 600 with a
            // maximum of 456 gives 456.
            setSize(Math.max(b.minWidth, Math.min(b.maxWidth, getPrefWidth())),
                    Math.max(b.minHeight, Math.min(b.maxHeight, getPrefHeight())));
            validate();
        }
        setPosition(Math.round((stage.getWidth() - getWidth()) / 2), Math.round((stage.getHeight() - getHeight()) / 2));
        onShow(stage);
        return this;
    }

    private static void invalidateAll(Actor actor) {
        // Recursive, so nested tables and scroll panes drop their cached preferred sizes and
        // report sizes that fit the new bounds.
        if (actor instanceof Layout) ((Layout) actor).invalidate();
        if (actor instanceof Group) for (Actor child : ((Group) actor).getChildren()) invalidateAll(child);
    }

    public static class Bounds {
        public final float minWidth, minHeight, maxWidth, maxHeight;

        public Bounds(float minWidth, float minHeight, float maxWidth, float maxHeight) {
            this.minWidth = minWidth;
            this.minHeight = minHeight;
            this.maxWidth = maxWidth;
            this.maxHeight = maxHeight;
        }
    }
}
