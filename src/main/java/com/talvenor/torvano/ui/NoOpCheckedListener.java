/*
 * Checked-change listener with an empty callback; a box given it reacts to nothing.
 */
package com.talvenor.torvano.ui;

import android.widget.CompoundButton;

final public class NoOpCheckedListener implements CompoundButton.OnCheckedChangeListener {
	@Override
	public void onCheckedChanged(CompoundButton arg0, boolean arg1) {
	}
}
