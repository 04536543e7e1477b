package unnamed;

/**
 * A form that fills a table of sections and rows (ContactStatusForm, NotificationSettingsForm):
 * the source and delegate of its Account list.
 */
public interface GridListener extends ActionHandler {
}
