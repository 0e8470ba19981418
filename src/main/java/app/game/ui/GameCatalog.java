/*
 * Static catalogue of game types keyed by integer ids 1 to 37, with 24 absent from every mapping.
 * It maps each id to a string key, a family name and a yes/no/absurd answer, and the key in turn
 * forms the title string id and the "hasplayed_" preference used to track first plays. Two fixed
 * arrays give alternative menu orders of the ids. resolveVariant picks the deck type a game
 * actually uses, widening 40-card Spanish decks or forcing a poker deck where the shown rules
 * require it.
 */
package app.game.ui;

import app.cards.DeckType;

public class GameCatalog {

    public enum Answer {NO, YES, YES_ABSURD}

    /**
     * True until setPlayed stores true under "hasplayed_" plus the game key; a stored false also
     * counts as a first play.
     */
    public static boolean isFirstPlay(GameContext game, int gameType) {
        return !game.getPreferences().getBoolean("hasplayed_" + getGameKey(gameType));
    }

    /**
     * Ids with no case, including 24, fall through to NO.
     */
    public static Answer getAnswerFor(int gameType) {
        switch (gameType) {
            case 1 -> {
                return Answer.YES_ABSURD;
            }
            case 6, 7, 8, 9, 19, 10, 11, 12, 13, 14, 22, 23, 25, 28, 29, 30, 31, 36, 37, 26, 34, 35, 17, 27, 18,
                    15, 16, 33 -> {
                return Answer.YES;
            }
            case 20, 32 -> {
                return Answer.YES_ABSURD;
            }
            case 21, 2, 3, 4, 5 -> {
                return Answer.NO;
            }
        }
        return Answer.NO;
    }

    /**
     * The title is a string resource named "game_" plus the game key, e.g. id 12 reads
     * "game_spider1".
     */
    public static String getGameTitle(GameContext game, int gameType) {
        return game.getString("game_" + getGameKey(gameType));
    }

    /**
     * Stores the negation, so passing false marks the game as played; flush writes it out straight
     * away.
     */
    public static void setPlayed(GameContext game, int gameType, boolean isFirstPlay) {
        game.getPreferences().putBoolean("hasplayed_" + getGameKey(gameType), !isFirstPlay);
        game.getPreferences().flush();
    }

    public static boolean isEnabled(GameContext game, int gameType) {
        return false;
    }

    /**
     * Groups variants that share rules under one name, e.g. ids 12, 13 and 26 all give "spider"
     * while getGameKey tells them apart; unknown ids return an empty string.
     */
    public static String getGameFamily(int gameType) {
        switch (gameType) {
            case 1:
                return "4kings";
            case 2:
            case 3:
                return "memory";

            case 4:
            case 5:
                return "hanoi";

            case 6:
                return "pyramid";
            case 7:
                return "klondike";
            case 8:
                return "add8";
            case 9:
                return "facecardsdance";

            case 10:
            case 11:
                return "golf";
            case 12:
            case 13:
                return "spider";
            case 14:
                return "freecell";
            case 15:
            case 16:
                return "klondikeclassic";
            case 17:
                return "pokersquares";
            case 18:
                return "tenpiles";
            case 19:
                return "giza";
            case 20:
                return "clock";
            case 21:
                return "puzzle";
            case 22:
                return "returnhome";
            case 23:
                return "theegg";
            case 25:
                return "montecarlo";
            case 26:
                return "spider";
            case 27:
                return "blackjackdiamond";
            case 28:
                return "tripeaks";
            case 29:
                return "makepairs";
            case 30:
                return "grandma";
            case 31:
                return "canfield";
            case 32:
                return "onetwothree";
            case 33:
                return "pyram13";
            case 34:
            case 35:
                return "40thieves";
            case 36:
                return "bakersgame";
            case 37:
                return "dimaryp";
            default:
                return "";
        }
    }

    /**
     * One distinct key per listed id; it feeds the preference and title ids, so changing a key
     * changes where those are stored and looked up.
     */
    public static String getGameKey(int gameType) {
        switch (gameType) {
            case 1:
                return "4kings";
            case 2:
                return "memory10";
            case 3:
                return "memory20";
            case 4:
                return "hanoi4";
            case 5:
                return "hanoi7";
            case 6:
                return "pyramid";
            case 7:
                return "klondike";
            case 8:
                return "add8";
            case 9:
                return "facecardsdance";
            case 10:
                return "golf1";
            case 11:
                return "golf2";
            case 12:
                return "spider1";
            case 13:
                return "spider2";
            case 14:
                return "freecell";
            case 15:
                return "klondikeclassic1";
            case 16:
                return "klondikeclassic3";
            case 17:
                return "pokersquares";
            case 18:
                return "tenpiles";
            case 19:
                return "giza";
            case 20:
                return "clock";
            case 21:
                return "puzzle";
            case 22:
                return "returnhome";
            case 23:
                return "theegg";
            case 25:
                return "montecarlo";
            case 26:
                return "spider4";
            case 27:
                return "blackjackdiamond";
            case 28:
                return "tripeaks1";
            case 29:
                return "makepairs";
            case 30:
                return "grandma";
            case 31:
                return "canfield";
            case 32:
                return "onetwothree";
            case 33:
                return "pyram13";
            case 34:
                return "40thievesclassic";
            case 35:
                return "40thieveseasy";
            case 36:
                return "bakersgame";
            case 37:
                return "dimaryp";
            default:
                return "";
        }
    }

