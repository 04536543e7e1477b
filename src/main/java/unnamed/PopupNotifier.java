/*
 * When the app property "umx-background-popup" equals TRUE_STRING, the platform receives a
 * semicolon-separated request with the app name, author, current time in seconds and content.
 * Exceptions are printed and swallowed.
 */
package unnamed;

public final class PopupNotifier extends Notifier {
   
	public PopupNotifier(int appId) {
		super(appId);
	}
	
	public final void showPopup(int appId, String author, String content, long timeInUnixTime) {
		if (BooleanStrings.TRUE_STRING.equals(Config.midlet.getAppProperty("umx-background-popup"))) {
			try {
				StringBuffer buff = new StringBuffer();
				buff.append("popup://im").append(";");
				buff.append(BaseApp.getAppName(appId)).append(";");
				buff.append(author).append(";");
				buff.append(Long.toString(System.currentTimeMillis()/ 1000L)).append(";");
				buff.append(content).append(";");
				Config.midlet.platformRequest(buff.toString());
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
			
	}

}
