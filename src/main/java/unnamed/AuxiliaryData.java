package unnamed;

/**
 * Extra data an app may keep beside its stores; this app keeps none.
 */
public final class AuxiliaryData {
}
