/*
 * Runs a memory-style matching game mode on a scene2d stage. layoutStage picks the grid and card
 * size, getBottomTable builds the selection borders, and getTable builds the card actors, their
 * cell rectangles and the lives label. They must run in that order: getTable calls updateBorders,
 * which reads the border images and offsets that getBottomTable sets, and both read the card size
 * and grid that layoutStage sets. Taps arrive through onTap, which feeds moves into the Memory
 * session and then redraws card faces and borders from its selection. onTick refreshes the lives
 * label and so needs getTable to have run first.
 */
package app.solitaire.ui;

import app.cards.Card;
import app.cards.DeckType;
import app.cards.DeckUtils;
import app.game.widgets.LabelScaler;
import app.game.ui.GameMode;
import app.game.ui.DraggableCard;
import app.game.ui.Effects;
import app.game.ui.GameScreen;
import app.game.ui.GameSession;
import app.game.ui.GameContext;
import com.badlogic.gdx.math.Interpolation;
import com.badlogic.gdx.math.Rectangle;
import com.badlogic.gdx.scenes.scene2d.Stage;
import com.badlogic.gdx.scenes.scene2d.Touchable;
import com.badlogic.gdx.scenes.scene2d.actions.Actions;
import com.badlogic.gdx.scenes.scene2d.actions.SequenceAction;
import com.badlogic.gdx.scenes.scene2d.ui.Image;
import com.badlogic.gdx.scenes.scene2d.ui.Label;
import com.badlogic.gdx.scenes.scene2d.ui.Table;
import com.badlogic.gdx.utils.Align;

public class CardGridScreen extends GameMode {
    private GameScreen game;
    private Stage stage;
    private final int levelId;
    /**
     * Session holding the cards, the selection, the matched flags and the moves left. It is
     * created here from the level id and returned by getRules.
     */
    private Memory state;

    /**
     * Rebuilt by every getTable call. onTap finds card actors in it by their "CARDPOS_" + index
     * names.
     */
    private Table boardTable;

    public CardGridScreen(GameScreen game, Stage stage, int levelId) {
        this.game = game;
        this.stage = stage;
        this	.levelId = levelId;
        state = new Memory(levelId);
    }

    // geometry etc
    private float areaWidth = 0;
    private float areaHeight = 0;
    private float marginLeft = 0;
    private float cardWidth = 0;
    private float cardHeight = 0;
    /**
     * Grid dimensions chosen by layoutStage. Both are at least 2 once it has run with a Memory
     * size of at least 2.
     */
    private int columns = 0;
    private int rows = 0;

    /**
     * Maps a card index to its cell in row-major order: with 4 columns, index 6 is row 1, column
     * 2. Returns null for cells past the last card, which getTable leaves empty.
     */
    private Rectangle getCellBounds(int cardIdx) {
        int row = cardIdx / columns;
        int col = cardIdx % columns;
        return cellBounds[row][col];
    }