    /**
     * Ids 2, 3, 4, 5 and 21 are the only ones excluded; every other id, including unknown ones,
     * counts as scorable.
     */
    public static boolean isScorable(int gameType) {
        return gameType != 2 && gameType != 3 && gameType != 4 &&
                gameType != 5 && gameType != 21;
    }

    /**
     * Lists each of the 36 known ids exactly once.
     */
    public static final int []layoutOrder = {
            // 7 Klondike, 6 Pyramid, 19 Giza ...
            7, 6, 19,
            // 8 Add 8
            8,
            // 1 Four Kings
            1,
            // Other
            28, 31, 10, 11, 9, 14, 36, 37,
            // 25 Montecarlo, 20 Clock 12 Spider 1, 13 Spider 2, 26 Spider 4
            25, 20, 12, 13, 26,
            // 34 thieves classic, 35 thieves easy, 17 pokersquares
            34, 35, 17,
            // 27 Blackjack Diamond
            27,
            // 2, 3 Memory, 21 Puzzle, 4, 5 Hanoi, 15 Klondike Classic 1, 16 Klondike Classic 3
            2, 3, 21, 4, 5, 15, 16,
            // 33 Pyram13
            33,
            // 18 Ten Piles
            18,
            // 22, 23 Return Home, The Egg
            22, 23,
            // 29, 30, 32 Make Pairs, Grandma, One Two Three
            29, 30, 32
    };

    /**
     * Holds 35 entries: every known id except 7.
     */
    public static final int []layoutOrderAlt = {
            // 15 Klondike Classic 1, 16 Klondike Classic 3, 6 Pyramid, 19 Giza, 14 Freecell
            15, 16, 6, 19, 14,
            // 36 Baker's game, 25 Montecarlo, 8 Add 8, 1 Four Kings
            36, 25, 8,
            1,
            // 28 Tripeaks, 31 Canfield, 33 Pyram13, 37 Dimaryp, 20 Clock
            28, 31, 33, 37, 20,
            // 10 Golf 1, 11 Golf 2, 17 Poker Squares, 27 Blackjack Diamond
            10, 11, 17, 27,
            // 12 Spider 1, 13 Spider 2, 26 Spider 4, 34 Thieves Classic, 35 Thieves Easy, 9 Face cards dance
            12, 13, 26, 34, 35, 9,
            // 18 Ten Piles, 22 Return home
            18, 22,
            // 23, 2, 3, 21, 4, 5 The Egg, Memory, Puzzle, Hanoi, 29 Make Pairs, 30 Grandma, 32 OneTwoThree
            23, 2, 3, 21, 4, 5, 29, 30, 32
    };


    /**
     * Returns the deck type a game runs with: the Spanish widening is checked first and returns at
     * once, the variant-1 poker rule next, otherwise the chosen deck unchanged.
     */
    public static DeckType resolveVariant(Settings settings, int gameType) {
        GameContext game = settings.getGame();

        // For these four games a 40-card Spanish deck is swapped for the 48-card deck of the same
        // style, e.g. SPANISH40_SOL becomes SPANISH48_SOL; other decks pass on.
        if (gameType == 21 || gameType == 20 || gameType == 28 || gameType == 37) {
            if (settings.deckType == DeckType.SPANISH40) return DeckType.SPANISH48;
            if (settings.deckType == DeckType.SPANISH40_OLD) return DeckType.SPANISH48_OLD;
            if (settings.deckType == DeckType.SPANISH40_SOL) return DeckType.SPANISH48_SOL;
        }
        // Under variant 1, games 15, 16, 17, 18, 27, 31 and 33 replace any non-poker deck with
        // POKER_B; both branches apply the same rule to their ids.
        if (game.getVariant() == 1) {
            if ((gameType == 15 || gameType == 16)) {
                if (!settings.deckType.isPokerDeck()) return DeckType.POKER_B;
            } else if (gameType == 17 || gameType == 18 || gameType == 27 || gameType == 31 || gameType == 33) {
                if (!settings.deckType.isPokerDeck()) return DeckType.POKER_B;
            }
        }
        return settings.deckType;
    }

}
