/*
 * Builds a dialog with a title, an optional two-tab selector, a scrollable table of nine StatRows
 * and a close button. The row values come from a GameStats for the screen's game id, with the
 * selected tab passed as the boolean selected==1. build must run first, because it creates
 * statRows and the named tab tables that selectTab later looks up with findActor and restyles. A
 * tab click reloads GameStats and overwrites only the row values, keeping the labels. build and
 * selectTab fill the rows with the same 1..9 switch, so a change to one must be made in the other.
 */
package app.game.ui;

import app.util.StringUtils;
import app.game.dialog.BaseDialog;
import app.game.dialog.SolidDrawableFactory;
import app.game.core.ui.StatRow;
import com.badlogic.gdx.graphics.Color;
import com.badlogic.gdx.graphics.Pixmap;
import com.badlogic.gdx.graphics.Texture;
import com.badlogic.gdx.graphics.g2d.TextureRegion;
import com.badlogic.gdx.scenes.scene2d.InputEvent;
import com.badlogic.gdx.scenes.scene2d.Stage;
import com.badlogic.gdx.scenes.scene2d.Touchable;
import com.badlogic.gdx.scenes.scene2d.ui.Cell;
import com.badlogic.gdx.scenes.scene2d.ui.Image;
import com.badlogic.gdx.scenes.scene2d.ui.Label;
import com.badlogic.gdx.scenes.scene2d.ui.ScrollPane;
import com.badlogic.gdx.scenes.scene2d.ui.Skin;
import com.badlogic.gdx.scenes.scene2d.ui.Table;
import com.badlogic.gdx.scenes.scene2d.ui.TextButton;
import com.badlogic.gdx.scenes.scene2d.utils.ClickListener;
import com.badlogic.gdx.scenes.scene2d.utils.SpriteDrawable;
import com.badlogic.gdx.utils.Align;
import com.badlogic.gdx.utils.Scaling;

/**
 * Dialog with nine stat rows for the current game. When the two-tab selector is shown, switching
 * tabs refills the existing rows in place instead of rebuilding the dialog.
 */
public class StatsDialog extends BaseDialog {

    /**
     * Row j of the switch is stored at index j-1. selectTab relies on this same order.
     */
    StatRow[] statRows;
    private final int rowCount=9;
    boolean landscape;

    /**
     * Either 0 or 1. WinSelector also reads it to style the initially selected tab.
     */
    int selected=0;

    GameContext game;
    GameScreen screen;
    private SolidDrawableFactory drawables;

    public StatsDialog(GameContext game, GameScreen screen) {
        // The dialog title is the string under "game_" plus the screen's game key.
        super(game.getString("game_" + screen.getGameKey()), game.getSkin(), "dialog");
        this.game = game;
        this.screen = screen;
        drawables = new SolidDrawableFactory();
    }

    /**
     * Reached only from a selector click, so the four tables named in layoutButtons exist when
     * they are looked up.
     */
    private void selectTab(int i) {
        selected=i;
        game.playSound(8);
        // The chosen tab gets selColor behind it and marColor on its underline. The other tab gets
        // normalColor on both.
        SpriteDrawable normalColor=drawables.create(0xaaaaaacc);
        SpriteDrawable selColor=drawables.create(0xffffffcc);
        SpriteDrawable marColor=drawables.create(0x204a87ff);

        Table tabBut;
        tabBut=findActor("StatsBut0");
        tabBut.setBackground(i==0 ? selColor : normalColor);
        tabBut=findActor("StatsBut1");
        tabBut.setBackground(i==1 ? selColor : normalColor);
        tabBut=findActor("StatsButSel0");
        tabBut.setBackground(i==0 ? marColor : normalColor);
        tabBut=findActor("StatsButSel1");
        tabBut.setBackground(i==1 ? marColor : normalColor);


        int gameId = screen.getGameId();
        // A new GameStats is built and loaded on every switch, so the values shown are read fresh
        // each time.
        GameStats gameStats = new GameStats(screen.getContext(), gameId, selected==1);
        gameStats.load(true);

        for (int j = 1; j <= rowCount; j++) {
            String statValue="";
            switch (j) {
                case 1:
                    statValue = StringUtils.intToText(gameStats.gamesWon);
                    break;
                case 2:
                    statValue = StringUtils.formatPercent(gameStats.gamesStarted, gameStats.gamesWon, 2, true);
                    break;
                case 3:
                    statValue = StringUtils.intToText(gameStats.gamesStarted);
                    break;
                case 4:
                    statValue = StringUtils.intToText(gameStats.totalPoints);
                    break;
                case 5:
                    statValue = StringUtils.intToText(gameStats.totalMoves);
                    break;
                case 6:
                    statValue = StringUtils.formatDuration(gameStats.totalTime);
                    break;
                case 7:
                    statValue = StringUtils.intToText(gameStats.bestPoints);
                    break;
                case 8:
                    statValue = StringUtils.intToText(gameStats.fewestMoves);
                    break;
                case 9:
                    statValue = StringUtils.formatDuration(gameStats.shortestTime);
                    break;
            }
            statRows[j-1].setValue(statValue);
        }
    }


