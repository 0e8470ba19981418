/*
 * Renders short-lived text messages with their own SpriteBatch, in screen pixels. A ToastFactory,
 * configured through its Builder, holds the shared font, colours, sizes, batch and white pixel.
 * create builds a Toast whose constructor lays out the wrapped text and box once. The caller then
 * calls update every frame until it returns false, and each call draws the box and text with an
 * alpha that falls to zero over the last fadeDuration seconds.
 */
package app.game.core.ui;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.graphics.Color;
import com.badlogic.gdx.graphics.Pixmap;
import com.badlogic.gdx.graphics.Texture;
import com.badlogic.gdx.graphics.g2d.BitmapFont;
import com.badlogic.gdx.graphics.g2d.BitmapFontCache;
import com.badlogic.gdx.graphics.g2d.GlyphLayout;
import com.badlogic.gdx.graphics.g2d.SpriteBatch;
import com.badlogic.gdx.utils.Align;

/**
 * A short message in a box near the bottom of the screen. It draws itself, outside the stage, each
 * time update is called, fades out at the end of its time and then draws nothing.
 */
public class Toast {
    public enum ToastDuration {
        /**
         * The only length: 3.5 seconds on screen, fade included.
         */
        LONG(3.5f);

        final float seconds;

        ToastDuration(float seconds) {
            this.seconds = seconds;
        }
    }

    private final ToastFactory f;
    private final BitmapFontCache text;
    private final float life, boxX, boxY, boxW, boxH;
    /**
     * Seconds shown so far, advanced by update.
     */
    private float time = 0;

    Toast(ToastFactory f, String message, ToastDuration duration) {
        this.f = f;
        life = duration.seconds;
        float screenW = Gdx.graphics.getWidth();
        // A quarter of the margin goes on each side. With margin 20, a 480-pixel screen and share
        // 0.8, pad is 5 and textW is 374.
        float pad = f.margin / 4;
        float textW = screenW * f.maxTextRelativeWidth - 2 * pad;
        // Centred lines are placed within textW, so the text starts where a box of that width would.
        GlyphLayout layout = new GlyphLayout(f.font, message, f.textColor, textW, Align.center, true);
        boxW = layout.width + 2 * pad;
        boxH = layout.height + 2 * pad;
        // The box shrinks to the laid-out text and is centred horizontally, so short messages get
        // narrow boxes.
        boxX = (screenW - boxW) / 2;
        boxY = f.positionY;
        text = new BitmapFontCache(f.font);
        // BitmapFontCache takes y as the top of the text, so adding layout.height leaves the
        // text's bottom one pad above the box bottom.
        text.setText(layout, (screenW - textW) / 2, boxY + pad + layout.height);
    }

    /**
     * Draws the toast; returns false once its time is over.
     */
    public boolean update(float delta) {
        time += delta;
        if (time >= life) {
            return false;
        }
        // Alpha stays at full until the last fadeDuration seconds. With life 3.5 and fade 0.5,
        // time 3.25 gives 0.25 / 0.5 = 0.5.
        float alpha = Math.min(1, (life - time) / f.fadeDuration);
        SpriteBatch batch = f.batch;
        // Reset on every call to screen pixels, so stage cameras and resizes do not move the
        // toast.
        batch.getProjectionMatrix().setToOrtho2D(0, 0, Gdx.graphics.getWidth(), Gdx.graphics.getHeight());
        batch.begin();
        Color bg = f.backgroundColor;
        batch.setColor(bg.r, bg.g, bg.b, bg.a * alpha);
        batch.draw(f.pixel, boxX, boxY, boxW, boxH);
        // Reset before the text, so the text keeps its own colour from the layout and is faded
        // only by the alpha passed to draw.
        batch.setColor(Color.WHITE);
        text.draw(batch, alpha);
        batch.end();
        return true;
    }

    /**
     * Makes toasts that share one look, one batch and one texture.
     */
    public static class ToastFactory {
        BitmapFont font;
        Color backgroundColor, textColor;
        float fadeDuration, maxTextRelativeWidth, margin;
        int positionY;
        SpriteBatch batch;
        Texture pixel;

        /** Must run on the render thread (it makes the batch the first time). */
        public Toast create(String text, ToastDuration duration) {
            // Created lazily and kept for every later toast of this factory. The one-pixel white
            // texture is stretched and tinted to draw each box.
            if (batch == null) {
                batch = new SpriteBatch();
                Pixmap p = new Pixmap(1, 1, Pixmap.Format.RGBA8888);
                p.setColor(Color.WHITE);
                p.fill();
                pixel = new Texture(p);
                p.dispose();
            }
            return new Toast(this, text, duration);
        }

        public static class Builder {
            private final ToastFactory f = new ToastFactory();

            public Builder font(BitmapFont font) {
                f.font = font;
                return this;
            }

            public Builder backgroundColor(Color c) {
                f.backgroundColor = c;
                return this;
            }

            public Builder textColor(Color c) {
                f.textColor = c;
                return this;
            }

            public Builder fadeDuration(float seconds) {
                f.fadeDuration = seconds;
                return this;
            }

            /** Bottom of the box, in pixels from the bottom of the screen. */
            public Builder positionY(int y) {
                f.positionY = y;
                return this;
            }

            /** Widest text as a share of the screen width. */
            public Builder maxTextRelativeWidth(float share) {
                f.maxTextRelativeWidth = share;
                return this;
            }

            /** Padding: a quarter of it on each side of the text. */
            public Builder margin(float m) {
                f.margin = m;
                return this;
            }

            public ToastFactory build() {
                return f;
            }
        }
    }
}
