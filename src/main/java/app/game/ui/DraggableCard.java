/*
 * Image actor for one card whose draw method also runs per-frame timers. Each frame draw plays a
 * delayed sound when its countdown ends, applies a scheduled face change when its timer runs out,
 * and after setFaceDown draws a 0.25 s two-half turn. Otherwise it draws the card lifted,
 * shadowed, face down or plain. Tap and drag listeners are attached only through setTapEnabled and
 * setDraggable, and they report phase 1 (press/start), 2 (move) and 3 (release/stop) to
 * board.onTap and board.onDrag. The home position is where moveHome and the last step of shake
 * send the card.
 */
package app.game.ui;

import app.cards.Card;
import app.game.core.ui.FlipGeometry;
import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.graphics.g2d.Batch;
import com.badlogic.gdx.graphics.g2d.TextureRegion;
import com.badlogic.gdx.math.Interpolation;
import com.badlogic.gdx.scenes.scene2d.Action;
import com.badlogic.gdx.scenes.scene2d.InputEvent;
import com.badlogic.gdx.scenes.scene2d.InputListener;
import com.badlogic.gdx.scenes.scene2d.actions.Actions;
import com.badlogic.gdx.scenes.scene2d.ui.Image;
import com.badlogic.gdx.scenes.scene2d.utils.DragListener;
import com.badlogic.gdx.scenes.scene2d.utils.Drawable;
import com.badlogic.gdx.scenes.scene2d.utils.TextureRegionDrawable;

/**
 * A playing card that can be dragged, tapped and flipped; it reports
 * these events to the board it belongs to.
 */
public class DraggableCard extends Image {

    /**
     * Tracks whether dragListener is attached, so setDraggable never adds it twice.
     */
    boolean draggable = false;
    /**
     * Sum of per-event horizontal plus vertical movement, reset on touchDown and dragStart.
     */
    float dragDistance = 0f;
    /**
     * Set when the board accepts a phase-3 tap; dragStop then skips its own phase-3 report.
     * Cleared on dragStart.
     */
    boolean dragged = false;
    boolean tapEnabled = false;
    /**
     * True while the board accepted the press and the pointer stays inside the card; draw uses it
     * for the lifted look.
     */
    boolean touched = false;
    /**
     * 0 when idle; setFaceDown sets 2 when rotated becomes true and 1 when it becomes false, and
     * draw runs a 0.25 s turn while this is non-zero.
     */
    int flipState = 0;
    /**
     * Seconds elapsed in the current turn animation.
     */
    float flipTime = 0;

    // delayed sound effects
    int pendingEffect = 0;
    /**
     * Seconds left before pendingEffect plays; counted down in draw.
     */
    float pendingEffectTime = 0f;
    // when flipping time is set to a positive number, corresponding
    // to the flip duration in seconds
    int flipTarget = 0;
    /**
     * Counted down by frame delta in draw; startFlip never sets it below 0.2 s.
     */
    float flipTimer = 0f;

    public int gridX = 0, gridY = 0; // grid position
    public int tapCount = 0;
    public int dragLevel = 0;
    public boolean locked = false;

    /**
     * Press point in card-local coordinates at dragStart.
     */
    float dragOffsetX, dragOffsetY;

    // home position of the card as given by the game; a moveTo action
    // will be used to move card from current position to home when moved
    float homeX, homeY;
    /**
     * Four vertices of five floats each, the layout SpriteBatch.draw(Texture, float[], int, int)
     * expects.
     */
    private float[] vertices = new float[20];

    public final Card tileState; // card model
    public final GameMode board; // the board using this card

    /**
     * Create a card
     *
     * @param board - the board using this card
     * @param card  - the card's initial model
     * @param x     - initial card x position
     * @param y     - initial card y position
     * @param w     - card width
     * @param h     - card height
     * @param name  - actor name
     */
    public DraggableCard(final GameMode board, Card card,
                         float x, float y, float w, float h, String name) {

        super(board.getGame().getAssets().getCardRegion(
                board.getRules().deckType, card));

        this.board = board;
        this.tileState = new Card(card);

        this.homeX = x;
        this.homeY = y;
        setPosition(x, y);
        setSize(w, h);
        setName(name);

        // A tiny tap square makes DragListener start a drag almost as soon as the pointer moves.
        dragListener.setTapSquareSize(0.5f);
    }

    private boolean hasDraggedFar() {
        // With width 100, more than 15 units of accumulated movement counts as a drag and
        // suppresses the tap-up report.
        return draggable && dragDistance > getWidth() * 0.15f;
    }

    public void startFlip(boolean faceDown, float time) {
        if (time < 0.2f) {
            time = 0.2f;
        }
        // 1 means face down, 2 face up; draw turns flipTarget == 1 into the new rotated value.
        flipTarget = (faceDown) ? 1 : 2;
        flipTimer = time;
    }

    public void moveHome(float duration, Interpolation interpolation) {
        // Cancels any running move or shake so the two actions do not fight.
        clearActions();
        Action action = Actions.moveTo(homeX, homeY, duration, interpolation);
        addAction(action);
    }