    @Override
    public boolean onTap(DraggableCard card, float x, float y, int phase) {
        // Phase 1 decides whether the tap is accepted. It is refused once the session is finished;
        // otherwise only a card still lying face down accepts it.
        if( phase == 1) {

            if( state.isFinished() )
                return false;
            else
                return card.tileState.rotated;

        } else if( phase == 3) {

            // Phase 3 handles the completed tap. The previous selection is captured here, before
            // clearSelection, so the new move is given the selection as it stood before this tap.
            int first = state.firstSelected;
            int second = state.secondSelected;

            // A tap after a full pair starts a new turn. A mismatched pair is turned back face
            // down and made tappable again before the selection is cleared; a matched pair stays
            // face up.
            if (state.hasTwoSelected()) {

                if( !state.selectedMatch() ) {
                    DraggableCard prevFirst = (DraggableCard)boardTable.findActor("CARDPOS_"+state.firstSelected);
                    if( prevFirst!=null ) {
                        prevFirst.setFaceDown(true);
                        prevFirst.setTapEnabled(true);
                    }
                    DraggableCard prevSecond = (DraggableCard)boardTable.findActor("CARDPOS_"+state.secondSelected);
                    if( prevSecond!=null ) {
                        prevSecond.setFaceDown(true);
                        prevSecond.setTapEnabled(true);
                    }
                }

                state.clearSelection();
            }

            // The card index comes from the actor name, so "CARDPOS_7" gives 7.
            int selectedFront = Integer.parseInt( card.getName().substring("CARDPOS_".length()));

            Memory.Move newMove = new Memory.Move( selectedFront, first, second );
            // Only a move the session accepts flips the card, plays sounds and may end the game.
            // The borders are redrawn either way.
            if( state.addMove(newMove) ) {

                game.getContext().playSound(1);

                card.setFaceDown(false);

                if( state.hasTwoSelected() ) {

                    if( state.selectedMatch() ) {

                        // MATCH fx placement
                        if( getGame().getSettings().showLabels ) {

                            // Particles burst over both matched cells only when labels are enabled
                            // in the settings. The match sound plays regardless.
                            Rectangle firstCellBounds = getCellBounds(state.firstSelected);
                            Rectangle secondCellBounds = getCellBounds(state.secondSelected);

                            if( firstCellBounds!=null )
                                Effects.spawnParticles( game.getContext(), game.getOverlay(), firstCellBounds, 0.6f );
                            if( secondCellBounds!=null )
                                Effects.spawnParticles( game.getContext(), game.getOverlay(), secondCellBounds, 0.6f );
                        }
                        game.getContext().playSound(5);
                    }

                }

                if( state.isFinished())
                    game.handleGameOver();
            }

            updateBorders();
        }
        return true;
    }

    @Override
    public GameContext getGame() {
        return game.getContext();
    }

    @Override
    public GameSession getRules() {
        return state;
    }

    @Override
    public boolean canChangeDeck(DeckType oldType, DeckType newType) {
        // A deck may be swapped only for one with the same highest rank.
        return DeckType.maxRank(oldType) == DeckType.maxRank(newType);
    }

    // ----- Table layout and graphics -------------------------------------------------------------

    // [row][col] = cellBounds
    private Rectangle[][] cellBounds;

    // border offset relative to a cell
    private float offsetX;
    private float offsetY;

