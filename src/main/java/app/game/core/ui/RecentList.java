/*
 * Keeps a bounded, persisted history of recent ids. The constructor loads it from the preferences;
 * add moves an id to the newest end, drops the oldest beyond capacity and writes the list back at
 * once.
 */
package app.game.core.ui;

import app.util.StringUtils;
import com.badlogic.gdx.Preferences;
import com.badlogic.gdx.utils.IntArray;

/**
 * Ids served lately, oldest first, at most capacity of them, kept in prefs under key as "1,2,3".
 */
public class RecentList {
    private final Preferences prefs;
    private final String key;
    private final int capacity;
    private final IntArray ids = new IntArray();

    public RecentList(Preferences prefs, String key, int capacity) {
        this.prefs = prefs;
        this.key = key;
        this.capacity = capacity;
        ids.addAll(StringUtils.parseIntsWith(prefs.getString(key, ""), ','));
    }

    public boolean contains(int id) {
        return ids.contains(id);
    }

    public void add(int id) {
        // Removing first keeps ids unique. With capacity 3, "1,2,3" plus 2 becomes "1,3,2", and
        // then adding 4 gives "3,2,4".
        ids.removeValue(id);
        ids.add(id);
        while (ids.size > capacity) {
            ids.removeIndex(0);
        }
        prefs.putString(key, StringUtils.joinIntsWith(ids.toArray(), ',')).flush();
    }
}
