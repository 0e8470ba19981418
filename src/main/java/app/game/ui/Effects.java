/*
 * Builds short-lived scene2d visual effects (particle bursts around a rectangle, full-screen
 * confetti and a sliding win banner) and adds them to a given effects table. Each effect creates
 * its actors, attaches action chains that move, spin, squash, fade and finally remove them, then
 * hands them to the table; nothing is kept afterwards, so the actors clean themselves up. All
 * methods do nothing when the table is null. Randomness comes from the game context's generator,
 * and sizes scale with the game's card dimensions.
 */
package app.game.ui;

import app.game.graphics.ParticleColors;
import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.graphics.Color;
import com.badlogic.gdx.graphics.g2d.GlyphLayout;
import com.badlogic.gdx.math.Interpolation;
import com.badlogic.gdx.math.Rectangle;
import com.badlogic.gdx.math.Vector2;
import com.badlogic.gdx.scenes.scene2d.actions.Actions;
import com.badlogic.gdx.scenes.scene2d.ui.Image;
import com.badlogic.gdx.scenes.scene2d.ui.Label;
import com.badlogic.gdx.scenes.scene2d.ui.Table;
import com.badlogic.gdx.utils.Align;

public class Effects {
    /**
     * Immediate burst: the same as the delayed variant with a zero delay.
     */
    public static void spawnParticles(GameContext game, Table effectsTable, Rectangle sourceRect, float density) {
        spawnParticlesDelayed(game, effectsTable, sourceRect, density, 0f);
    }

    /**
     * Each particle starts just outside one random side of sourceRect, flies radially away from
     * its centre while fading out, and is removed when the fall ends; a positive time delays both
     * the motion and the appearance.
     */
    public static void spawnParticlesDelayed(GameContext game, Table effectsTable, Rectangle sourceRect, float density, float time) {
        if (effectsTable == null) return;
        var random = game.getRandom();
        var tempRes = new Vector2();

        // Density scales a base of 100 particles, e.g. density 0.5 gives 50 and density 0 gives
        // none.
        var numberOfParticles = (int) (100 * density);

        for (int i = 0; i < numberOfParticles; i++) {
            var type = random.nextInt(2);
            // Particle size is 0.4 to 0.6 of the card height, so effects keep their look on any
            // screen.
            float w = game.cardHeight * (0.4f + random.nextFloat() * 0.20000002f);
            float rotationDuration = 2f + random.nextFloat() * 2f;
            float oscillationDuration = 2f + random.nextFloat() * 2f;
            float fallDuration = 1.5f + random.nextFloat() * 2f;
            // Travel distance from the centre is 15 to 25 particle widths, so particles end well
            // outside the source rectangle.
            float destinationRadius = w * (15f + random.nextFloat() * 10f);

            // Sides 0 and 1 place the particle left or right of the rectangle at a random height;
            // sides 2 and 3 place it below or above at a random x.
            var startSide = random.nextInt(4);
            var oscillationDirection = random.nextInt(2);

            float startX = 0f, startY = 0f;
            if (startSide == 0) {
                startX = sourceRect.x - w;
                startY = sourceRect.y + random.nextInt((int) sourceRect.height);
            } else if (startSide == 1) {
                startX = sourceRect.x + sourceRect.width;
                startY = sourceRect.y + random.nextInt((int) sourceRect.height);
            }
            if (startSide == 2) {
                startY = sourceRect.y - w;
                startX = sourceRect.x + random.nextInt((int) sourceRect.width);
            } else if (startSide == 3) {
                startY = sourceRect.y + sourceRect.height;
                startX = sourceRect.x + random.nextInt((int) sourceRect.width);
            }

            var particle = new ParticleImage(game, type, ParticleColors.randomColor(random), w, startX, startY);
            particle.setOrigin(w / 2, w / 2);

            float centerX = sourceRect.x + sourceRect.width / 2;
            float centerY = sourceRect.y + sourceRect.height / 2;
            // The vector from the centre to the start point is stretched to destinationRadius, so
            // the end lies on the same ray. Example: start 10 right of centre, w = 20, factor 20
            // gives radius 400, so the end is 400 right of centre.
            tempRes.set(startX - centerX, startY - centerY);
            tempRes.setLength(destinationRadius);
            var endX = centerX + tempRes.x;
            var endY = centerY + tempRes.y;

            // The delay is put in front of the move so the particle holds its start position while
            // hidden.
            if (time > 0) {
                particle.addAction(
                        Actions.sequence(
                                Actions.delay(time),
                                Actions.moveTo(endX, endY, fallDuration)));
            } else {
                particle.addAction(Actions.moveTo(endX, endY, fallDuration));
            }

            // Rotate
            if (type == 1) {
                particle.setRotation(random.nextInt(360));
                particle.addAction(
                        Actions.repeat(99, Actions.rotateBy(360f, rotationDuration))
                );
            }

            // Scale
            if (oscillationDirection == 0) {
                particle.addAction(
                        Actions.repeat(99,
                                Actions.sequence(
                                        Actions.scaleTo(0, 1.0f, oscillationDuration / 2),
                                        Actions.scaleTo(1.0f, 1.0f, oscillationDuration / 2))
                        )
                );
            } else {
                particle.addAction(
                        Actions.repeat(99,
                                Actions.sequence(
                                        Actions.scaleTo(1f, 0, oscillationDuration / 2),
                                        Actions.scaleTo(1.0f, 1.0f, oscillationDuration / 2))
                        )
                );
            }

            // The particle stays hidden during the delay, then fades over the same span as its
            // move, and is removed at delay plus fall time, when both have finished.
            if (time > 0) {
                // Defer the actual visibility of the effect
                particle.setVisible(false);
                particle.addAction(
                        Actions.sequence(
                                Actions.delay(time),
                                Actions.visible(true),
                                Actions.alpha(0f, fallDuration)
                        )
                );
                particle.addAction(
                        Actions.sequence(
                                Actions.delay(fallDuration + time),
                                Actions.removeActor())
                );
            } else {
                // The fade runs in parallel with the move, so the particle reaches full
                // transparency exactly at its destination.
                particle.addAction(Actions.alpha(0f, fallDuration));
                particle.addAction(
                        Actions.sequence(
                                Actions.delay(fallDuration),
                                Actions.removeActor())
                );
            }
            effectsTable.addActor(particle);
        }
    }

