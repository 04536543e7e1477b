package unnamed;

/**
 * The description of a screen, made per id by the registry's factory
 * (ManagerRegistry.getDescriptor).
 */
public class ScreenDescriptor {
}
