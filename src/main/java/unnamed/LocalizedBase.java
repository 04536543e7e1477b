package unnamed;

/**
 * The base of the program's localized string tables.
 */
public abstract class LocalizedBase {
}
