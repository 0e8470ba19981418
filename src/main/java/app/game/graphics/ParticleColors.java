/*
 * Chooses a confetti tint uniformly from seven fixed colours, white included. It uses the caller's
 * Random, so the sequence follows that generator's seed.
 */
package app.game.graphics;

import com.badlogic.gdx.graphics.Color;

import java.util.Random;

/**
 * Tints of the confetti particles.
 */
public class ParticleColors {
    /**
     * Each entry is equally likely, one chance in seven.
     */
    private static final Color[] COLORS = {
            new Color(0xFF3B3BFF), new Color(0xFFDB3BFF), new Color(0x3BFF6AFF),
            new Color(0x3BC4FFFF), new Color(0xB23BFFFF), new Color(0xFF8A3BFF), Color.WHITE
    };

    /** Callers only copy the colour (Actor.setColor), so the shared constants stay unchanged. */
    public static Color randomColor(Random r) {
        return COLORS[r.nextInt(COLORS.length)];
    }
}
