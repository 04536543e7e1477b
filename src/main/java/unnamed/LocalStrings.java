/*
 * Serves UI strings by integer id. Ids below 1000 come from a fixed built-in table, and ids from
 * 1000 up index a table read once, at class initialization, from a per-locale resource. The loader
 * picks that resource by trying the session locale in progressively looser forms. It wraps the
 * stream in an InflateStream, reads a two-byte entry count, then reads that many tab-terminated
 * entries through readEntry. getAppName maps application ids onto fixed entries of the built-in
 * table.
 */
package unnamed;

import java.io.InputStream;

/**
 * Class for handling all the strings that have to be localized. 
 */
public final class LocalStrings extends LocalizedBase {

    private static final int OFFSET_COMMON = 0;
    /**
     * Ids at or above this value address the loaded table, so the built-in table can hold at most
     * 1000 entries before its ids run into the localized range.
     */
    private static final int OFFSET_LOCALIZED = 1000;

    /**
     * An entry's position is its string id: getAppName relies on indexes 4, 5, 7, 55 and 65, so add
     * new entries only at the end.
     */
    private static final String[] commonStrings = {
        "--",

        "Common",

        "",
        "Key Codes",
        "Messenger",
        "Yahoo! Messenger",
        "Yahoo! Mail",
        "Windows Live Messenger",
        "Y! Messenger",
        "Messenger",
        "Windows Live",
        "Yahoo!",

        // Availability
        "Pause",
        "In a Call",
        "On Vacation",
        "Be Right Back",
        "Not at my desk",
        "Not in the office",
        "Out to Lunch",
        "Not at home",
        "Idle",
        "Stepped out",

        "Gallery",
        "Clear Text",
        "+",
        "Not implemented!",
        "Perform Test",
        "Flush to File",
        "Info",
        "v. ",
        "Continue?",
        "You have not used the application for a while. Do you want to continue?",

        // Buttons
        "Continue",

        // Error messages
        "Email address already has a domain.",

        "AM", "PM", "a", "p",

        // week days
        "Sun",
        "Mon",
        "Tue",
        "Wed",
        "Thr",
        "Fri",
        "Sat",

        "@live.com",
        "@hotmail.com",
        "@msn.com",
        "http://mid.live.com/privacy.aspx?client=true&wa=wsignin1.0",
        "http://m.yahoo.com/w/web/privacy",
        "Terms and Privacy",
        " http://m.yahoo.com",

        // File logging
        "Start File Logging",
        "End File Logging",
        "http://m.yahoo.com/w/web/legal/LegalLinks.bp",
        "GTalk",
        "Gtalk",

        "Google",
        "http://www.google.com/mobile/privacy.html",
        "http://www.google.com/accounts/TOS",
        "Terms and Privacy",

        "Scroll to top",
        "Scroll to bottom",
        "Scroll Lock",

        "facebook",
        "facebook",
        "facebook",
        "http://www.facebook.com/policy.php",
        "http://www.facebook.com/terms.php?ref=pf",
        "Terms and Privacy",

        // chat domains:
        "@gmail.com",
        "@chat.facebook.com",

        "@live.de",
        "@hotmail.de",
        "@msn.de",
     };

    /**
     * Stays null if no resource is found or if loading fails before the array is created.
     */
    private static String[] localized;
    static {
        // Runs once, on first use of the class, so the locale the Session reports at that moment
        // decides the language for the rest of the run.
        loadLocalizedStrings();
    }

    private LocalStrings() {
    }

    /**
     * Gets the string identified by the defined id. 
     * @param id The string id. 
     * @return The identified string, or the empty string for a negative id. 
     */
    public final static String getString(int id) {
        if (id < 0) {
            return "";
        } else if (id < OFFSET_LOCALIZED) {
            return commonStrings[id - OFFSET_COMMON];
        } else {
            // For example, id 1003 reads localized[3].
            return localized[id - OFFSET_LOCALIZED];
        }
    }

