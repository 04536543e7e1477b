package unnamed;

/**
 * Table source interface: the rows of a TableView and what happens when one is chosen.
 */
public interface TableSource extends ResultListener {

	/** Number of sections the list shows. */
	int getSectionCount(TableView list);

	/** Number of rows in a section. */
	int getRowCount(TableView list, int section);

	/** The cell that shows a row, bound to that row; null leaves the row empty. */
	TableCell createCell(TableView list, int section, int row);

	/** Height of a row in pixels. */
	int getRowHeight(TableView list, int section, int row);

	/** Header text of a section, or null for no header. */
	String getSectionTitle(TableView list, int section);

	/**
	 * The row was chosen (select or a tap), when onCellClick agreed.
	 *
	 * @param cell    the row's cell
	 * @param list    list
	 * @param section section
	 * @param row     row
	 */
	void onCellChosen(TableCell cell, TableView list, int section, int row);

	/**
	 * Cell event handler: whether a chosen row goes on to onCellChosen.
	 *
	 * @param list    list
	 * @param section section
	 * @param row     row
	 */
	boolean onCellClick(TableView list, int section, int row);

	/**
	 * Returns a section header's height; 0 for no header.
	 *
	 * @param list    list
	 * @param section section
	 */
	int getHeaderHeight(TableView list, int section);

	/**
	 * Cell state update: the focus moved to the row.
	 *
	 * @param list    list
	 * @param section section
	 * @param row     row
	 */
	void onCellChanged(TableView list, int section, int row);
}
