/*
 * Splits text into lines and turns each line into a DealResult holding the integer after ";ID="
 * and the text after ";GS=". Results go into the public entries list, which parse clears first, so
 * entries only ever holds the last parse.
 */
package app.game.ui;

import app.util.StringUtils;

import java.util.ArrayList;

public class DealParser {
    public ArrayList<DealResult> entries=new ArrayList<>();

    /**
     * Zero-pads to six digits behind "#". For example, 42 gives "#000042", while 1234567 stays
     * "#1234567". Zero or negative ids give "#0".
     */
    public static String formatDealId(int id) {
        if (id<=0) {return "#0";}
        String r=id+"";
        while (r.length()<6) {
            r = "0"+r;
        }
        return "#"+r;
    }

    /**
     * Returns 40 for blank input or when splitting yields no lines, and 0 otherwise. Every line
     * adds one entry, whether or not its markers are present.
     */
    public int parse(String data) {
        clear();
        if (StringUtils.isBlank(data)) {
            return 40;
        }
        String[] lines=StringUtils.split(data, '\n');
        if (lines!=null && lines.length!=0) {
            for (String line : lines) {
                int id = StringUtils.intAfter(line, ";ID=");
                String state = StringUtils.textAfter(line, ";GS=");
                entries.add(new DealResult(id, state));
            }
            return 0;
        } else {
            return 40;
        }
    }

    public void clear() {
        entries.clear();
    }

    /**
     * Inner, not static, so each DealResult needs an enclosing DealParser. Its constructor is
     * package-private.
     */
    public class DealResult {
        public int id;
        public String state;

        DealResult(int id, String state) {
            this.id=id;
            this.state=state;
        }
    }


}
