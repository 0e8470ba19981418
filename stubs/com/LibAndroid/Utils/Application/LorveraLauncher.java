/*
 * Stand-in for the maker's Android library (not available here): the launcher activity. It shows
 * the splash layout, advances its progress bar through a Countdown set on the host controller,
 * makes the host controller and asks the config for the game. The phone's GL surface that would
 * run the game is not part of this stand-in.
 */
package com.LibAndroid.Utils.Application;

import android.app.Activity;
import android.os.Bundle;
import android.widget.ProgressBar;

import app.game.BaseGame;
import app.game.Countdown;
import host.HostController;

public class LorveraLauncher extends Activity {
    protected final LorveraAppConfig config;
    protected HostController controller;
    protected BaseGame game;

    protected LorveraLauncher(LorveraAppConfig config) {
        this.config = config;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(config.layouts.splashLayout);
        final ProgressBar bar = findViewById(config.viewIds.progressBar);
        bar.setMax(config.getOptionValue());
        controller = new HostController();
        controller.setListener(new Countdown(config.getOptionValue()) {
            @Override
            public void onFinished() {
                bar.setProgress(count);
            }
        });
        game = config.createGame(this, controller);
        controller.attach(game);
    }

    public HostController getController() {
        return controller;
    }

    public BaseGame getGame() {
        return game;
    }
}
