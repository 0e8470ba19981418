/*
 * A table used in one of two layouts, chosen by which setup overload is called. One is a settings
 * row with a wrapping title and an icon on the right; the other is a menu button with an icon
 * above a label shrunk to fit. Both overloads keep the label and icon in fields so update can
 * change the text and image later. update therefore needs one of the setups to have run first.
 */
package app.game.widgets;

import com.badlogic.gdx.graphics.g2d.TextureRegion;
import com.badlogic.gdx.scenes.scene2d.Touchable;
import com.badlogic.gdx.scenes.scene2d.ui.Image;
import com.badlogic.gdx.scenes.scene2d.ui.Label;
import com.badlogic.gdx.scenes.scene2d.ui.Skin;
import com.badlogic.gdx.scenes.scene2d.ui.Table;
import com.badlogic.gdx.scenes.scene2d.utils.Drawable;
import com.badlogic.gdx.scenes.scene2d.utils.TextureRegionDrawable;
import com.badlogic.gdx.utils.Align;
import com.badlogic.gdx.utils.Scaling;

/**
 * A tappable row: a settings row (title left, icon right) or a menu button (icon over label).
 */
public class OptionRow extends Table {
    Label label;
    Image icon;

    public OptionRow(Skin skin) {
        super(skin);
        setTouchable(Touchable.enabled);
    }

    /** Settings row of the given size; iconMargin makes the icon that much smaller than the row. */
    public void setup(float width, float height, String title, TextureRegion region, Drawable background, float iconMargin) {
        float pad = height / 8;
        setBackground(background);
        label = new Label(title, getSkin(), "label_small");
        label.setAlignment(Align.left);
        label.setWrap(true);
        icon = new Image(region);
        icon.setScaling(Scaling.fit);
        // The icon side is the height minus iconMargin, floored at 0, then minus two pads. Height
        // 80 and iconMargin 20 give pad 10 and an icon of 60 - 20 = 40.
        float size = Math.max(height - iconMargin, 0) - pad * 2;
        add(label).expandX().fillX().padLeft(pad * 2).padRight(pad);
        add(icon).size(size, size).pad(pad).padRight(pad * 2);
    }

    /** Menu button: the icon, iconSize tall, over the label, centred on the row's position. */
    public void setup(float width, float height, TextureRegion region, String title, float iconSize, String labelStyle) {
        icon = new Image(region);
        icon.setScaling(Scaling.fit);
        label = new Label(title, getSkin(), labelStyle);
        label.setAlignment(Align.center);
        add(icon).size(width, iconSize);
        row();
        add(label).width(width);
        // Fitted after the label is added, so the title's font is scaled to be no wider than the
        // button.
        LabelScaler.fit(label, width);
    }

    public void update(String title, TextureRegion region) {
        label.setText(title);
        icon.setDrawable(new TextureRegionDrawable(region));
    }
}