    @Override
    public Table getTable() {

        boardTable = new Table();

        int cols = columns;
        float colsf = cols;
        int rows = this.rows;
        float rowsf = rows;
        // Vertical slack is split 30% above the grid, 10% across the row gaps and 60% below.
        // Horizontal slack is split 45% on each side and 10% across the column gaps. Example:
        // width 1000 with 4 columns of 200 leaves slack 200, margins 90 each and gaps of 20/3. The
        // divisions by rows-1 and cols-1 rely on layoutStage giving at least 2 of each.
        float yTopMargin = (areaHeight - cardHeight * rowsf);
        float yTopShift = yTopMargin * 0.30f;
        float yRowSpace  = (yTopMargin - yTopShift - yTopMargin*0.60f) / (rowsf-1.f);

        float xMargin = ( (areaWidth-cardWidth*colsf)*0.45f );
        float xColumnSpace  = ( (areaWidth-cardWidth*colsf)-2f*xMargin) / (colsf-1.f);

        // marginLeft is added after the gaps are computed, so it shifts the whole grid without
        // changing the spacing.
        xMargin += marginLeft;

        cellBounds = new Rectangle[rows][cols];

        for( int row=0; row<rows; row++ ) {
            // y grows upward, so row 0 sits at the top, yTopShift below the area's upper edge.
            float y = areaHeight - yTopShift - cardHeight*(row+1) - row*yRowSpace;

            for( int col=0; col<cols; col++ ) {
                int selCard = cols*row+col;
                // Cells of the last row beyond the card count stay null in cellBounds. With 10
                // cards in 4 columns, indices 10 and 11 get no rectangle.
                if( selCard<0 || selCard>=state.cards.size() ) continue;

                float x = xMargin + cardWidth*col + col*xColumnSpace;
                cellBounds[row][col] = new Rectangle( x, y, cardWidth, cardHeight );
            }
        }

        // Cards fly in from below the centre of the area only while the session state is 10.
        // Otherwise they are placed at their cells directly.
        boolean playAppearAnimation = (state.state == 10);

        // appear point for anim
        float appearFromX = areaWidth/2f-cardWidth/2f;
        float appearFromY = 0 - cardHeight * 1.5f;

        for( int row=0; row<rows; row++ ) {
            for( int col=0; col<cols; col++ ) {
                int selCard = cols*row+col;
                if( selCard<0 || selCard>=state.cards.size() ) continue;

                Card c = state.cards.get(selCard);
                // A card lies face down unless it is selected or already matched. Tapping is allowed
                // only while it lies face down.
                c.rotated = true; // face down by default
                if( state.firstSelected == selCard || state.secondSelected == selCard )
                    c.rotated = false;
                if( state.matched[selCard] == 1 )
                    c.rotated = false;

                String refName = "CARDPOS_"+selCard;
                DraggableCard dr = new DraggableCard(this, c, cellBounds[row][col].x, cellBounds[row][col].y, cardWidth, cardHeight, refName );

                dr.setTapEnabled(c.rotated);

                if( playAppearAnimation ) {
                    // deal animation

                    float duration = 1.f;

                    float speed = 1.f;
                    float appearSpeed1 = 0.02f * speed;
                    float appearSpeed2 = 0.26f * speed;
                    // Each row starts 0.26 s after the one above it, and each column 0.02 s after
                    // the one to its left. So row 1, column 3 waits 0.32 s before its 1 s sine
                    // move.
                    float delay = appearSpeed1 * col + appearSpeed2 * row;

                    float toX = dr.getX();
                    float toY = dr.getY();

                    // The actor starts at the appear point, and the sequence moves it to the cell
                    // position read just before.
                    dr.setPosition(appearFromX, appearFromY);

                    SequenceAction seq = Actions.sequence(
                        Actions.delay(delay),
                        Actions.moveTo(toX, toY, duration, Interpolation.sine)
                    );
                    dr.addAction(seq);

                    // Columns 0 and 5 get pending effect 1, 0.4 s after their move starts.
                    if( col%5==0 )
                        dr.setPendingEffect( 1, delay + 0.4f );

                }
                boardTable.addActor(dr);

            }

        }

        // Needs the border images from getBottomTable, so a selection that is already in the
        // session is outlined at once.
        updateBorders();

        // Num of lifes (moves left) on top of the table (on the border)

        float lbHeight = LabelScaler.measure(getGame().getSkin(), "label_outline", "Xj\u00c1").height * 1.5f;
        // The label is centred vertically in the band yTopShift tall above the grid. Its height is
        // taken as 1.5 times the measured height of a sample string.
        float yPos = areaHeight - yTopShift*0.5f - lbHeight/2f;

        lifeLabel = new Label( getGame().getString("but_label_lifes")+" : "+state.movesLeft, getGame().getSkin(), "label_outline" );
        lifeLabel.setPosition( areaWidth/2f, yPos, Align.center | Align.bottom );
        // With touch disabled, the label never catches taps meant for cards beneath it.
        lifeLabel.setTouchable(Touchable.disabled);
        boardTable.addActor( lifeLabel );

        return boardTable;
    }

    @Override
    public void layoutStage(Stage stage) {
        this.stage = stage;
        areaWidth = GameScreen.getPlayWidth(stage);
        areaHeight = GameScreen.getPlayHeight(stage);
        marginLeft = GameScreen.getHalfMargin();

        // The card count is twice the session size. Each column count from 2 to half the cards is
        // tried, with rows rounded up. The grid whose cells (1.05 card widths by 1.2 card heights)
        // scale largest wins, and ties keep the fewer columns. Capping columns at half the cards
        // keeps rows at least 2. Example: 12 cards try 2x6, 3x4, 4x3, 5x3 and 6x2.
        int size = this.state.size;
        int cards = size*2;

        int bestCols = 0, bestRows = 0;
        float bestScale = 0;
        float hspace = 1.05f;
        float vspace = 1.2f;

        // at least 2, and half of total
        for( int selCol=2; selCol<=cards/2; selCol++ ) {

            int selRow = cards/selCol;
            int selLeft = cards%selCol;
            if( selLeft!=0 )
                selRow++;

            float scale = DeckUtils.scaleToFit( areaWidth, areaHeight, selCol*hspace, selRow*vspace );
            if( scale>bestScale ) {
                bestScale = scale;
                bestCols = selCol;
                bestRows = selRow;
            }
        }
        this.columns = bestCols;
        this.rows = bestRows;

        // Recomputes the winning scale as the card width. The height follows from the deck's
        // aspect ratio.
        cardWidth = DeckUtils.scaleToFit( areaWidth, areaHeight, bestCols*hspace, bestRows*vspace );
        cardHeight = cardWidth / DeckUtils.ratio;

    }

