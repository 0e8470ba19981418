/*
 * Desktop start: stands in for the phone's screen. It builds the real SolitaireAppConfig, hands
 * its createGame the host controller, and runs the game in a libGDX window. It first starts the
 * winning-deals server stand-in (DealsServer) on a free loopback port and sets deals.server to it.
 */
package host;

import com.badlogic.gdx.backends.lwjgl3.Lwjgl3Application;
import com.badlogic.gdx.backends.lwjgl3.Lwjgl3ApplicationConfiguration;

import app.game.BaseGame;
import app.game.Countdown;
import com.lorvera.solitairepack.SolitaireAppConfig;

public class DesktopStart {
    public static void main(String[] args) throws java.io.IOException {
        DealsServer deals = new DealsServer();
        System.setProperty("deals.server", deals.start());
        SolitaireAppConfig config = new SolitaireAppConfig();
        HostController controller = new HostController();
        final int steps = config.getOptionValue();
        controller.setListener(new Countdown(steps) {
            @Override
            public void onFinished() {
                System.out.println("host: loading " + count + "/" + steps + (done ? " done" : ""));
            }
        });
        BaseGame game = config.createGame(null, controller);
        controller.attach(game);

        Lwjgl3ApplicationConfiguration window = new Lwjgl3ApplicationConfiguration();
        window.setTitle("Solitaire Pack");
        window.setWindowedMode(480, 800);
        new Lwjgl3Application(game, window);
        deals.stop();
    }
}