    public void moveTo(float x, float y, float duration, Interpolation interpolation) {
        // Unlike moveHome, the destination becomes the new home, so later moveHome and shake
        // return here.
        this.homeX = x;
        this.homeY = y;
        clearActions();
        addAction(Actions.moveTo(homeX, homeY, duration, interpolation));
    }

    public void setPendingEffect(int effect, float timeout) {
        this.pendingEffect = effect;
        this.pendingEffectTime = timeout;
    }

    @Override
    public void draw(Batch batch, float alpha) {

        // play pending sound if exists and timeout is passed
        if (pendingEffect > 0) {
            // Uses the frame delta, so the countdown advances only on frames in which this card is
            // drawn.
            pendingEffectTime -= Gdx.graphics.getDeltaTime();
            if (pendingEffectTime <= 0) {
                board.getGame().playSound(pendingEffect);
                pendingEffect = 0;
            }
        }

        // start flip
        if (flipTarget > 0) {
            flipTimer -= Gdx.graphics.getDeltaTime();
            if (flipTimer <= 0) {
                boolean newState = (flipTarget == 1);
                if (newState != tileState.rotated) {
                    // The scheduled change sets rotated directly and starts no turn animation,
                    // unlike setFaceDown.
                    tileState.rotated = newState;
                }
                flipTarget = 0;
            }
        }

        // Turn animation: during the first 0.125 s percent falls 1→0 on the old face, during the
        // second it rises 0→1 on the new face. For flipState 1 at flipTime 0.05, percent = 0.6 and
        // the back is built with angle 36; at 0.2, percent = 0.6 and the front uses 144.
        if (flipState > 0) {
            flipTime += Gdx.graphics.getDeltaTime();
            if (flipTime < 0.25f) {
                float percent;
                boolean backside;
                if (flipTime < 0.125f) {
                    percent = 1.0f - flipTime / 0.125f;
                    backside = (flipState == 1);
                } else {
                    percent = (flipTime - 0.125f) / 0.125f;
                    backside = (flipState != 1);
                }
                float degs = 90f;
                // back side of the card
                if (backside) {
                    TextureRegion bg_region = board.getGame().getCardBackRegion();
                    FlipGeometry.buildVertices(vertices, bg_region, getX(), getY(),
                            getWidth(), getHeight(), degs - percent * 90f);
                    batch.draw(bg_region.getTexture(), vertices, 0, vertices.length);
                } else {
                    // front side of the card
                    Drawable drawable = getDrawable();
                    // Image's TextureRegion constructor wraps the region in a
                    // TextureRegionDrawable, so this cast holds while the drawable is that one.
                    TextureRegion fg_region = ((TextureRegionDrawable) drawable).getRegion();
                    FlipGeometry.buildVertices(vertices, fg_region,
                            getX(), getY(), getWidth(), getHeight(), degs + (percent * 90f));
                    batch.draw(fg_region.getTexture(), vertices, 0, vertices.length);
                }
                // Skips the normal drawing below while the turn is playing.
                return;
            } else {
                // Once 0.25 s have passed the state resets, and the card is drawn normally in the
                // same frame.
                flipState = 0;
            }
        }

        if (tapEnabled && flipState == 0 && touched) {

            float w = getWidth() * 1.0f;
            float h = getHeight() * 1.0f;
            float x = getX() - (w - getWidth()) / 2f;
            float y = getY() - (h - getHeight()) / 2f;
            // Lifted look: the shadow stays at the card position and the face shifts up-left by
            // h/35, e.g. 4 units for h 140.
            float o = h / 35f;

            batch.draw(board.getGame().getAssets().shadowRegion, x, y, w, h);
            if (tileState.rotated) {
                batch.draw(board.getGame().getCardBackRegion(), x - o, y + o, w, h);
            } else {
                getDrawable().draw(batch, x - o, y + o, w, h);
            }

        } else if (tileState.rotated) {
            batch.draw(board.getGame().getCardBackRegion(), getX(), getY(), getWidth(), getHeight());
        } else {
            // Dragged or locked cards keep the face in place and push the shadow down-right by
            // h/20, e.g. 7 units for h 140.
            if (dragListener.isDragging() || locked) {
                float w = getWidth() * 1.0f;
                float h = getHeight() * 1.0f;
                float x = getX() - (w - getWidth()) / 2f; // to make it centered
                float y = getY() - (h - getHeight()) / 2f;
                float o = h / 20f;
                batch.draw(board.getGame().getAssets().shadowRegion, x + o, y - o, w, h);
                getDrawable().draw(batch, x, y, w, h);
            } else {
                super.draw(batch, alpha);
            }
        }
    }

    // ----------------------------------------------------------------------
    // Gesture events