    @Override
    public void build(Stage stage) {
        pad(game.margin);
        // The top padding is three margins against one on the other sides.
        padTop(game.margin*3);

        int gameId = screen.getGameId();
        // The initial tab is 1 when the screen plays a winning deal and 0 otherwise.
        selected = screen.isWinningDeal() ? 1 : 0;
        // The selector appears only when tab 1 is preselected or GameStats reports this game as
        // already played.
        boolean enabledWin= selected == 1 || GameStats.hasPlayed(screen.getContext(), gameId);

        // Read by WinSelector.layoutButtons to size the icons, so it must be set before the
        // selector is created.
        landscape = stage.getWidth()>stage.getHeight();

        Skin skin=getSkin();

        Table mainTable=new Table(skin);
        // mainTable fills the first row of the dialog, and buttonsTable takes the second.
        add(mainTable).expand().fill();
        row();

        Table buttonsTable=new Table(skin);
        add(buttonsTable);

        Table statsTable=new Table(skin);

        Label titleLbl=new Label(game.getString("stats_label_title"), skin, "label_outline");
        mainTable.add(titleLbl).expand().align(Align.center);
        mainTable.row();

        // Width is 80% of the stage width, capped at 32 card widths and rounded. For example, a
        // stage of 1000 with cardWidth 20 gives min(800, 640) = 640.
        float width=Math.round(Math.min(stage.getWidth()*0.8f, game.cardWidth* 32));
        float height=Math.round(game.cardHeight*2);

        float pad=game.getResources().getSkinLoader().margin/4;

        if (enabledWin) {
            WinSelector winSelector = new WinSelector(skin);
            // Uses the same width as the stat rows, so the two tabs line up with the rows below.
            winSelector.layoutButtons(width);
            mainTable.add(winSelector).padBottom(pad).padTop(pad);
            mainTable.row();
            winSelector.pack();
        }

        // A 1x1 white texture that every separator image stretches. The pixmap can be disposed
        // once the Texture has been created from it.
        Pixmap pixmap = new Pixmap(1, 1, Pixmap.Format.RGBA8888);
        pixmap.setColor(Color.WHITE);
        pixmap.fill();
        Texture separator = new Texture(pixmap);
        pixmap.dispose();

        // The array is rebuilt on every build, and selectTab writes through the latest one.
        statRows=new StatRow[rowCount];

        GameStats gameStats = new GameStats(screen.getContext(), gameId, selected == 1);
        gameStats.load(true);

        for (int j = 1; j <= rowCount; j++) {
            String statLabel="";
            String statValue="";
            switch (j) {
                case 1:
                    statValue = StringUtils.intToText(gameStats.gamesWon);
                    statLabel = "stats_label_win";
                    break;
                case 2:
                    statValue = StringUtils.formatPercent(gameStats.gamesStarted, gameStats.gamesWon, 2, true);
                    statLabel = "stats_label_winp";
                    break;
                case 3:
                    statValue = StringUtils.intToText(gameStats.gamesStarted);
                    statLabel = "stats_label_played";
                    break;
                case 4:
                    statValue = StringUtils.intToText(gameStats.totalPoints);
                    statLabel = "stats_label_acum_poi";
                    break;
                case 5:
                    statValue = StringUtils.intToText(gameStats.totalMoves);
                    statLabel = "stats_label_acum_mov";
                    break;
                case 6:
                    statValue = StringUtils.formatDuration(gameStats.totalTime);
                    statLabel = "stats_label_acum_tim";
                    break;
                case 7:
                    statValue = StringUtils.intToText(gameStats.bestPoints);
                    statLabel = "stats_label_best_poi";
                    break;
                case 8:
                    statValue = StringUtils.intToText(gameStats.fewestMoves);
                    statLabel = "stats_label_best_mov";
                    break;
                case 9:
                    statValue = StringUtils.formatDuration(gameStats.shortestTime);
                    statLabel = "stats_label_best_tim";
                    break;
            }
            // Label keys are resolved through the screen's context, not through the game passed to
            // the constructor.
            String labelText = screen.getContext().getString(statLabel);

            StatRow rowTable = new StatRow(skin);
            rowTable.setup(width, height, labelText, statValue, null);

            statRows[j-1]=rowTable;

            // Each row is preceded by its own separator row, so the table starts with a separator,
            // not a stat.
            statsTable.row();

            // Separator thickness is height/100, never below 1. For example, height 80 gives 0.8,
            // so 1 is used. Every separator draws the one texture made from the pixmap.
            statsTable.add(new Image(separator)).size(width, Math.max(1, height/100)).pad(game.margin/4);
            statsTable.row();
            statsTable.add(rowTable).width(width).padLeft(game.margin/4).padRight(game.margin/4).padTop(game.margin/4);
        }


        // The nine rows scroll when they are taller than the space the dialog gets.
        ScrollPane scroller=new ScrollPane(statsTable, skin, "scrollpane_transparent");
        mainTable.add(scroller);

        TextButton closeButton = new TextButton(game.getString("but_label_close"), skin, "button_normal");
        closeButton.addListener(new ClickListener() {
            @Override
            public void clicked (InputEvent event, float x, float y) {
                hide();
            }
        });
        // The close button is sized at 1.5 times its own width and 1.3 times its own height.
        buttonsTable.add(closeButton).size(closeButton.getWidth()*1.5f, closeButton.getHeight()*1.3f).padTop(game.margin);


    }

