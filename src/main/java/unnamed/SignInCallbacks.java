/*
 * Declares ten callbacks that report sign-in, token, sign-out, idle, lost-connection, error,
 * enabled-state and detach events; error callbacks pair a numeric type with a message.
 */
package unnamed;

/**
 * Callback interface.
 */
public interface SignInCallbacks {
    public abstract void onSignInSuccess();

    public abstract void onTokenReceived(String token);

    public abstract void onTokenCleared();

    public abstract void onSignInError(int errorType, String message);

    public abstract void onSignOutSuccess();

    public abstract void onIdle();

    public abstract void onConnectionLost(int reason);

    public abstract void onError(int errorType, String message);

    public abstract void onEnabledChanged(boolean enabled);

    public abstract void onDetached();
}
