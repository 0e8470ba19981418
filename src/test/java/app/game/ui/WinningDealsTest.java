/*
 * Runs the deal repository against a local DealsServer. Deals are submitted and a win is reported;
 * then the won deals of one game and deck are fetched, parsed and picked while recent picks are
 * avoided. The failing paths return status codes. A latch turns each request into a blocking call,
 * and the server address comes from the deals.server system property, which each test sets or
 * clears.
 */
package app.game.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.net.ServerSocket;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.function.Consumer;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.Preferences;

import app.game.core.base.deals.DealRepository;
import app.testing.GdxTestRig;
import host.DealsServer;

/** Winning deals: sent to the deals server, fetched back, parsed and picked; the failing paths. */
public class WinningDealsTest {
    static DealsServer server;
    static String base;
    /**
     * Keeps this class's preferences, and so the picker's recent lists, in a store of their own,
     * apart from the context's usual one.
     */
    static GameContext game = new GameContext("solitairepack") {
        @Override
        public Preferences getPreferences() {
            return Gdx.app.getPreferences("test_winningdeals");
        }
    };

    @BeforeClass
    public static void start() throws Exception {
        GdxTestRig.start();
        game.getPreferences().clear();
        game.getPreferences().flush();
        server = new DealsServer();
        base = server.start();
        DealRepository.getInstance().init("sol", "1", "en", "u1");
    }

    @AfterClass
    public static void stop() {
        server.stop();
    }

    /** Runs a request and waits for its callback; gives "ok:"+text or "err:"+status, and the thread. */
    static String[] call(Consumer<DealRepository.DealCallback> request) throws InterruptedException {
        // Written on the callback's thread and read here after await, which the latch orders.
        final String[] out = new String[2];
        final CountDownLatch done = new CountDownLatch(1);
        request.accept(new DealRepository.DealCallback() {
            @Override
            public void onSuccess(String text) {
                out[0] = "ok:" + text;
                out[1] = Thread.currentThread().getName();
                done.countDown();
            }

            @Override
            public void onError(int status, String message) {
                out[0] = "err:" + status;
                out[1] = Thread.currentThread().getName();
                done.countDown();
            }
        });
        // Fails the test if neither callback arrives within 15 seconds.
        assertTrue("no callback", done.await(15, TimeUnit.SECONDS));
        return out;
    }

    @Test
    public void wonDealsComeBackParsedAndPickedAvoidingRecentOnes() throws Exception {
        System.setProperty("deals.server", base);
        DealRepository repo = DealRepository.getInstance();
        // The state contains a comma, semicolon, ampersand and equals sign, so the round trip
        // shows it comes back unchanged.
        String[] sent = call(cb -> repo.submitNewDeal("klondike", "pokb", 52, "Sol.1|6|20|a,b;c&d=e", cb));
        assertEquals("ok:;ID=1;NOSEND=0", sent[0]);
        // callers touch the stage, so callbacks run on the app's loop thread
        assertEquals("HeadlessApplication", sent[1]);
        // Only the two klondike deals on the pokb deck should come back from the fetch below; the
        // spider and spa entries differ in game or deck.
        call(cb -> repo.submitNewDeal("klondike", "pokb", 52, "Sol.1|6|20|x", cb));
        call(cb -> repo.submitNewDeal("spider", "pokb", 52, "Spider|6", cb));
        call(cb -> repo.submitNewDeal("klondike", "spa", 40, "Sol.1|2|20|y", cb));
        assertEquals("ok:", call(cb -> repo.submitWin("klondike", "pokb", 52, 1, cb))[0]);

        String[] got = call(cb -> repo.fetch("klondike", "pokb", 6, cb));
        DealParser parser = new DealParser();
        // 0 means the text parsed; substring(3) drops the ok: prefix.
        assertEquals(0, parser.parse(got[0].substring(3)));
        assertEquals(2, parser.entries.size());

        DealParser.DealResult first = new DealPicker(game).pickDeal("klondike_6", parser);
        assertEquals(1, first.id);
        // The state comes back exactly as it was submitted.
        assertEquals("Sol.1|6|20|a,b;c&d=e", first.state);
        // the recent list is kept in the preferences, so a new picker skips deal 1 too
        DealPicker picker = new DealPicker(game);
        assertEquals(2, picker.pickDeal("klondike_6", parser).id);
        // all recent: the first entry again
        assertEquals(1, picker.pickDeal("klondike_6", parser).id);
        // another deck keeps its own recent list
        assertEquals(1, picker.pickDeal("klondike_4", parser).id);
    }

    @Test
    public void noDataUnreachableAndUnsetServerFail() throws Exception {
        System.setProperty("deals.server", base);
        DealRepository repo = DealRepository.getInstance();
        String[] none = call(cb -> repo.fetch("golf", "pokb", 6, cb));
        assertEquals("ok:", none[0]);
        DealParser parser = new DealParser();
        // Empty text gives 40 rather than 0, and the picker then returns null.
        assertEquals(40, parser.parse(""));
        assertNull(new DealPicker(game).pickDeal("golf_6", parser));

        int port;
        // Opening and closing a socket on port 0 yields a free port nothing listens on, so the
        // connection is refused.
        try (ServerSocket s = new ServerSocket(0)) {
            port = s.getLocalPort();
        }
        System.setProperty("deals.server", "http://127.0.0.1:" + port);
        String[] unreachable = call(cb -> repo.fetch("klondike", "pokb", 6, cb));
        // A refused connection is reported as 503, also on the loop thread.
        assertEquals("err:503", unreachable[0]);
        assertEquals("HeadlessApplication", unreachable[1]);
        System.clearProperty("deals.server");
        // With no server property set, the call fails the same way.
        assertEquals("err:503", call(cb -> repo.submitWin("klondike", "pokb", 52, 1, cb))[0]);
    }
}
