package unnamed;

/**
 * Holds the emoticon index: the text of each emoticon, by its frame in the theme's emoticon
 * sheet (image 64).
 */
final class PrefixIndexHolder {
    private static final String[] EMOTICONS = {
        ":)", ":(", ";)", ":D", ":P", ":O", ":-/", ":x", ":((", "B-)", ":|", ">:)"
    };
    private static PrefixIndex index = null;

    private PrefixIndexHolder() {
    }

    static synchronized PrefixIndex get() {
        if (index == null) {
            index = new PrefixIndex() {
                public boolean isCaseSensitive() {
                    return false;
                }
            };
            index.iconId = 64;
            index.count = EMOTICONS.length;
            index.primaryKeys = new char[EMOTICONS.length][];
            for (int i = 0; i < EMOTICONS.length; i++) {
                index.primaryKeys[i] = EMOTICONS[i].toCharArray();
            }
        }
        return index;
    }
}
