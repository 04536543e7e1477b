package unnamed;

/**
 * The phone's push service as the session's sign-in and sign-out use it (mpnsService). The phone
 * this build runs on has none: there is no push session key or token, and registering fails.
 */
public final class PushService {

    public final boolean isSupported() {
        return false;
    }

    /** The push session key the server gave this session; none without push. */
    public final String fetchSessionKey(ImSession session) {
        return null;
    }

    public final String fetchToken(ImSession session) {
        return null;
    }

    public final void start(ImSession session) {
        session.onRegistrationFailed(-1, "Device does not support mpns push", null);
    }

    public final void register(String userId) throws ProtocolException {
        throw new ProtocolException();
    }

    public final void unregister(ImSession session) {
        session.mpnsRegistered = false;
    }

    public final void unregisterAll() throws ProtocolException {
        throw new ProtocolException();
    }
}
