/*
 * Picks a tile width, height and ratio that fit a grid of tiles on the stage, after subtracting
 * the space InputRouter reserves. Each constructor tries a range of ratios and solves a width for
 * each through DeckUtils.scaleToFit. It then copies the best candidate into its own fields. The
 * five-argument form adds a beta term to the grid factor and searches a narrow ratio range, while
 * the four-argument form omits that term and searches a wider range.
 */
package app.cards;

import app.game.widgets.InputRouter;

import com.badlogic.gdx.scenes.scene2d.Stage;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;

public class TileLayout {
    public float width = 0;
    public float height = 0;
    public float ratio = 0;

    /**
     * Leaves all fields at 0; the fitting methods create their candidates with it.
     */
    public TileLayout() {}

    private void solveLayout(float sw, float sh, float candidateRatio,
                              float alpha, float N, float beta, float delta) {
        ratio = candidateRatio;
        // The grid factor is N plus two ratio-scaled terms. Example: N=5, beta=3, delta=4 and
        // ratio 0.2 give 5 + 1.2 + 1.6 = 7.8.
        float gridFactor = N + ((beta - 1f) * ratio * 0.5f + 1f) + (ratio * (delta - 1f) + 1f);
        // Both factors are enlarged by 2% before scaling, and the height follows from the width
        // through DeckUtils.ratio.
        width = DeckUtils.scaleToFit(sw, sh, alpha * 1.02f, gridFactor * 1.02f);
        height = width / DeckUtils.ratio;
    }

    private void solveLayoutSimple(float sw, float sh, float candidateRatio,
                                   float alpha, float N, float delta) {
        ratio = candidateRatio;
        float gridFactor = N + (ratio * (delta - 1f) + 1f);
        width = DeckUtils.scaleToFit(sw, sh, alpha * 1.02f, gridFactor * 1.02f);
        height = width / DeckUtils.ratio;
    }

    // Tries a range of ratios and keeps the one giving the widest tiles (ties: larger ratio).
    private void fitWithMargin(Stage stage, float alpha, float N, float beta, float delta) {
        // A null stage leaves width, height and ratio at 0. Space reserved by InputRouter is
        // excluded first.
        if (stage == null) return;
        float sw = stage.getWidth()  - InputRouter.sideInset();
        float sh = stage.getHeight() - InputRouter.topInset();
        float aspect  = (sw > 0f && sh > 0f) ? sw / sh : 0f;
        float ratioMin, ratioMax;
        // A landscape stage searches ratios 0.18 to 0.22. A portrait or square one starts at 0.21
        // and goes to 0.23 when the aspect is at least 0.7, otherwise to 0.31.
        if (sw > sh) {
            ratioMin = 0.18f;
            ratioMax = 0.22f;
        } else {
            ratioMax = aspect >= 0.7 ? 0.23f : 0.31f;
            ratioMin = 0.21f;
        }
        ArrayList<TileLayout> candidates = new ArrayList<TileLayout>();
        // Every range has its minimum at or below its maximum, so at least one candidate exists
        // when get(0) is read.
        for (float r = ratioMin; r <= ratioMax; r += 0.005f) {
            TileLayout t = new TileLayout();
            t.solveLayout(sw, sh, r, alpha, N, beta, delta);
            candidates.add(t);
        }
        Collections.sort(candidates, new Comparator<TileLayout>() {
            public int compare(TileLayout a, TileLayout b) {
                if      (a.width < b.width) return  1;
                else if (a.width > b.width) return -1;
                else if (a.ratio < b.ratio) return  1;
                else if (a.ratio > b.ratio) return -1;
                else                        return  0;
            }
        });
        width = candidates.get(0).width;
        height = candidates.get(0).height;
        ratio = candidates.get(0).ratio;
    }

    private void fitWithoutMargin(Stage stage, float alpha, float N, float delta) {
        if (stage == null) return;
        float sw = stage.getWidth()  - InputRouter.sideInset();
        float sh = stage.getHeight() - InputRouter.topInset();
        float aspect   = (sw > 0f && sh > 0f) ? sw / sh : 0f;
        float ratioMin;
        // A landscape stage searches 0.28 to 0.5 and a portrait one 0.29 to 0.66, in steps of
        // 0.01.
        float ratioMax = sw > sh ? 0.5f : 0.66f;
        ratioMin = 0.29f;
        if (sw > sh) { ratioMin = 0.28f; }
        ArrayList<TileLayout> candidates = new ArrayList<TileLayout>();
        for (float r = ratioMin; r <= ratioMax; r += 0.01f) {
            TileLayout t = new TileLayout();
            // Uses the grid factor without the beta term.
            t.solveLayoutSimple(sw, sh, r, alpha, N, delta);
            candidates.add(t);
        }
        Collections.sort(candidates, new Comparator<TileLayout>() {
            public int compare(TileLayout a, TileLayout b) {
                if      (a.width < b.width) return  1;
                else if (a.width > b.width) return -1;
                else if (a.ratio < b.ratio) return  1;
                else if (a.ratio > b.ratio) return -1;
                else                        return  0;
            }
        });
        width = candidates.get(0).width;
        height = candidates.get(0).height;
        ratio = candidates.get(0).ratio;
    }

    public TileLayout(Stage stage, float alpha, float N, float beta, float delta) {
        this.fitWithMargin(stage, alpha, N, beta, delta);
    }

    public TileLayout(Stage stage, float alpha, float N, float delta) {
        this.fitWithoutMargin(stage, alpha, N, delta);
    }

}
