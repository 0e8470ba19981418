/*
 * A table holding a slider from 0 to 100 in steps of 1, with a label showing its rounded value.
 * createSlider builds both and returns the slider so the caller can attach listeners. setValue and
 * updateLabel depend on createSlider having run first.
 */
package app.game.widgets;

import com.badlogic.gdx.scenes.scene2d.ui.Label;
import com.badlogic.gdx.scenes.scene2d.ui.Skin;
import com.badlogic.gdx.scenes.scene2d.ui.Slider;
import com.badlogic.gdx.scenes.scene2d.ui.Table;
import com.badlogic.gdx.scenes.scene2d.utils.Drawable;

/** A 0..100 volume slider with its value shown beside it. */
public class VolumeSlider extends Table {
    Slider slider;
    Label label;

    public VolumeSlider(Skin skin) {
        super(skin);
    }

    public Slider createSlider(float width, float height, Drawable background, float sliderHeight) {
        setBackground(background);
        slider = new Slider(0, 100, 1, false, getSkin());
        label = new Label("100", getSkin(), "label_small");
        // The label width is 1.5 times that of the three-digit text "100", so the slider width
        // stays fixed as the number changes.
        float labelWidth = label.getPrefWidth() * 1.5f;
        add(slider).width(width - labelWidth - getPadLeft() - getPadRight()).height(sliderHeight).expandX();
        add(label).width(labelWidth);
        return slider;
    }

    /** Sets the slider and its label; listeners added later do not hear it. */
    public void setValue(float value) {
        slider.setValue(value);
        updateLabel(value);
    }

    public void updateLabel(float value) {
        // Rounded, so 42.6 shows as 43.
        label.setText(Math.round(value) + "");
    }
}
