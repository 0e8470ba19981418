/*
 * Static helpers for the program's text formats: splitting on a fixed set of separators, lenient
 * integer parsing, key lookup in ';'-separated text, checksummed strings, version comparison, and
 * number, percent and duration formatting. The parsing helpers avoid exceptions and fall back to
 * 0, an empty result or null, so callers must check for those values. The formatInt family formats
 * with Locale.US, while formatPercent and intToText follow the default locale.
 */
package app.util;

import java.text.NumberFormat;
import java.util.Locale;

public class StringUtils {

    public static boolean isBlank(String text) {
        return text == null || text.length() == 0;
    }

    public static String formatPercent(int total, int part, int decimals, boolean withSign) {
        String result = "";
        // A zero total or part gives "0", and equal values give "100" with no decimals. Otherwise
        // the result is part*100/total; for example, total 3, part 1 and decimals 1 give "33.3".
        if (total != 0 && part != 0) {
            if (total == part) {
                result = "100";
            } else {
                float percent = 0.0F;
                if (total != 0 && part != 0) {
                    percent = part * 100.0F / total;
                }

                // Decimals outside 0 to 4 leave the result empty, so only "%" or "" is returned.
                if (decimals == 0) {
                    result = "" + Math.round(percent);
                } else if (decimals == 1) {
                    // String.format without a locale uses the default one, so the decimal mark may
                    // be a comma.
                    result = String.format("%.01f", percent);
                } else if (decimals == 2) {
                    result = String.format("%.02f", percent);
                } else if (decimals == 3) {
                    result = String.format("%.03f", percent);
                } else if (decimals == 4) {
                    result = String.format("%.04f", percent);
                }
            }
        } else {
            result = "0";
        }

        if (withSign) {
            result = result + "%";
        }

        return result;
    }

    /**
     * Returns null for blank text or a separator not listed, and regex metacharacters are escaped.
     * Java's split drops trailing empty items, so "a,,b," gives [a, "", b].
     */
    public static String[] split(String text, char separator) {
        if (isBlank(text)) {
            return null;
        } else if (separator == ',') {
            return text.split(",");
        } else if (separator == '|') {
            return text.split("\\|");
        } else if (separator == '#') {
            return text.split("#");
        } else if (separator == '.') {
            return text.split("\\.");
        } else if (separator == '@') {
            return text.split("@");
        } else if (separator == ';') {
            return text.split(";");
        } else if (separator == ' ') {
            // A space splits on any run of whitespace and a newline on any run of CR and LF
            // characters, so blank lines in between produce no items.
            return text.split("\\s+");
        } else {
            return separator == '\n' ? text.split("[\\r\\n]+") : null;
        }
    }

    /**
     * Pads with "" up to minCount and never truncates. Returns null where split does (blank text
     * or an unsupported separator).
     */
    public static String[] splitPadded(String text, char separator, int minCount) {
        // Example: "a|b" with '|' and minCount 4 gives [a, b, "", ""].
        String[] parts = split(text, separator);
        if (parts == null) return null;
        if (parts.length >= minCount) {
            return parts;
        } else {
            String[] padded = new String[minCount];

            for(int i = 0; i < minCount; ++i) {
                padded[i] = i < parts.length ? parts[i] : "";
            }

            return padded;
        }
    }

    public static int parseIntSafe(String text) {
        // Null or empty text gives 0. Strings of one to three ASCII digits are converted by
        // character arithmetic, 48 being the code of '0', so "07" gives 7. Anything else, such as
        // "-5" or "1234", goes to Integer.parseInt, and a failure gives 0.
        if (text != null && text.length() != 0) {
            char last;
            if (text.length() == 1) {
                last = text.charAt(0);
                if (last >= '0' && last <= '9') {
                    return last - 48;
                }
            } else {
                if (text.length() == 2) {
                    char first = text.charAt(0);
                    last = text.charAt(1);
                    if (first >= '0' && first <= '9' && last >= '0' && last <= '9') {
                        return (first - 48) * 10 + (last - 48);
                    }
                }

                if (text.length() == 3) {
                    char first = text.charAt(0);
                    char second = text.charAt(1);
                    last = text.charAt(2);
                    if (first >= '0' && first <= '9' && second >= '0' && second <= '9' && last >= '0' && last <= '9') {
                        return (first - 48) * 100 + (second - 48) * 10 + (last - 48);
                    }
                }
            }

            try {
                return Integer.parseInt(text);
            } catch (Exception e) {
                return 0;
            }
        } else {
            return 0;
        }
    }

