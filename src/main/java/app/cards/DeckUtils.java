/*
 * Converts card arrays and card stacks to and from comma- and '@'-separated text, and scales card
 * size to a drawing area. Parse methods fill the caller's container and return 0 or a negative
 * code.
 */
package app.cards;

import app.util.StringUtils;
import java.util.ArrayList;

public class DeckUtils {
  /**
   * Card width over height, 2:3; scaleToFit uses it to turn a row height into a width.
   */
  public static float ratio = 2f / 3f;

  /**
   * Returns the card width that fits columns cards across areaWidth and rows card heights down
   * areaHeight, or 0 when any dimension is zero or negative. The smaller quotient wins: an area
   * 600x900 with 10 columns and 10 rows gives min(60, 90 * 2/3) = 60.
   */
  public static float scaleToFit(float areaWidth, float areaHeight, float columns, float rows) {
    if(areaWidth <= 0 || areaHeight <= 0 || columns <= 0 || rows <= 0)
      return 0;
    return Math.min(areaWidth / columns, areaHeight / rows * ratio);
  }

  /**
   * Fills each slot of out from the comma list, with blank entries giving null. Returns -1 for a
   * null out, otherwise 0, leaving out untouched when the split yields null.
   */
  public static int parseCards(String input, Card[] out) {
    if(out == null)
      return -1;

    String[] s = StringUtils.splitPadded(input, ',', out.length);
    if(s == null)
      return 0;

    for(int i = 0; i < out.length; i++) {
      String t = s[i];
      Card card = null;
      if(!StringUtils.isBlank(t))
        card = new Card(t);
      out[i] = card;
    }

    return 0;
  }

  /**
   * Null cards become empty fields, so a, null, b yields "a,,b".
   */
  public static String formatCards(Card[] cards) {
    if(cards == null)
      return null;

    StringBuilder sb = new StringBuilder();
    for(int i = 0; i < cards.length; i++) {
      if(i > 0)
        sb.append(',');

      Card card = cards[i];
      sb.append(card == null ? "" : card.toString());
    }

    return sb.toString();
  }

  /**
   * Skips blank segments. Returns -2 on the first stack that fails to parse, keeping stacks
   * already appended to out.
   */
  public static int parseStacks(String compressed, ArrayList<CardList> out) {
    if(out == null)
      return -1;

    String[] strs = StringUtils.split(compressed, '@');
    if(strs == null)
      return 0;

    for(int i = 0; i < strs.length; i++) {
      String s = strs[i];
      if(StringUtils.isBlank(s))
        continue;

      CardList stack = new CardList();
      if(stack.parseList(s) != 0)
        return -2;
      out.add(stack);
    }

    return 0;
  }

  public static String formatStacks(ArrayList<CardList> stacks) {
    if(stacks == null)
      return null;

    StringBuilder sb = new StringBuilder();
    for(int i = 0; i < stacks.size(); i++) {
      if(i > 0)
        sb.append('@');
      CardList list = stacks.get(i);
      sb.append(list.toString());
    }

    return sb.toString();
  }
}
