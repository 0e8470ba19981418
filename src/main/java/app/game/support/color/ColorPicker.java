/*
 * Lets the user pick a colour from a palette image in a dialog. The palette is loaded as a Pixmap,
 * for reading the pixel under a touch, and as a Texture, for display. Touches copy that pixel into
 * the working colour and the preview. OK passes the listener a copy, Cancel calls onCancel, and
 * both hide the dialog first. Both palette objects are released when the dialog is actually
 * removed.
 */
package app.game.support.color;

import app.game.dialog.BaseDialog;
import app.game.shapes.ShapeFactory;
import app.game.ui.BaseScreen;
import app.game.ui.GameContext;
import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.graphics.Color;
import com.badlogic.gdx.graphics.Pixmap;
import com.badlogic.gdx.graphics.Texture;
import com.badlogic.gdx.scenes.scene2d.InputEvent;
import com.badlogic.gdx.scenes.scene2d.InputListener;
import com.badlogic.gdx.scenes.scene2d.Stage;
import com.badlogic.gdx.scenes.scene2d.ui.Image;
import com.badlogic.gdx.scenes.scene2d.ui.Table;
import com.badlogic.gdx.scenes.scene2d.ui.TextButton;
import com.badlogic.gdx.scenes.scene2d.utils.ClickListener;

/**
 * Picks a colour from the palette image images/colorpicker.png; the preview starts with the
 * current colour and follows touches on the palette.
 */
public class ColorPicker extends BaseDialog {
    public interface ColorListener {
        void onCancel();

        void onPicked(Color c);
    }

    private final GameContext ctx;
    private final ColorListener listener;
    /**
     * The working colour, a copy of initial, so touches never change the caller's colour.
     */
    private final Color color;
    /**
     * Loaded during construction, so the dialog must be created on the render thread.
     */
    private final Pixmap pixels = new Pixmap(Gdx.files.internal("images/colorpicker.png"));
    private final Texture palette = new Texture(pixels);

    ColorPicker(GameContext ctx, Color initial, ColorListener l) {
        super(ctx.getString("window_colorpicker_title"), ctx.getSkin(), "dialog");
        this.ctx = ctx;
        this.listener = l;
        this.color = new Color(initial);
    }

    public static void show(GameContext ctx, Stage stage, BaseScreen owner, Color initial, ColorListener l) {
        new ColorPicker(ctx, initial, l).open(stage);
    }

    @Override
    public void build(Stage stage) {
        float side = Math.min(stage.getWidth(), stage.getHeight());
        float margin = side * 0.05f;
        pad(margin);
        padTop(margin * 2);

        // Created at 1 x 1; the size call on its cell stretches it into a bar.
        final Image preview = ShapeFactory.rect(color, 0, 0, 1, 1);
        final Image image = new Image(palette);
        // Touching or dragging over the palette takes the colour under the finger.
        image.addListener(new InputListener() {
            @Override
            public boolean touchDown(InputEvent event, float x, float y, int pointer, int button) {
                // A touch is handled as a drag, so tapping and dragging pick the same way.
                // Returning true keeps the drag events coming.
                touchDragged(event, x, y, pointer);
                return true;
            }

            @Override
            public void touchDragged(InputEvent event, float x, float y, int pointer) {
                // Maps actor coordinates to pixmap pixels, clamped to the edges. An image 336 wide
                // over a 256-wide pixmap turns x 168 into column 128.
                int px = (int) Math.max(0, Math.min(pixels.getWidth() - 1, x / image.getWidth() * pixels.getWidth()));
                // Flipped, because actor y grows upward and pixmap rows grow downward.
                int py = (int) Math.max(0, Math.min(pixels.getHeight() - 1, (1 - y / image.getHeight()) * pixels.getHeight()));
                // getPixel gives an RGBA8888 value; alpha is then forced to opaque.
                color.set(pixels.getPixel(px, py));
                color.a = 1;
                preview.setColor(color);
            }
        });
        // The height follows the pixmap's aspect ratio, and colspan 2 spans both button columns
        // below.
        add(image).size(side * 0.7f, side * 0.7f * pixels.getHeight() / pixels.getWidth()).colspan(2);
        row();
        add(preview).size(side * 0.7f, margin * 2).colspan(2).padTop(margin);
        row();

        TextButton ok = button(ctx.getString("but_label_ok"), true);
        TextButton cancel = button(ctx.getString("but_label_cancel"), false);
        add(ok).padTop(margin).expandX();
        add(cancel).padTop(margin).expandX();
    }

    private TextButton button(String text, final boolean picked) {
        TextButton b = new TextButton(" " + text + " ", getSkin(), "button_normal");
        b.addListener(new ClickListener() {
            @Override
            public void clicked(InputEvent event, float x, float y) {
                hide();
                if (picked) listener.onPicked(new Color(color));
                else listener.onCancel();
            }
        });
        return b;
    }

    @Override
    public boolean remove() {
        boolean removed = super.remove();
        // Disposed only when a removal really happened, so a second remove call does not free them
        // twice.
        if (removed) {
            palette.dispose();
            pixels.dispose();
        }
        return removed;
    }
}
