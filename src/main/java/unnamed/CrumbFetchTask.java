package unnamed;

/**
 * Fetches a fresh crumb with the session's cookies and gives it to the session.
 */
public final class CrumbFetchTask implements Task {
    public ImSession client;

    public final boolean isDeferred() {
        return false;
    }

    public final void runTask() throws InterruptedException {
        try {
            String crumb = new CrumbFetcher().fetchCrumb(client.getCookies(), client.getServerHost());
            if (!Strings.isEmpty(crumb)) {
                client.setCrumb(crumb);
            }
        } catch (InterruptedException e) {
            throw e;
        } catch (Exception e) {
            Log.debug("CrumbFetchTask: " + e.getMessage());
        }
    }
}
