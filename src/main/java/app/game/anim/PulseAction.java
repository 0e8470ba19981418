/*
 * Animates a label's font scale along the interpolated percent, from its value when the action
 * starts to a fixed target.
 */
package app.game.anim;

import com.badlogic.gdx.math.Interpolation;
import com.badlogic.gdx.scenes.scene2d.actions.TemporalAction;
import com.badlogic.gdx.scenes.scene2d.ui.Label;

/**
 * Takes a label's font scale from its current value to a target (labels ignore the actor scale).
 */
public class PulseAction extends TemporalAction {
    private final float end;
    private float start;

    public PulseAction(float targetScale, float duration, Interpolation interpolation) {
        super(duration, interpolation);
        end = targetScale;
    }

    @Override
    protected void begin() {
        // Read in begin, not in the constructor, so the animation starts from the scale the label
        // has when the action first runs. The target must be a Label.
        start = ((Label) target).getFontScaleX();
    }

    @Override
    protected void update(float percent) {
        ((Label) target).setFontScale(start + (end - start) * percent);
    }
}
