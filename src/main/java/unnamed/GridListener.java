package unnamed;

/**
 * A form that fills a table of sections and rows (ContactStatusForm, NotificationSettingsForm).
 */
public interface GridListener {
}