    public static int[] parseInts(String text) {
        return parseIntsWith(text, ',');
    }

    public static String intToText(int value) {
        // Digits 0 to 9 return literals. Other values use the default locale's integer format,
        // which may insert grouping, for example 1234 as "1,234" in a US locale.
        switch (value) {
            case 0:
                return "0";
            case 1:
                return "1";
            case 2:
                return "2";
            case 3:
                return "3";
            case 4:
                return "4";
            case 5:
                return "5";
            case 6:
                return "6";
            case 7:
                return "7";
            case 8:
                return "8";
            case 9:
                return "9";
            default:
                NumberFormat format = NumberFormat.getIntegerInstance();
                format.setMaximumFractionDigits(0);
                return format.format(value);
        }
    }

    public static String stripChecksum(String text) {
        try {
            if (isBlank(text)) {
                return null;
            } else {
                // Splits at the first dot, so the payload may itself contain dots. A missing dot,
                // an unparsable prefix or a mismatched checksum returns null.
                int dot = text.indexOf('.');
                if (dot < 0) {
                    return null;
                } else {
                    String payload = text.substring(dot + 1);
                    int stored = Integer.parseInt(text.substring(0, dot));
                    int computed = checksum(payload);
                    return stored != computed ? null : payload;
                }
            }
        } catch (Exception e) {
            return null;
        }
    }

    // Produces "<checksum>.<text>", the form read back by stripChecksum.
    public static String withChecksum(String text) {
        if (text == null) {
            return null;
        } else {
            int sum = checksum(text);
            return sum + "." + text;
        }
    }

    // Sums the printable ASCII characters and a per-character remainder term.
    public static int checksum(String text) {
        if (isBlank(text)) {
            return 0;
        } else {
            int length = text.length();
            // Example: "A" (code 65) gives 13 + 65 = 78. Since 65 % 3 is 2, another 3 is added,
            // giving 81. The final modulo keeps the result below 99999.
            long sum = 13L;

            long extra;
            for(int i = 0; i < length; ++i) {
                long ch = text.charAt(i);
                // Characters outside codes 32 to 126 add nothing in either pass.
                if (ch >= 32L && ch < 127L) {
                    sum += ch;
                }
            }

            for(int i = 0; i < length; ++i) {
                long ch = text.charAt(i);
                if (ch >= 32L && ch < 127L) {
                    extra = 3L;
                    // A remainder of 0 adds ch % 77, a remainder of 1 adds ch % 29, and a
                    // remainder of 2 adds 3.
                    if (ch % 3L == 0L) {
                        extra = ch % 77L;
                    } else if (ch % 3L == 1L) {
                        extra = ch % 29L;
                    }

                    sum += extra;
                }
            }

            return (int)(sum % 99999L);
        }
    }

    public static int compareVersions(String first, String second) {
        // A blank version sorts before any non-blank one.
        if (isBlank(first) && isBlank(second)) {
            return 0;
        } else if (isBlank(first)) {
            return -1;
        } else if (isBlank(second)) {
            return 1;
        } else if (first.equals(second)) {
            return 0;
        } else {
            // Parts are compared numerically, so "1.10" is greater than "1.9", and non-numeric
            // parts count as 0. Only the length of the shorter version is compared, so "1.2" and
            // "1.2.1" give 0.
            int[] firstParts = parseIntArray(first, '.');
            int[] secondParts = parseIntArray(second, '.');
            if (firstParts != null && secondParts != null) {
                for(int i = 0; i < Math.min(firstParts.length, secondParts.length); ++i) {
                    int firstPart = firstParts[i];
                    int secondPart = secondParts[i];
                    if (firstPart < secondPart) {
                        return -1;
                    }

                    if (firstPart > secondPart) {
                        return 1;
                    }
                }

                return 0;
            } else {
                return first.compareTo(second);
            }
        }
    }

    public static int intAfter(String text, String key) {
        char separator = ';';
        if (!isBlank(text) && !isBlank(key)) {
            // Takes the first occurrence of key anywhere in the text; a missing key gives 0.
            int keyIndex = text.indexOf(key);
            if (keyIndex < 0) {
                return 0;
            } else {
                int start = keyIndex + key.length();
                // The value ends at the next ';', or at the next '|' only when no ';' follows.
                // Example: "a=3;b=12" with key "b=" gives 12.
                int end = text.indexOf(separator, start);
                if (end < 0) {
                    end = text.indexOf('|', start);
                }

                String value = end >= 0 ? text.substring(start, end) : text.substring(start);
                return parseIntSafe(value);
            }
        } else {
            return 0;
        }
    }

