package unnamed;

/**
 * Told when an AlertDialog is answered, with the id of the button chosen: first just before the
 * dialog goes, then once it is gone.
 */
public interface DialogListener {
    void onWillDismissDialog(AlertDialog dialog, int result);

    void onDialogDismissed(AlertDialog dialog, int result);
}
