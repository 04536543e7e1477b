/*
 * Scans text from offset for at most limit chars, stepping a list of PrefixMatcher rules at each
 * position and collecting the Result each rule gives when it reaches FINAL. The matchers are
 * shared state: all of them are reset at the start, after each match, and whenever none is still
 * searching. The order of the matchers decides which one wins when several could match.
 */
package unnamed;

import java.util.Vector;

public final class TextBlockParser {
    private TextBlockParser() {
    }

    public static final Result[] parseBlocks(String text, PrefixMatcher[] matchers, int offset, int limit) {
        Vector segments = new Vector();
        // A null text, no matchers, or an offset past the end gives an empty array. A limit
        // running past the text is cut back to the remaining length.
        if (text != null && matchers != null && matchers.length > 0 && offset <= text.length()) {
            if (limit > text.length() - offset) {
                limit = text.length() - offset;
            }
            int cursor = offset;
            int end = offset + limit;
            resetRules(matchers);
            while (cursor < end) {
                int ruleCount = matchers.length;
                // Every matcher still searching gets the char at cursor. Stepping stops at the
                // first FINAL one, so later rules are not advanced on that char.
                for (int ri = 0; ri < ruleCount; ri++) {
                    int state;
                    if ((state = matchers[ri].getState()) == PrefixMatcher.SEARCHING) {
                        state = matchers[ri].step(text, cursor);
                    }
                    if (state == PrefixMatcher.FINAL) {
                        break;
                    }
                }
                int remaining = 0;
                boolean matched = false;
                for (int ri = 0; ri < ruleCount; ri++) {
                    int state;
                    if ((state = matchers[ri].getState()) == PrefixMatcher.SEARCHING) {
                        remaining++;
                    } else if (state == PrefixMatcher.FINAL) {
                        // A FINAL rule behind earlier rules that are still searching waits, so
                        // they can finish first. At the last char it is taken anyway. The cursor
                        // then moves on without a reset, and the FINAL rule keeps its state.
                        if (remaining != 0 && cursor != end - 1) {
                            break;
                        }
                        Result seg = matchers[ri].getMatch();
                        resetRules(matchers);
                        // The match end is inclusive, so scanning resumes on the char just after
                        // the segment.
                        cursor = seg.getEnd() + 1;
                        matched = true;
                        segments.addElement(seg);
                        break;
                    }
                }
                if (!matched) {
                    // With no rule still searching and none final, every rule is reset before
                    // moving one char on.
                    if (remaining == 0) {
                        resetRules(matchers);
                    }
                    cursor++;
                }
            }
        }
        Result[] result;
        int count = segments.size();
        result = new Result[count];
        for (int ri = 0; ri < count; ri++)
        {
            result[ri] = (Result) segments.elementAt(ri);
        }
        return result;
    }

    private static void resetRules(PrefixMatcher[] matchers) {
        for (PrefixMatcher m : matchers)
        {
            m.reset();
        }
    }
}
