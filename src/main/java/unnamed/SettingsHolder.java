/*
 * Keeps one YahooSettings, created when the class loads, for get.
 */
package unnamed;

public final class SettingsHolder {
	private static final YahooSettings settings = new YahooSettings();

	private SettingsHolder() {
	}

	public static final YahooSettings get() {
		return settings;
	}
}
