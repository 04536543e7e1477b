/*
 * Hands out one shared Localizer, a DefaultLocalizer created when the class loads.
 */
package unnamed;

public final class LocaleInfo {

  private static Localizer localizer = new DefaultLocalizer();

  public static final Localizer getInstance() {
    return localizer;
  }
}
