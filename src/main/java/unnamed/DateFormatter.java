package unnamed;

import java.util.Calendar;

/**
 * Formats a time by a pattern from the string table: h is the hour on a 12-hour clock, m the
 * minutes, a the AM/PM name and E the weekday name from the StringTable; a letter repeated pads a
 * number to that many digits, and every other character stands as it is. For example "EEE h:mm a"
 * gives "Tue 3:05 PM".
 */
public final class DateFormatter {

    private DateFormatter() {
    }

    public static String format(String pattern, Calendar time, StringTable names) {
        StringBuffer out = new StringBuffer();
        int length = pattern.length();
        for (int i = 0; i < length; ) {
            char letter = pattern.charAt(i);
            int run = 1;
            while (i + run < length && pattern.charAt(i + run) == letter) {
                run++;
            }
            i += run;
            int hour = time.get(Calendar.HOUR_OF_DAY);
            switch (letter) {
                case 'h':
                    pad(out, hour % 12 == 0 ? 12 : hour % 12, run);
                    break;
                case 'm':
                    pad(out, time.get(Calendar.MINUTE), run);
                    break;
                case 'a':
                    out.append(names.getAmPmLabel(hour < 12));
                    break;
                case 'E':
                    out.append(names.getWeekdayLabel(time.get(Calendar.DAY_OF_WEEK)));
                    break;
                default:
                    for (int k = 0; k < run; k++) {
                        out.append(letter);
                    }
            }
        }
        return out.toString();
    }

    private static void pad(StringBuffer out, int value, int digits) {
        String text = String.valueOf(value);
        for (int k = text.length(); k < digits; k++) {
            out.append('0');
        }
        out.append(text);
    }
}
