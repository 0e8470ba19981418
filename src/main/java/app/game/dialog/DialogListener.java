/*
 * Callback for dialogs that report a user choice as a string key.
 */
package app.game.dialog;

/** Receives the event key a dialog reports, e.g. "deckType" or "SHOW_HELP". */
public interface DialogListener {
    void onAction(String event);
}