    private static void loadLocalizedStrings() {
        // Lookups go from exact to general: for locale "de-AT" the names tried are res_de-AT,
        // res_de_AT, res_de and finally res_en.
        String locale = Session.getInstance().getLocale();

        InputStream in = null;
        try {
            // passing locale
            in = LocalStrings.class.getResourceAsStream("/res_" + locale + ".zlang");

            // passing locale alternative
            if (in == null) {
                if (locale.indexOf('-') != -1) {
                    locale = locale.replace('-', '_');
                }
                in = LocalStrings.class.getResourceAsStream("/res_" + locale + ".zlang");
            }

            // passing first two chars of locale
            if (in == null) {
                in = LocalStrings.class.getResourceAsStream("/res_" + locale.substring(0, 2) + ".zlang");
            }

            // passing standard def lang (English)
            if (in == null) {
                in = LocalStrings.class.getResourceAsStream("/res_en.zlang");
            }

            if (in != null) {
                in = wrapDecoder(in);

                // The entry count is a big-endian 16-bit value, so bytes 0x01 0x2C give 300.
                int localizedCount = (in.read() << 8) | (in.read());
                localized = new String[localizedCount];

                int i = 0;
                String currentString;
                // Each readEntry call consumes bytes up to and including its terminating tab,
                // which leaves the stream at the start of the next entry.
                for (i = 0; i < localizedCount; i++) {
                    currentString = readEntry(in);
                    localized[i] = currentString;
                }

                in.close();
            }
        } catch (Exception e) {
            // Any failure is only logged, and strings already stored in localized stay in place.
            Log.error("Exception in readResource: ", e);
        }
    }

    private static InputStream wrapDecoder(InputStream in) {
        return new InflateStream(in);
    }

    /**
     * Builds one entry from 16-bit big-endian characters, two bytes each, and stops at a tab or at
     * end of stream; the tab is consumed but not kept.
     */
    private static String readEntry(InputStream in) {
        StringBuffer result = new StringBuffer("");
        try {
            char currentChar = 0;
            boolean nextSpecial = false;
            do {
                int c0 = in.read();
                int c1 = in.read();
                currentChar = (char) ((c0 << 8) | c1);

                // A tab ends the entry even right after a backslash, so a tab can never appear
                // inside an entry.
                if (c0 < 0 || c1 < 0 || currentChar == '\t') {
                    break;
                }

                // A backslash followed by n becomes a newline. A backslash followed by b becomes a
                // newline only when soft line breaks are enabled, and adds nothing otherwise. A
                // backslash before any other character keeps that character, so a doubled
                // backslash yields one.
                if (currentChar == '\\' && !nextSpecial) {
                    nextSpecial = true;
                } else {
                    if (nextSpecial) {
                        if (currentChar == 'n') {
                            result.append('\n');
                        } else if (currentChar == 'b') {
                            // soft line break, only where enabled
                            if (AppConfig.softLineBreaks) {
                                result.append('\n');
                            }
                        } else {
                            result.append(currentChar);
                        }
                    } else {
                        result.append(currentChar);
                    }
                    // Clearing the flag after every handled character limits an escape to exactly
                    // the one character that follows the backslash.
                    nextSpecial = false;
                }
            } while (currentChar != '\t');
        } catch (Exception e) {
        }
        // Exceptions during reading are swallowed, so a failed read returns whatever was gathered
        // so far.
        return result.toString();
    }

    /**
     * App ids not listed fall back to string id 4.
     */
    public final static String getAppName(int appId) {
        switch (appId) {
            case 10001: // "Yahoo! Messenger"
                return getString(5);

            case 10005: // "Windows Live Messenger"
                return getString(7);

            case 10007: // "GTalk"
                return getString(55);

            case 10009: // "facebook"
                return getString(65);

            default: // "Messenger"
                return getString(4);
        }
    }
}
