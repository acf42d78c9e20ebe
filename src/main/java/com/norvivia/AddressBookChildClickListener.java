/*
 * Appends the tapped child's value to the share form's recipient field, separated by a comma, and
 * closes the picker dialog.
 */
package com.norvivia;

import android.view.View;
import android.widget.EditText;
import android.widget.ExpandableListView;

import java.util.ArrayList;

/**
 * Adds the chosen number or address to the share form's recipients, then closes the picker.
 */
final class AddressBookChildClickListener implements ExpandableListView.OnChildClickListener {
	private AddressBookDialog dialog;

	AddressBookChildClickListener(AddressBookDialog dialog) {
		this.dialog = dialog;
	}

	public final boolean onChildClick(ExpandableListView parent, View view, int groupPosition,
			int childPosition, long id) {
		ArrayList value = (ArrayList) parent.getExpandableListAdapter().getChild(groupPosition,
				childPosition);
		EditText recipients = this.dialog.shareActivity.recipientEdit;
		String text = recipients.getText().toString().trim();
		// A comma goes in only between entries. Empty text gives just c, text a gives a,c, and
		// text a, already ending in a comma also gives a,c.
		if (text.length() > 0 && !text.endsWith(","))
			text += ",";
		// Index 1 holds the number or address; index 0 holds its label.
		recipients.setText(text + value.get(1));
		this.dialog.cancel();
		// True marks the click as handled.
		return true;
	}
}
