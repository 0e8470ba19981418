/*
 * Drives a label's font scale through one rise and fall over the action's duration.
 */
package app.game.anim;

import com.badlogic.gdx.math.Interpolation;
import com.badlogic.gdx.scenes.scene2d.actions.TemporalAction;
import com.badlogic.gdx.scenes.scene2d.ui.Label;

/**
 * One pulse of a label's font scale: up to high in the first half of the duration, down to low in
 * the second.
 */
public class ScalePulseAction extends TemporalAction {
    private final float high, low;

    public ScalePulseAction(float high, float low, float duration, Interpolation interpolation) {
        super(duration, interpolation);
        this.high = high;
        this.low = low;
    }

    @Override
    protected void update(float percent) {
        // Folds the interpolated percent into a triangle. A percent of 0.25 gives t 0.5, 0.5 gives
        // 1 (high), 0.75 gives 0.5 again, and 1 ends at low.
        float t = percent < 0.5f ? percent * 2 : (1 - percent) * 2;
        ((Label) target).setFontScale(low + (high - low) * t);
    }
}
