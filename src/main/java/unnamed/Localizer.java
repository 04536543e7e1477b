package unnamed;

public abstract class Localizer {

    /** The two-letter language code of the phone's locale, e.g. "en". */
    public abstract String getLanguage();
}
