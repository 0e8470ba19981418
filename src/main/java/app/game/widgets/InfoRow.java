/*
 * A table row with an icon on the left and a title over wrapped text on the right, sized from the
 * width and height given to setup. The constructor only makes the row touchable. setup adds the
 * content, and each call adds another set of cells.
 */
package app.game.widgets;

import com.badlogic.gdx.graphics.g2d.TextureRegion;
import com.badlogic.gdx.scenes.scene2d.Touchable;
import com.badlogic.gdx.scenes.scene2d.ui.Image;
import com.badlogic.gdx.scenes.scene2d.ui.Label;
import com.badlogic.gdx.scenes.scene2d.ui.Skin;
import com.badlogic.gdx.scenes.scene2d.ui.Table;
import com.badlogic.gdx.scenes.scene2d.utils.Drawable;
import com.badlogic.gdx.utils.Align;
import com.badlogic.gdx.utils.Scaling;

/** A tappable row: icon left, title over a wrapped description right. */
public class InfoRow extends Table {

    public InfoRow(Skin skin) {
        super(skin);
        setTouchable(Touchable.enabled);
    }

    public void setup(float width, float height, TextureRegion region, String title, String text, Drawable background) {
        // Padding is one eighth of the height, and the icon is the height minus two pads; height
        // 80 gives pad 10 and a 60 icon.
        float pad = height / 8;
        setBackground(background);
        Image icon = new Image(region);
        icon.setScaling(Scaling.fit);
        float size = height - pad * 2;
        Table texts = new Table(getSkin());
        Label titleLabel = new Label(title, getSkin(), "label_small");
        titleLabel.setAlignment(Align.left);
        Label textLabel = new Label(text, getSkin(), "label_tiny");
        textLabel.setAlignment(Align.left);
        textLabel.setWrap(true);
        // The text width subtracts the icon and four pads. For example, width 400 with height 80
        // gives 400 - 60 - 40 = 300.
        float textWidth = width - size - pad * 4;
        texts.add(titleLabel).width(textWidth).align(Align.left);
        texts.row();
        texts.add(textLabel).width(textWidth).align(Align.left);
        add(icon).size(size, size).pad(pad);
        add(texts).expandX().fillX().padRight(pad);
    }
}
