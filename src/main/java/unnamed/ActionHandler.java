package unnamed;

/**
 * Action handler interface: the rows of an Account list and what happens when one is chosen.
 */
public interface ActionHandler extends ResultListener {

	/** Number of sections the list shows. */
	int getSectionCount(Account account);

	/** Number of rows in a section. */
	int getRowCount(Account account, int section);

	/** The cell that shows a row, bound to that row; null leaves the row empty. */
	TableCell createCell(Account account, int section, int row);

	/** Height of a row in pixels. */
	int getRowHeight(Account account, int section, int row);

	/** Header text of a section, or null for no header. */
	String getSectionTitle(Account account, int section);

	/**
	 * Renders a cell.
	 *
	 * @param renderer cell renderer
	 * @param account  account
	 * @param location location
	 * @param mode     mode
	 */
	void renderCell(TableCell renderer, Account account, int location, int mode);

	/**
	 * Cell event handler.
	 *
	 * @param account  account
	 * @param location location
	 * @param mode     mode
	 */
	boolean onCellClick(Account account, int location, int mode);

	/**
	 * Returns a cell height.
	 *
	 * @param account  account
	 * @param location location
	 */
	int getCellHeight(Account account, int location);

	/**
	 * Cell state update.
	 *
	 * @param account  account
	 * @param location location
	 * @param status   status
	 */
	void onCellChanged(Account account, int location, int status);
}
