/*
 * Sends form-encoded HTTP requests for won deals and deal lists. Each request carries the identity
 * fields stored by init plus per-call game, deck and value parameters. The three public calls
 * funnel into send, which builds the request. Every outcome, a missing server included, goes
 * through post, so callbacks run later on the render thread and status 200 is the only success.
 * Calls made before init simply lack the identity fields.
 */
package app.game.core.base.deals;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.Net;
import com.badlogic.gdx.net.HttpRequestBuilder;

import java.util.HashMap;
import java.util.Map;

/**
 * Client of the winning-deals server, whose base address is the system property "deals.server".
 * Every call answers its callback on the render thread. A server that is not set or not reached
 * gives onError(503, ...).
 */
public class DealRepository {
    public interface DealCallback {
        void onSuccess(String text);
        void onError(int status, String message);
    }

    /**
     * Created lazily on the first getInstance call and shared from then on.
     */
    private static DealRepository instance;
    /**
     * Identity parameters that are copied into every request. The map stays empty until init runs.
     */
    private final Map<String, String> ids = new HashMap<>();

    public static DealRepository getInstance() {
        if (instance == null) {
            instance = new DealRepository();
        }
        return instance;
    }

    public boolean isInitialized() {
        return !ids.isEmpty();
    }

    public void init(String app, String version, String lang, String userId) {
        ids.put("app", app);
        ids.put("v", version);
        ids.put("lang", lang);
        ids.put("uid", userId);
    }

    /** A known deal (its server id) was won again. */
    public void submitWin(String gameKey, String deckCode, int deckSize, int dealIndex, DealCallback cb) {
        send(Net.HttpMethods.POST, "win", gameKey, deckCode, "size", deckSize, "id", "" + dealIndex, cb);
    }

    /** A new deal was won: its state is kept on the server. The answer may carry ";NOSEND=1". */
    public void submitNewDeal(String gameKey, String deckCode, int deckSize, String state, DealCallback cb) {
        send(Net.HttpMethods.POST, "deal", gameKey, deckCode, "size", deckSize, "state", state, cb);
    }

    /** Answers the deals of the game and deck, one ";ID=<n>;GS=<state>" line each; empty for none. */
    public void fetch(String dealKey, String deckCode, int deckId, DealCallback cb) {
        send(Net.HttpMethods.GET, "fetch", dealKey, deckCode, "deck", deckId, null, null, cb);
    }

    private void send(String method, String path, String game, String deck, String numName, int num,
                      String extraName, String extra, final DealCallback cb) {
        String base = System.getProperty("deals.server");
        if (base == null || base.isEmpty()) {
            post(cb, 503, "no deals server");
            return;
        }
        // A copy, so per-request parameters never leak into the shared identity map. submitWin,
        // for example, sends app, v, lang, uid, game, code, size and id.
        Map<String, String> params = new HashMap<>(ids);
        params.put("game", game);
        params.put("code", deck);
        params.put(numName, "" + num);
        // fetch passes a null name, so beyond the common fields it sends only the deck number.
        if (extraName != null) {
            params.put(extraName, extra);
        }
        Net.HttpRequest request = new HttpRequestBuilder().newRequest().method(method).url(base + "/" + path)
                .formEncodedContent(params).timeout(10000).build();
        Gdx.net.sendHttpRequest(request, new Net.HttpResponseListener() {
            @Override
            public void handleHttpResponse(Net.HttpResponse response) {
                // Any status other than 200, such as 404 or 500, reaches onError with the response
                // body as its text.
                int status = response.getStatus().getStatusCode();
                post(cb, status, response.getResultAsString());
            }

            @Override
            public void failed(Throwable t) {
                // String.valueOf turns a null exception message into the text "null" rather than
                // passing null on.
                post(cb, 503, String.valueOf(t.getMessage()));
            }

            @Override
            public void cancelled() {
                post(cb, 503, "cancelled");
            }
        });
    }

    private void post(final DealCallback cb, final int status, final String text) {
        // Network listeners run off the render thread, so the result is handed over with
        // postRunnable. Even the missing-server case arrives this way and never synchronously.
        Gdx.app.postRunnable(new Runnable() {
            @Override
            public void run() {
                if (status == 200) {
                    cb.onSuccess(text);
                } else {
                    cb.onError(status, text);
                }
            }
        });
    }
}
