/*
 * Shows notification settings as a two-section table, answering the table's callbacks for
 * sections, rows, heights and cells. createCell builds each check-box cell once, seeds it from the
 * app's show-offline setting and alert flags, and caches it in a field so the user's toggles
 * survive repeated calls. onUpdate writes the cells back into the app through applySettings.
 * onUpdate and onExit then drop the cached cells, so a rebuilt table reads fresh values. Rows and
 * labels in the first section depend on serviceId.
 */
package unnamed;

public final class NotificationSettingsForm extends BaseSettingsForm 
implements AppEventHandler, GridListener, CheckBoxListener, Focusable {

	private CheckBoxCell offlineCell = null;
	private CheckBoxCell alertSoundCell = null;
	private CheckBoxCell alertVibrateCell = null;

	public NotificationSettingsForm() {
		this.setTitle(LocalStrings.getString(1013));
	}

	public final BasePage createContentModel() {
		TableView tableModel = new TableView(this, this);
		tableModel.setStyle(1);

		BasePage tablePage = new BasePage();
		tablePage.padding = 0;
		tableModel.page = tablePage;

		return tableModel;
	}

	public final boolean validate() {
		super.validate();
		return true;
	}

	public final void onSelect() {
		this.setLeftKeyLabel(1055);
		this.setRightKeyLabel(1012);
	}

	/**
	 * The page passed in must be the TableView from createContentModel, since it is cast. Its page
	 * is laid out before the table takes the viewport as its bounds.
	 */
	public final void refresh(BasePage page) {
		TableView tableModel = (TableView) page;

		BasePage tablePage = tableModel.page;
		if (tablePage != null) {
			tablePage.layout(tableModel.getWidth(), this.viewport);
		}

		tableModel.setBounds(viewport);
	}

	public final void attach() {
		super.attach();
		EventBus.subscribe(this, 9, null);
		EventBus.subscribe(this, 11, null);
	}

	public final void detach() {
		super.detach();
		// Must remove the same two event ids that attach subscribes.
		EventBus.unsubscribe(this, 9, null);
		EventBus.unsubscribe(this, 11, null);
	}

	private void clearCells() {
		this.offlineCell = null;
		this.alertSoundCell = null;
		this.alertVibrateCell = null;
	}

	/**
	 * Cells are looked up by identifier first and created only when absent. A check box is seeded
	 * from the app only while its field is null; after that, the cached cell with the user's
	 * toggles is returned. Unmatched rows give null.
	 */
	public final TableCell createCell(TableView tableModel, int section, int row) {
		TableCell cell = null;
		if (section == 0) {
			switch (row) {
			case 0:
				if (this.offlineCell == null) {
					CheckBoxCell checkbox;
					if ((checkbox = (CheckBoxCell) tableModel
							.findCell("FormCheckboxTableViewCellShowOffline")) == null) {
						checkbox = new CheckBoxCell(
								"FormCheckboxTableViewCellShowOffline",
								this);
					}
					checkbox.setLabel(LocalStrings.getString(1014));
					checkbox.setChecked(this.app
							.isShowOffline());
					this.offlineCell = checkbox;
				}
				cell = this.offlineCell;
				break;
			case 1:
				if ((cell = tableModel.findCell("IgnoreTableViewCell")) == null) {
					cell = new TableCell("IgnoreTableViewCell");
				}
				// Services 10001 and 10005 get one label and all others another; the same split
				// picks the ignore-list title in onCellChosen.
				if (serviceId == 10001 || serviceId == 10005) {
					cell.setText(LocalStrings.getString(1123));
				} else {
					cell.setText(LocalStrings.getString(1206));
				}
				cell.setTextSize(0);
				cell.setTextStyle(1);
				cell.setLeftMargin(8);
				cell.setTopMargin(10);
				cell.setBorderStyle(3);
				break;
			}
		} else if (section == 1) {
			if (row == 0) {
				if (this.alertSoundCell == null) {
					CheckBoxCell checkbox;
					if ((checkbox = (CheckBoxCell) tableModel
							.findCell("FormCheckboxTableViewCellAlertSound")) == null) {
						checkbox = new CheckBoxCell(
								"FormCheckboxTableViewCellAlertSound",
								this);
					}
					checkbox.setLabel(LocalStrings.getString(1158));
					// Bit 0x10 of the alert flags drives the sound box and bit 4 the vibrate box;
					// applySettings writes the same two bits back.
					checkbox
							.setChecked((this.app.getAlertFlags() & 0x10) == 16);
					this.alertSoundCell = checkbox;
				}
				cell = this.alertSoundCell;
			} else if (row == 1) {
				if (this.alertVibrateCell == null) {
					CheckBoxCell checkbox;
					if ((checkbox = (CheckBoxCell) tableModel
							.findCell("FormCheckboxTableViewCellAlertVibrate")) == null) {
						checkbox = new CheckBoxCell(
								"FormCheckboxTableViewCellAlertVibrate",
								this);
					}
					checkbox.setLabel(LocalStrings.getString(1157));
					checkbox
							.setChecked((this.app.getAlertFlags() & 4) == 4);
					this.alertVibrateCell = checkbox;
				}
				cell = this.alertVibrateCell;
			}
		}
		return cell;
	}

	/**
	 * Only row 1 of section 0 reacts, and not for service 10009. It requests the ignore list,
	 * marks the context scheduled, titles the list screen by service and shows it modally.
	 */
	public final void onCellChosen(TableCell cell, TableView tableModel,
			int section, int row) {
		if (serviceId != 10009 && section == 0 && row == 1) {
			IgnoreListScreen ignoreList = ManagerRegistry.getIgnoreList(serviceId);
			this.context.getTypedResponse().requestIgnoreList();
			this.context.scheduled = true;
			if (serviceId == 10001 || serviceId == 10005) {
				System.out
						.println("First time_________________________________________");
				ignoreList
						.setTitleId(1107);
			} else {
				ignoreList
						.setTitleId(1106);
			}
			this.presentModal(ignoreList);
		}
	}

	public final int getHeaderHeight(TableView tableModel, int section) {
		return 20;
	}

	public final int getCellBorder(TableView tableModel, int section, int row) {
		return 0;
	}

	public final int getSectionCount(TableView tableModel) {
		return 2;
	}

	/**
	 * Section 0 has two rows for services 10001 and 10007, one (the check box only) for 10005, and
	 * none otherwise. Any other section reports two.
	 */
	public final int getRowCount(TableView tableModel, int section) {
		if (section == 0) {
			if (serviceId == 10001) {
				return 2;
			} else if (serviceId == 10005) {
				return 1;
			} else if (serviceId == 10007)
				return 2;
			else if (serviceId == 10009) {
				return 0;
			}
			return 0;
		} else if (section == 1) {
			return 2;
		}
		return 2;
	}

	public final int getRowHeight(TableView tableModel, int section, int row) {
		return 52;
	}

	public final String getSectionTitle(TableView tableModel, int section) {
		if (section == 1) {
			return LocalStrings.getString(1156);
		}
		return null;
	}

	public final void onUpdate() {
		this.applySettings();
		this.clearCells();
	}

	public final void onExit() {
		this.dismiss();
		this.clearCells();
	}

	private void applySettings() {
		{
			CheckBoxCell checkbox = this.offlineCell;
			if (checkbox != null) {
				CheckBox box = checkbox.checkBox;

				// XOR is true exactly when the stored value and the box differ.
				boolean changed = this.app
						.isShowOffline()
						^ box.isOn();
				this.app.setShowOffline(box
						.isOn());
				// The open notification poll is dropped in either case (the comet thread polls
				// again); the channel is started again only when the value changed.
				if (this.app.getConnection().isActive()) {
					this.app.getConnection()
							.disconnect();
				}
				if (changed) {
					this.app.getConnection().startAsync();
				}
			}
		}
		{
			// keep the stored sound/vibrate bits for cells that were never created
			int flags = 0;
			final int old = app.getAlertFlags();
			if (this.alertSoundCell != null) {
				if (this.alertSoundCell.checkBox.isOn()) {
					flags = flags
							| 0x10;
				}
			} else {
				// & binds tighter than ^, and flags has no 0x10 bit yet, so this copies the stored
				// bit. For example, with old 0x14, no sound cell and vibrate off, flags ends as
				// 0x10 and is saved.
				flags = flags ^ old
						& 0x10;
			}
			if (this.alertVibrateCell != null) {
				if (this.alertVibrateCell.checkBox.isOn()) {
					flags = flags
							| 4;
				}
			} else {
				flags = flags ^ old
						& 4;
			}
			if (flags != old) {
				this.app.setAlertFlags(flags);
			}
		}
		dismiss();
	}

	/**
	 * Actions 0, 1 and 4 go to the table model; 7, 8 and 9 close the form. Any key not reported
	 * handled, including ones that closed the form, is then passed to the superclass.
	 */
	public final boolean handleKey(int keyCode, int action) {
		boolean processed = false;
		switch (action) {
		case 0:
		case 1:
		case 4:
			KeyHandler keyHandler = getModel();
			if (keyHandler != null) {
				processed = keyHandler.handleKey(keyCode, action);
			}
			break;
		case 7:
		case 8:
		case 9:
			this.onExit();
			break;
		}
		if (!processed) {
			processed = super.handleKey(keyCode, action);
		}
		return processed;
	}

	public final boolean onCellClick(TableView tableModel, int p, int q) {
		return true;
	}

	public final void onCellChanged(TableView tableModel, int section, int row) {
		System.out.println(section);
		System.out.println(row);
	}

	public final void onEvent(CheckBox box) {
		
	}

}
