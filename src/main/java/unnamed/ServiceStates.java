package unnamed;

import java.util.Hashtable;

/**
 * The connection state of each service, kept by id: none, pending (sign-in asked for), locked
 * (session being created), final (online), retry (signed out, may sign in again) or closing.
 */
public final class ServiceStates {
    private static final Integer NONE = new Integer(0);
    private static final Integer PENDING = new Integer(1);
    private static final Integer LOCKED = new Integer(2);
    private static final Integer FINAL = new Integer(3);
    private static final Integer RETRY = new Integer(4);
    private static final Integer CLOSING = new Integer(5);

    private static final Hashtable states = new Hashtable();

    private ServiceStates() {
    }

    private static synchronized void put(int id, Integer state) {
        states.put(new Integer(id), state);
    }

    private static synchronized boolean is(int id, Integer state) {
        return state.equals(states.get(new Integer(id)));
    }

    /** Adds the id in state none unless it is known already. */
    public static synchronized void register(int id) {
        if (!states.containsKey(new Integer(id))) {
            put(id, NONE);
        }
    }

    public static void setState(int id) {
        register(id);
    }

    public static void clearState(int id) {
        put(id, NONE);
    }

    public static void resetState(int id) {
        put(id, NONE);
    }

    public static void setStatePending(int id) {
        put(id, PENDING);
    }

    public static void setStateLocked(int id) {
        put(id, LOCKED);
    }

    public static void setStateFinal(int id) {
        put(id, FINAL);
    }

    public static void setStateRetry(int id) {
        put(id, RETRY);
    }

    public static void setStateClosing(int id) {
        put(id, CLOSING);
    }

    public static boolean isPendingOrLocked(int id) {
        return is(id, PENDING) || is(id, LOCKED);
    }

    public static boolean isStateFinal(int id) {
        return is(id, FINAL);
    }

    public static boolean isStateRetry(int id) {
        return is(id, RETRY);
    }

    public static boolean isClosing(int id) {
        return is(id, CLOSING);
    }
}
