/*
 * Stand-in for the phone's host (the maker's Android library and the store's billing): the
 * GameController that the launcher and the desktop start hand to the game. It answers each event
 * as the host would, and reports what it can't carry out here as one line on standard output.
 * Billing answers unpaid: nothing marks premium but a test's own call to markFinished().
 */
package host;

import java.util.ArrayList;
import java.util.List;

import app.game.BaseGame;
import app.game.GameController;

public class HostController extends GameController {
    /** Every event the game sent, as "id|payload", in order. */
    public final List<String> events = new ArrayList<>();
    private BaseGame game;

    /** The game that host → game answers go to. */
    public void attach(BaseGame game) {
        this.game = game;
    }

    @Override
    public int evaluate(int id, String payload) {
        events.add(id + "|" + (payload == null ? "" : payload));
        switch (id) {
            case 1: report("privacy policy and consent"); break;
            case 2: report("rate the app"); break;
            case 3: report(payload == null ? "share the app" : "share " + payload); break;
            case 6: report("analytics " + payload); break;
            case 7: report("game won"); break;
            case 8: report("game started"); break;
            case 9: report("quit allowed"); break;
            case 10: report("open link " + payload); break;
            case 11: report("orientation " + payload); break;
            case 16: report("display settings changed"); break;
            default: report("event " + id + (payload == null ? "" : " " + payload)); break;
        }
        return 0;
    }

    /** No store is reachable here, so no price is known. */
    @Override
    public boolean isReady() {
        return false;
    }

    @Override
    public boolean isOver() {
        return false;
    }

    @Override
    public String formatLabel(String productId) {
        return null;
    }

    /** Starts a purchase: the billing stand-in refuses it and tells the game. */
    @Override
    public void showMessage(String productId) {
        report("purchase " + productId + " refused: billing is unpaid here");
        if (game != null) game.evaluate(8, "Purchase not completed.");
    }

    /** Queries owned products: nothing is owned here. */
    @Override
    public void loadNames(ArrayList<String> names) {
        report("owned products queried " + names + ": none");
    }

    private static void report(String line) {
        System.out.println("host: " + line);
    }
}
