/*
 * A table row that shows a statistic's name and value in the small label style. setup must run
 * before setValue, which uses the value label that setup creates.
 */
package app.game.core.ui;

import com.badlogic.gdx.scenes.scene2d.ui.Label;
import com.badlogic.gdx.scenes.scene2d.ui.Skin;
import com.badlogic.gdx.scenes.scene2d.ui.Table;
import com.badlogic.gdx.scenes.scene2d.utils.Drawable;
import com.badlogic.gdx.utils.Align;

/** One statistic: its name on the left, its value on the right. */
public class StatRow extends Table {
    Label valueLabel;

    public StatRow(Skin skin) {
        super(skin);
    }

    public void setup(float width, float height, String label, String value, Drawable background) {
        setBackground(background);
        Label nameLabel = new Label(label, getSkin(), "label_small");
        nameLabel.setAlignment(Align.left);
        valueLabel = new Label(value, getSkin(), "label_small");
        valueLabel.setAlignment(Align.right);
        // The name cell expands and fills the spare width, pushing the value label against the
        // right edge. Both cells take the given height.
        add(nameLabel).expandX().fillX().height(height);
        add(valueLabel).height(height);
    }

    public void setValue(String value) {
        valueLabel.setText(value);
    }
}
