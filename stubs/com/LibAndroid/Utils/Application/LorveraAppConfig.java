/*
 * Stand-in for the maker's Android library (not available here): the app configuration that the
 * launcher reads. Written from its callers (SolitaireAppConfig); only the members they use.
 */
package com.LibAndroid.Utils.Application;

import android.app.Activity;

import app.game.BaseGame;
import app.game.GameController;

public abstract class LorveraAppConfig {

    public enum CustomizationMode { DEFAULT, CUSTOMIZABLE }

    public static class Strings {
        public int appName, shareAppText, shareButton, changelogFullTitle, changelogTitle, changelogOkButton,
                changelogShowFull, offerRateTitle, offerRateQuestion, offerRateYes, offerRateNo, offerRateMaybe,
                rewardedVideoUnavailable;
    }

    public static class Icons {
        public int launcherIcon, notificationIcon;
    }

    public static class Layouts {
        public int splashLayout, cookiesAndAdsDialogLayout;
    }

    public static class ViewIds {
        public int progressBar, text, button1, button2, button3;
    }

    protected final String appCode;
    // Opaque values kept as the subclass sets them; nothing here reads their contents.
    protected String encodedText;
    protected String encodedData;
    protected byte[] salt;
    protected int intervalMillis;
    protected int optionValue;
    protected boolean featureEnabled;
    protected boolean customized;
    protected CustomizationMode customizationMode = CustomizationMode.DEFAULT;
    public final Strings strings = new Strings();
    public final Icons icons = new Icons();
    public final Layouts layouts = new Layouts();
    public final ViewIds viewIds = new ViewIds();

    protected LorveraAppConfig(String appCode) {
        this.appCode = appCode;
    }

    /** The number of loading steps the splash's progress bar counts to. */
    public int getOptionValue() {
        return optionValue;
    }

    public abstract BaseGame createGame(Activity activity, GameController gameController);
}
