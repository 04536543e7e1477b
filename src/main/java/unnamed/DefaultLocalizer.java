package unnamed;

/**
 * Takes the language from the session's locale.
 */
public final class DefaultLocalizer extends Localizer {

    public final String getLanguage() {
        return Session.getInstance().getLocale().substring(0, 2).toLowerCase();
    }
}