    /**
     * Drops 200 particles twice the burst size from above the screen to below its bottom edge;
     * each one is removed after 1.1 times its fall time.
     */
    public static void spawnConfettiRain(GameContext game, Table effectsTable) {
        if (effectsTable == null) return;
        var random = game.getRandom();

        // Not a count here: it scales horizontal drift, so xOscillation falls between -2w and +2w.
        var density = 4;

        var screenWidth = Gdx.graphics.getWidth();
        var screenHeight = Gdx.graphics.getHeight();

        for (int i = 0; i < 200; i++) {
            var type = random.nextInt(2);
            float w = game.cardHeight * 2 * (0.4f + random.nextFloat() * 0.20000002f);
            float rotationDuration = 2f + random.nextFloat() * 2f;
            float oscillationDuration = 2f + random.nextFloat() * 2f;
            // Falls last three times the burst's range, 4.5 to 10.5 seconds.
            float fallDuration = (1.5f + random.nextFloat() * 2f) * 3f;
            // Start heights spread up to 50 widths above the top edge, so particles enter the
            // screen at different moments instead of in one row.
            float destinationDistance = w * 2f * 25f * random.nextFloat();

            var xOscillation = density * w * (random.nextFloat() - 0.5f);

            var oscillationDirection = random.nextInt(2);

            float startX = 0f, startY = 0f;

            startX = screenWidth * random.nextFloat();
            startY = screenHeight + destinationDistance;

            var particle = new ParticleImage(game, type, ParticleColors.randomColor(random), w, startX, startY);
            particle.setOrigin(w / 2, w / 2);
            // The end y of -2w places the particle fully below the bottom edge before it is
            // removed.
            particle.addAction(Actions.moveTo(startX + xOscillation, -w * 2f, fallDuration));

            // Rotate
            if (type == 1) {
                particle.setRotation(random.nextInt(360));
                particle.addAction(
                        Actions.repeat(99, Actions.rotateBy(360f, rotationDuration))
                );
            }

            // Oscillation
            if (oscillationDirection == 0) {
                particle.addAction(
                        Actions.repeat(99,
                                Actions.sequence(
                                        Actions.scaleTo(0f, 1.0f, oscillationDuration / 2),
                                        Actions.scaleTo(1.0f, 1.0f, oscillationDuration / 2)))
                );
            } else {
                particle.addAction(
                        Actions.repeat(99,
                                Actions.sequence(
                                        Actions.scaleTo(1f, 0, oscillationDuration / 2),
                                        Actions.scaleTo(1.0f, 1.0f, oscillationDuration / 2))
                        )
                );
            }

            // The extra 10 percent over fallDuration lets the move end before removal.
            particle.addAction(
                    Actions.sequence(
                            Actions.delay(fallDuration * 1.1f),
                            Actions.removeActor())
            );
            effectsTable.addActor(particle);
        }
    }

