// Stands in for the phone's MPNS push service (com.samsung.mpns.PushReceiver), which this machine
// does not have. It registers an app (by its class name) for a user and hands out its token, or
// deregisters it. Here it rides on the SPP stand-in (com.samsung.spp.PushReceiver): the app's
// class name is the SPP app id, the user goes into its user data, and the token is the SPP
// registration id, so pushes reach the program the same way.
package com.samsung.mpns;

public final class PushReceiver {
    private static PushReceiver instance;

    private final com.samsung.spp.PushReceiver spp = com.samsung.spp.PushReceiver.getInstance();
    private String appName;

    public static synchronized PushReceiver getInstance() {
        if (instance == null) {
            instance = new PushReceiver();
        }
        return instance;
    }

    public synchronized boolean registerWithUser(String appName, String userId) {
        if (!spp.register(appName)) {
            return false;
        }
        spp.setUserdata(appName, "CLASSNAME=" + appName + "&USERID=" + userId);
        this.appName = appName;
        return true;
    }

    /** The registered app's token; null before registration or after deregistering. */
    public synchronized String getToken() {
        return appName == null ? null : spp.getRegid(appName);
    }

    public synchronized void deregister(String appName) {
        spp.deregister(appName);
        if (appName != null && appName.equals(this.appName)) {
            this.appName = null;
        }
    }
}