    /**
     * Two borders per colour, one for each card of a pair. getBottomTable fills them, and they are
     * null until then.
     */
    private Image[] greenBorders = new Image[2];
    private Image[] redBorders = new Image[2];
    /**
     * Created by getTable and rewritten by onTick.
     */
    private Label lifeLabel = null;


    @Override
    public Table getBottomTable() {
        Table bottomTable = new Table();

        // i 0 fills the green array from the "cardborderg" region and i 1 fills the red array from
        // "cardborderr". All start hidden at the origin.
        for( int i=0; i<2; i++ ) {
            Image[] borderArray;
            if( i==0 )
                borderArray = greenBorders;
            else
                borderArray = redBorders;

            for( int tg=0; tg<borderArray.length; tg++ ) {
                borderArray[tg] = new Image( game.getContext().getAssets().uiAtlas.findRegion(i==0?"cardborderg":"cardborderr") );
                borderArray[tg].setSize( cardWidth, cardHeight );
                borderArray[tg].setPosition( 0, 0 );
                borderArray[tg].setScale(1.2f);
                borderArray[tg].setVisible( false );
                bottomTable.addActor( borderArray[tg] );
            }
        }

        // Borders are scaled 1.2 from their bottom-left origin, so moving them back by half the
        // extra size centres them on a cell. A 100 wide card gets a 120 wide border and offsetX
        // 10.
        offsetX = ( ( greenBorders[0].getWidth() * greenBorders[0].getScaleX() ) - cardWidth) / 2f;
        offsetY = ( ( greenBorders[0].getHeight() * greenBorders[0].getScaleY() ) - cardHeight) / 2f;

        return bottomTable;
    }

    @Override
    public void onDrag(DraggableCard tile, float x, float y, int phase) {
    }

    @Override
    public void onTick() {
        // Lives show green above 5, yellow from 2 to 5 and red at 1 or less, through colour markup
        // tags in the label text.
        String timmerTag = "[#00D500]";
        if( state.movesLeft <=1 )
            timmerTag = "[#FF002A]";
        else	if( state.movesLeft <=5 )
            timmerTag = "[#EDD400]";
        lifeLabel.setText( getGame().getString("but_label_lifes")+" : "+timmerTag+state.movesLeft );
        // A high z-index keeps the label above the card actors in the same table.
        lifeLabel.setZIndex(9999);
    }

    @Override
    public boolean hasUndo() {
        return false;
    }

    @Override
    public int getCounterLayout() {
        return GameScreen.LAYOUT_NORMAL;
    }

    /**
     * Hides all four borders. It then shows a pair in green when it matches or in red when it does
     * not, or a single green border when only a first card is selected. A negative firstSelected
     * means nothing is selected.
     */
    public void updateBorders() {
        greenBorders[0].setVisible( false );
        greenBorders[1].setVisible( false );
        redBorders[0].setVisible( false );
        redBorders[1].setVisible( false );

        if( state.hasTwoSelected() ) {

            Image[] borderArray;
            if( state.selectedMatch() )
                borderArray = greenBorders;
            else
                borderArray = redBorders;

            for( int tg=0; tg<2; tg++ ) {
                int sel;
                if( tg==0 )
                    sel = state.firstSelected;
                else
                    sel = state.secondSelected;

                Rectangle cr = getCellBounds(sel);

                borderArray[tg].setPosition( ( cr.x-offsetX ), cr.y-offsetY );
                borderArray[tg].setVisible( true );
            }
        } else {
            // when one (always first) selected
            if( state.firstSelected>=0 ) {
                // green border
                Rectangle cr = getCellBounds(state.firstSelected);

                if( cr!=null ) {
                    greenBorders[0].setPosition( cr.x-offsetX, cr.y-offsetY );
                    greenBorders[0].setVisible( true );
                }
            }
        }
    }
}