    /**
     * Shows the win banner sliding across the screen with its text and shadow.
     */
    public static void showWinBanner(GameContext game, Table effectsTable) {
        // The panel slides from off the left edge to the centre in 0.875 s, waits 5.25 s, then
        // slides off the right edge in another 0.875 s and is removed, 7 s in all.
        if (effectsTable == null) return;

        float displayTime = 0.875f;
        float leftDelay = 5.25f;

        // Shadow offset: an eighth of a card width left and down from the text.
        float GAP = game.cardWidth / 8f;

        var uiText = game.getString("label_win");
        var layout = new GlyphLayout(game.getAssets().skinLoader.font, uiText);

        // Panel width is 2.5 times the text width, capped at the screen width; height is four text
        // heights, centred vertically.
        float w0 = Math.min(layout.width * 2.5f, Gdx.graphics.getWidth());
        float h0 = layout.height * 4;
        float y0 = (Gdx.graphics.getHeight()) / 2f - h0 / 2f;

        var panelWin = new Image(game.getAssets().uiAtlas.findRegion("winpanel"));
        panelWin.setSize(w0, h0);
        // Starting at x = -w0 puts the panel just outside the left edge.
        panelWin.setPosition(-w0, y0);

        var labelWin = new Label(uiText, game.getSkin(), "label_big");
        labelWin.setAlignment(Align.center);
        labelWin.setColor(Color.WHITE);
        labelWin.setSize(panelWin.getWidth(), panelWin.getHeight());
        labelWin.setPosition(panelWin.getX(), panelWin.getY());

        var labelWinShadow = new Label(uiText, game.getSkin(), "label_big");
        labelWinShadow.setAlignment(labelWin.getLabelAlign());
        labelWinShadow.setColor(Color.BLACK);
        labelWinShadow.setSize(labelWin.getWidth(), labelWin.getHeight());
        labelWinShadow.setPosition(labelWin.getX() - GAP, labelWin.getY() - GAP);

        // Moving by (W + w0) / 2 twice: with W = 800 and w0 = 400 the x goes -400, then 200
        // (spanning 200 to 600, centred), then 800, just past the right edge.
        float xDestination = (Gdx.graphics.getWidth() + w0) / 2f;
        float yDestination = 0f;
        // Panel, text and shadow get identical action chains, so they move as one and are removed
        // together.
        panelWin.addAction(
                Actions.sequence(
                        Actions.moveBy(xDestination, yDestination, displayTime, Interpolation.pow2Out),
                        Actions.delay(leftDelay),
                        Actions.moveBy(xDestination, yDestination, displayTime, Interpolation.pow2In),
                        Actions.removeActor()
                )
        );
        labelWin.addAction(
                Actions.sequence(
                        Actions.moveBy(xDestination, yDestination, displayTime, Interpolation.pow2Out),
                        Actions.delay(leftDelay),
                        Actions.moveBy(xDestination, yDestination, displayTime, Interpolation.pow2In),
                        Actions.removeActor()));
        labelWinShadow.addAction(
                Actions.sequence(
                        Actions.moveBy(xDestination, yDestination, displayTime, Interpolation.pow2Out),
                        Actions.delay(leftDelay),
                        Actions.moveBy(xDestination, yDestination, displayTime, Interpolation.pow2In),
                        Actions.removeActor()));

        effectsTable.addActor(panelWin);
        // The shadow goes in before the text so it is drawn behind it.
        effectsTable.addActor(labelWinShadow);
        effectsTable.addActor(labelWin);
    }
}
