/*
 * Holds one StringTable, created when the class loads, and returns that same instance to every
 * caller.
 */
package unnamed;

final class InstanceLoader {
    private static final StringTable table = new StringTable();

    private InstanceLoader() {
    }

    static StringTable instance() {
        return table;
    }
}
