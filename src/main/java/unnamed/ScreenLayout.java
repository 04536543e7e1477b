package unnamed;

/**
 * The layout of a screen, made per id by the registry's factory (ManagerRegistry.getLayout).
 */
public class ScreenLayout {
}