    public static int[] parseIntArray(String text, char separator) {
        try {
            // Returns null where split does; each item goes through parseIntSafe, so bad items
            // become 0.
            String[] parts = split(text, separator);
            if (parts == null) {
                return null;
            } else {
                int[] values = new int[parts.length];

                for(int i = 0; i < parts.length; ++i) {
                    values[i] = parseIntSafe(parts[i]);
                }

                return values;
            }
        } catch (Exception e) {
            return null;
        }
    }

    public static String joinInts(int[] values) {
        return joinIntsWith(values, ',');
    }

    /**
     * Blank text or an unsupported separator gives an empty array, and unparsable items become 0.
     */
    public static int[] parseIntsWith(String text, char separator) {
        if (!isBlank(text)) {
            String[] parts = split(text, separator);
            if (parts != null && parts.length > 0) {
                int[] values = new int[parts.length];

                for(int i = 0; i < parts.length; ++i) {
                    values[i] = parseIntSafe(parts[i]);
                }

                return values;
            }
        }

        return new int[0];
    }

    public static String joinIntsWith(int[] values, char separator) {
        // A null or empty array gives "". Example: [1, 2, 3] with ';' gives "1;2;3".
        if (values != null && values.length != 0) {
            StringBuilder builder = new StringBuilder();

            for(int i = 0; i < values.length; ++i) {
                if (i > 0) {
                    builder.append(separator);
                }

                builder.append(values[i]);
            }

            return builder.toString();
        } else {
            return "";
        }
    }

    public static String formatInt(String format, int first) {
        // Locale.US keeps the output independent of the device locale.
        return String.format(Locale.US, format, first);
    }

    public static String formatIntPair(String format, int first, int second) {
        return String.format(Locale.US, format, first, second);
    }

    public static String formatIntTriple(String format, int first, int second, int third) {
        return String.format(Locale.US, format, first, second, third);
    }

    public static String formatIntSix(String format, int first, int second, int third, int fourth, int fifth, int sixth) {
        return String.format(Locale.US, format, first, second, third, fourth, fifth, sixth);
    }

    /**
     * Same lookup as intAfter, but returns the raw text, and a missing key gives "".
     */
    public static String valueAfter(String text, String key) {
        char separator = ';';
        if (!isBlank(text) && !isBlank(key)) {
            int keyIndex = text.indexOf(key);
            if (keyIndex < 0) {
                return "";
            } else {
                int start = keyIndex + key.length();
                int end = text.indexOf(separator, start);
                if (end < 0) {
                    end = text.indexOf('|', start);
                }

                String value = end >= 0 ? text.substring(start, end) : text.substring(start);
                return value != null ? value : "";
            }
        } else {
            return "";
        }
    }

    /**
     * Returns everything after the first occurrence of key, with no separator handling.
     */
    public static String textAfter(String text, String key) {
        if (!isBlank(text) && !isBlank(key)) {
            int keyIndex = text.indexOf(key);
            if (keyIndex < 0) {
                return "";
            } else {
                int start = keyIndex + key.length();
                String value = text.substring(start);
                return value != null ? value : "";
            }
        } else {
            return "";
        }
    }

    public static String formatDuration(int seconds) {
        return formatDurationTime(seconds, false);
    }

    public static String formatDurationPadded(int seconds) {
        return formatDurationTime(seconds, true);
    }

    private static String formatDurationTime(int seconds, boolean padHours) {
        // Example: 3725 seconds is 62 minutes and 5 seconds, then 1 hour and 2 minutes, giving
        // "1:02:05", or "01:02:05" padded. 125 seconds gives "02:05" unpadded and "00:02:05"
        // padded.
        int minutes = seconds / 60;
        seconds %= 60;
        int hours = 0;
        if (minutes >= 60) {
            hours = minutes / 60;
            minutes -= hours * 60;
        }

        // Padding applies only below 99 hours; from 99 hours on, the unpadded hour form is used.
        if (padHours && hours < 99) {
            return formatIntTriple("%02d:%02d:%02d", hours, minutes, seconds);
        } else if (hours > 0) {
            return formatIntTriple("%d:%02d:%02d", hours, minutes, seconds);
        } else {
            return formatIntPair("%02d:%02d", minutes, seconds);
        }
    }
}
