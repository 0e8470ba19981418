/*
 * Stands in for the in-house ad service (the maker's cross-promotion of its other apps), which
 * can't be had here. It offers the entries of the app atlas images/quarzoapps.atlas: each region is
 * one app, shown with its icon; a tap sends the target to the host (event 10).
 */
package app.util;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.files.FileHandle;
import com.badlogic.gdx.graphics.g2d.TextureAtlas;
import com.badlogic.gdx.math.MathUtils;
import com.badlogic.gdx.utils.Array;

public class HouseAds {
    public static class HouseAd {
        public String iconName, title, body, target;
    }

    /** One app of the atlas at random, or null when it has none. */
    public static HouseAd pick(int variant, String locale, boolean ios) {
        FileHandle file = Gdx.files.internal("images/quarzoapps.atlas");
        Array<TextureAtlas.TextureAtlasData.Region> regions = new TextureAtlas.TextureAtlasData(file, file.parent(), false).getRegions();
        if (regions.isEmpty()) {
            return null;
        }
        HouseAd ad = new HouseAd();
        ad.iconName = regions.get(MathUtils.random(regions.size - 1)).name;
        ad.title = ad.iconName;
        ad.body = locale.startsWith("es") ? "Otro juego de cartas gratis." : "Another free card game.";
        ad.target = (ios ? "ios:" : "android:") + ad.iconName + "?from=" + variant;
        return ad;
    }
}
