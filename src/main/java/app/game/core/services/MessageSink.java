/*
 * A single method for showing the user a short text message.
 */
package app.game.core.services;

/**
 * Something that can show a short message to the user.
 */
public interface MessageSink {
    void showMessage(String text);
}
