/*
 * Adapts a dialog button to a View listener: any button press passes the name EditText to that
 * listener as the clicked view.
 */
package dialogs;

import android.content.DialogInterface;
import android.view.View;
import android.widget.EditText;

/**
 * The OK button of the template name dialog: hands the name field to the given listener.
 */
public final class SaveTemplateListener implements DialogInterface.OnClickListener {
	public final View.OnClickListener listener;
	public final EditText nameEdit;

	public SaveTemplateListener(View.OnClickListener listener, EditText nameEdit) {
		this.listener = listener;
		this.nameEdit = nameEdit;
	}

	@Override
	public final void onClick(DialogInterface dialog, int which) {
		listener.onClick(nameEdit);
	}
}