    /**
     * Inner class that reads the dialog's drawables, selected, landscape and game. It builds the
     * two tab tables whose names selectTab depends on.
     */
    public class WinSelector extends Table {
        Skin skin;
        public WinSelector(Skin skin) {
            super(skin);
            this.skin=skin;
        }
        public void layoutButtons(float tableWidth) {
            // index always equals i. The tab names, underline names, icon names and click targets
            // use index, while the label keys and styling use i.
            int index=0;
            SpriteDrawable normalColor = drawables.create(0xaaaaaacc);
            SpriteDrawable selColor = drawables.create(0xffffffcc);
            SpriteDrawable marColor = drawables.create(0x204a87ff);
            float butSize;
            float margin = game.getResources().getSkinLoader().margin;
            float pad = margin / 2;

            float sepWidth = margin / 4;
            // Two tabs plus the gap fill the width. For example, tableWidth 640 with margin 40
            // gives sepWidth 10 and halfWidth 310, and 310 + 20 (pad) + 310 = 640.
            float halfWidth = tableWidth / 2 - sepWidth;

            // In landscape the icon is margin*1.2, so 48 for margin 40. In portrait it is a
            // quarter of halfWidth, so 77.5 for halfWidth 310.
            if (landscape) {
                butSize = margin * 1.2f;
            } else {
                butSize = 0.25f * halfWidth;
            }

            for (int i = 0; i < 2; i++) {
                Table tabButTable = new Table();
                tabButTable.setName("StatsBut" + i);
                tabButTable.setBackground(i==selected ? selColor : normalColor);
                Cell cell = add(tabButTable).width(halfWidth);
                if (i==1) {
                    cell.padLeft(pad);
                }

                // Loads atlas regions "winningdeals0" and "winningdeals1".
                TextureRegion winIcon = game.getAssets().uiAtlas.findRegion("winningdeals" + (index));
                Image winIconImage = new Image(winIcon);
                winIconImage.setScaling(Scaling.fit);
                tabButTable.add(winIconImage).size(butSize, butSize);
                tabButTable.row();

                Label winLabel = new Label(game.getString("winningDeal_label" + i), skin, "label_tiny");
                winLabel.setAlignment(Align.center);
                winLabel.setColor(Color.BLACK);
                // The label gets the tab width minus the icon size.
                tabButTable.add(winLabel).width(halfWidth - butSize);
                tabButTable.row();


                Table underline = new Table();
                underline.setName("StatsButSel" + index);
                underline.setBackground(i==selected ? marColor : normalColor);
                // The underline is one margin narrower than the tab and sepWidth tall. Its name
                // lets selectTab recolour it.
                tabButTable.add(underline).width(halfWidth-margin).height(sepWidth).pad(sepWidth);

                tabButTable.setTouchable(Touchable.enabled);
                // A final copy is needed because index keeps changing after the listener is
                // created.
                final int tabIndex = index;
                tabButTable.addListener(new ClickListener() {
                    @Override
                    public void clicked (InputEvent event, float x, float y) {
                        selectTab(tabIndex);
                    }
                });
                index++;
            }

        }

    }

}
