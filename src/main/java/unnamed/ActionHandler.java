package unnamed;

/**
 * Action handler interface.
 */
public interface ActionHandler extends ResultListener {

	/**
	 * Renders a cell.
	 *
	 * @param renderer cell renderer
	 * @param account  account
	 * @param location location
	 * @param mode     mode
	 */
	void renderCell(CellRenderer renderer, Account account, int location, int mode);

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
