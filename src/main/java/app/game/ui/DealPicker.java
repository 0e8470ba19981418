package app.game.ui;

import app.util.StringUtils;
import app.game.core.ui.RecentList;
import com.badlogic.gdx.Preferences;

import java.util.HashMap;
import java.util.Map;

public class DealPicker {
    final GameContext game;
    private Map<String, RecentStore> cache = new HashMap<String, RecentStore>();

    public DealPicker(GameContext game) {
        this.game=game;
    }

    /**
     * Picks the first entry with a positive id and non-null state that is not in the recent list.
     * If every entry is recent, it falls back to the first entry. The chosen id is then recorded.
     * Returns null for a blank key or an empty list.
     */
    public DealParser.DealResult pickDeal(String listKey, DealParser deals) {
        if (!StringUtils.isBlank(listKey) && deals != null &&  deals.entries!=null && deals.entries.size()!=0) {
            if (cache.get(listKey) == null) {
                // One store per list key, kept for the picker's lifetime. Each store is backed by
                // the preference key "recent_"+listKey with capacity 200.
                cache.put(listKey, new RecentStore(game.getPreferences(), listKey));
            }
            RecentStore recentStore = cache.get(listKey);
            if (recentStore == null) {
                return null;
            }
            DealParser.DealResult dealResult=null;
            for (DealParser.DealResult result : deals.entries) {
                if (result!=null) {
                    if (result.id>0 && result.state!=null && !recentStore.store.contains(result.id)) {
                        dealResult=result;
                        break;
                    }
                }
            }
            if (dealResult==null) {
                dealResult=deals.entries.get(0);
            }
            if (dealResult!=null) {
                recentStore.store.add(dealResult.id);
                return dealResult;
            }
        }
        return null;
    }

    private class RecentStore {
        RecentList store;
        RecentStore(Preferences prefs, String listKey) {
            store = new RecentList(prefs, "recent_" + listKey, 200);
        }
    }
}
