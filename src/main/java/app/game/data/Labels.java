/*
 * Returns hard-coded Spanish or English text for label ids. Spanish is used only when the language
 * code is exactly "es", and any id other than LOADING gives the continue text.
 */
package app.game.data;

import app.game.ui.GameContext;

/** Short labels in the game's language. */
public final class Labels {
    public static final int LOADING = 0;
    public static final int CONTINUE = 1;

    public static String getLabel(GameContext game, int id) {
        boolean es = game.getLanguageCode().equals("es");
        if (id == LOADING) {
            return es ? "Cargando..." : "Loading...";
        }
        return es ? "Continuar" : "Continue";
    }
}
