/*
 * Drives real game screens on a shared app to check what ending, replacing and reloading a game
 * writes into stored statistics, and how the counter labels grow. Tests reach the private session
 * through reflection, force its state, score and move count, and then call handleGameOver as a
 * real ending would.
 */
package app.game.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Field;

import org.junit.BeforeClass;
import org.junit.Test;

import com.badlogic.gdx.scenes.scene2d.ui.Label;

import app.testing.GdxTestRig;
import host.HostController;

/** The end of a game through GameScreen (stats, host events) and the counters' labels. */
public class GameFlowTest {
    static HostController host = new HostController();
    /**
     * One host and one app are shared by every test here, and the host keeps the events the app
     * sends.
     */
    static GameApp app = new GameApp("flowtest", host);

    @BeforeClass
    public static void start() {
        GdxTestRig.start();
        host.attach(app);
        app.create();
        // Stats from earlier runs are cleared so the counts below start from zero.
        app.gameData.getPreferences().clear();
    }

    static GameScreen open(int mode) {
        app.gameData.mode = mode;
        app.showScreen(GameApp.SCREEN_GAME);
        return (GameScreen) app.getScreen();
    }

    static GameSession rules(GameScreen screen) throws Exception {
        Field f = GameScreen.class.getDeclaredField("gameMode");
        f.setAccessible(true);
        // Reads the private gameMode field to reach the session under test.
        return ((GameMode) f.get(screen)).getRules();
    }

    static void end(GameScreen screen, int state, int score, int moves) throws Exception {
        GameSession r = rules(screen);
        r.state = state;
        r.score = score;
        r.actionCount = moves;
        screen.handleGameOver();
    }

    @Test
    public void wonLostAndAbandonedGamesAreRecorded() throws Exception {
        GameScreen screen = open(16);
        end(screen, 41, 120, 30);
        // Ending a state-41 game sends three 7| events.
        assertEquals(3, host.events.stream().filter("7|"::equals).count());
        screen.newGame();
        end(screen, 40, 500, 12);
        screen.newGame();
        rules(screen).actionCount = 5;
        // Replacing a game that had 5 moves still adds them to the totals, though that game never
        // ended.
        screen.newGame();

        GameStats normal = new GameStats(app.gameData, 16, false);
        normal.load(false);
        // One open plus three newGame calls make four starts; fewest moves is 30, not 12, so only
        // the state-41 game counts toward it.
        assertEquals(4, normal.gamesStarted);
        assertEquals(1, normal.gamesWon);
        assertEquals(30 + 12 + 5, normal.totalMoves);
        assertEquals(500, normal.bestPoints);
        assertEquals(30, normal.fewestMoves);

        // A win's bonus is kept in the stored points, and no undo takes it back.
        rules(screen).score = 60;
        String deal = rules(screen).toString();
        DealParser parser = new DealParser();
        parser.parse(";ID=7;GS=" + deal);
        // Loading the saved deal makes it a winning deal with its score back at 0; ending it then
        // counts once in the winning-deal stats, apart from the normal ones.
        screen.loadDeal(parser.entries.get(0));
        assertTrue(screen.isWinningDeal());
        assertEquals(0, rules(screen).score);
        end(screen, 41, 90, 40);
        GameStats winning = new GameStats(app.gameData, 16, true);
        winning.load(false);
        assertEquals(1, winning.gamesStarted);
        assertEquals(1, winning.gamesWon);
        assertEquals(40, winning.fewestMoves);
    }

    /** Right-hand column (game 20) keeps its right edge, the two-row layout (game 34) its left edge. */
    @Test
    public void countersStayInPlaceWhenTheirTextGrows() throws Exception {
        for (int mode : new int[] {20, 34}) {
            GameScreen screen = open(mode);
            Label points = screen.getStage().getRoot().findActor("LAYER_UI_POINTS2");
            float left = points.getX(), right = points.getRight();
            rules(screen).score = 1234567;
            // One frame of render refreshes the label from the new score.
            screen.render(0f);
            assertEquals("1234567", points.getText().toString());
            if (mode == 20) assertEquals(right, points.getRight(), 0.01f);
            else assertEquals(left, points.getX(), 0.01f);
            assertTrue(points.getRight() - points.getX() > right - left);
        }
    }
}
