package unnamed;

/**
 * Table source interface: the rows of a TableView and what happens when one is chosen.
 */
public interface TableSource extends ResultListener {

	/** Number of sections the list shows. */
	int getSectionCount(TableView account);

	/** Number of rows in a section. */
	int getRowCount(TableView account, int section);

	/** The cell that shows a row, bound to that row; null leaves the row empty. */
	TextItem2 createCell(TableView account, int section, int row);

	/** Height of a row in pixels. */
	int getRowHeight(TableView account, int section, int row);

	/** Header text of a section, or null for no header. */
	String getSectionTitle(TableView account, int section);

	/**
	 * Renders a cell.
	 *
	 * @param renderer cell renderer
	 * @param account  account
	 * @param location location
	 * @param mode     mode
	 */
	void renderCell(TextItem2 renderer, TableView account, int location, int mode);

	/**
	 * Cell event handler.
	 *
	 * @param account  account
	 * @param location location
	 * @param mode     mode
	 */
	boolean onCellClick(TableView account, int location, int mode);

	/**
	 * Returns a cell height.
	 *
	 * @param account  account
	 * @param location location
	 */
	int getCellHeight(TableView account, int location);

	/**
	 * Cell state update.
	 *
	 * @param account  account
	 * @param location location
	 * @param status   status
	 */
	void onCellChanged(TableView account, int location, int status);
}
