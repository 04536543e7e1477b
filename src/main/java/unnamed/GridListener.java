package unnamed;

/**
 * A form that fills a table of sections and rows (ContactStatusForm, NotificationSettingsForm):
 * the source and delegate of its TableView.
 */
public interface GridListener extends TableSource {
}