    InputListener tapListener = new InputListener() {
        // reports taps to the board
        @Override
        public boolean touchDown(InputEvent event, float x, float y, int pointer, int button) {
            // The board decides through phase 1 whether the card accepts the press; returning true
            // makes scene2d send this listener the matching touchDragged and touchUp.
            dragDistance = 0f;
            touched = false;
            boolean result = board.onTap(DraggableCard.this, x, y, 1);
            if (result) {
                // setZIndex clamps to the last child index, so 9999 draws the card above its
                // siblings.
                if (tapCount == 0) {
                    setZIndex(9999);
                }
                touched = true;
            }
            return result;
        }

        @Override
        public void touchUp(InputEvent event, float x, float y, int pointer, int button) {

            // A release outside the card, or after a refused press, cancels the tap without a
            // report.
            if (!touched || x < 0 || x >= getWidth() || y < 0 || y >= getHeight()) {
                touched = false;
                return;
            }

            // A tap counts only if the pointer did not travel far; when accepted, dragged stops
            // dragStop from also reporting phase 3.
            if (!hasDraggedFar()) {
                boolean result = board.onTap(DraggableCard.this, x, y, 3);
                if (result) {
                    dragged = true;
                }
            }

            touched = false;

        }

        @Override
        public void touchDragged(InputEvent event, float x, float y, int pointer) {
            // Leaving the card drops the lifted look, and a later touchUp is then ignored; moves
            // inside report phase 2.
            if (x < 0 || x >= getWidth() || y < 0 || y >= getHeight()) {
                touched = false;
            } else {
                touched = true;
                board.onTap(DraggableCard.this, x, y, 2);
            }
        }

    };

    DragListener dragListener = new DragListener() {

        @Override
        public void dragStart(InputEvent event, float x, float y, int pointer) {
            // Card-local grab point; drag moves the card so this point stays under the pointer.
            dragOffsetX = x;
            dragOffsetY = y;
            dragDistance = 0f;
            dragged = false;
            if (dragLevel == 0) {
                setZIndex(9999);
            }
            // Card position plus offset gives the pointer position in the parent's coordinates.
            board.onDrag(DraggableCard.this, DraggableCard.this.getX() + dragOffsetX, DraggableCard.this.getY() + dragOffsetY, 1);
        }

        @Override
        public void drag(InputEvent event, float x, float y, int pointer) {
            // Grabbed at (10,20) with the pointer now at (15,18), the card moves by (+5,−2).
            moveBy(x - dragOffsetX, y - dragOffsetY);
            dragDistance += Math.abs(x - dragOffsetX) + Math.abs(y - dragOffsetY);
            board.onDrag(DraggableCard.this, DraggableCard.this.getX() + dragOffsetX, DraggableCard.this.getY() + dragOffsetY, 2);
        }

        @Override
        public void dragStop(InputEvent event, float x, float y, int pointer) {
            // Phase 3 is skipped when the tap-up path has already been accepted for this gesture.
            if (!dragged)
                board.onDrag(DraggableCard.this, DraggableCard.this.getX() + dragOffsetX, DraggableCard.this.getY() + dragOffsetY, 3);
        }

    };

    // ----------------------------------------------------------------------
    // Public interface

    public void setDraggable(boolean draggable) {
        if (this.draggable != draggable) {
            this.draggable = draggable;
            if (draggable) {
                addListener(dragListener);
            } else {
                removeListener(dragListener);
            }
        }
    }

    public void setTapEnabled(boolean enable) {
        if (tapEnabled != enable) {
            // Reset so a lifted look from an earlier press does not outlast the change.
            this.touched = false;
            this.tapEnabled = enable;
            if (enable) {
                addListener(tapListener);
            } else {
                removeListener(tapListener);
            }
        }
    }

    /**
     * Only stores the target; the card moves on the next moveHome or at the end of shake.
     */
    public void setHome(float x, float y) {
        this.homeX = x;
        this.homeY = y;
    }

    public void setGridPosition(int gx, int gy) {
        this.gridX = gx;
        this.gridY = gy;
    }

    public void setFaceDown(boolean value) {
        // rotated changes at once; flipState 2 (to face down) or 1 (to face up) only drives the
        // animation.
        if (value != this.tileState.rotated) {
            tileState.rotated = value;
            flipTime = 0;
            flipState = (value) ? 2 : 1;
        }
    }

    // add a smooth shaking motion to the card
    public void shake() {

        float defX = getX();
        float defY = getY();
        // Amplitude is 4% of width, e.g. 4 then 2 units for width 100; eight steps of 0.025 s take
        // 0.2 s.
        float offS = getWidth() * 0.04f;

        clearActions();
        Action a = Actions.sequence(
                Actions.moveTo(defX - offS, defY, 0.025f, Interpolation.sine),
                Actions.moveTo(defX, defY, 0.025f, Interpolation.sine),
                Actions.moveTo(defX + offS, defY, 0.025f, Interpolation.sine),
                Actions.moveTo(defX, defY, 0.025f, Interpolation.sine),
                Actions.moveTo(defX - offS / 2, defY, 0.025f, Interpolation.sine),
                Actions.moveTo(defX, defY, 0.025f, Interpolation.sine),
                Actions.moveTo(defX + offS / 2, defY, 0.025f, Interpolation.sine),
                Actions.moveTo(homeX, homeY, 0.025f, Interpolation.sine)
        );

        addAction(a);

    }
}
