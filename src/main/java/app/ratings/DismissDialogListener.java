/*
 * Click listener that dismisses the dialog it was built with, whatever view is clicked.
 */
package app.ratings;

import android.app.Dialog;
import android.view.View;

public final class DismissDialogListener implements View.OnClickListener {
    public final Dialog dialog;
    public DismissDialogListener(Dialog dialog) { this.dialog = dialog; }

    @Override
    public final void onClick(View view) { this.dialog.dismiss(); }
}
