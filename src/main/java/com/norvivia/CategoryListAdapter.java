/*
 * Feeds the share form's contacts to an ExpandableListView. Groups follow the order of
 * shareActivity.contactIds and are looked up in contactsById; a group's children are its contact's
 * value lists. The lists are read on each call, and every row is a plain TextView.
 */
package com.norvivia;

import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.TextView;

import java.util.ArrayList;

/**
 * Lists the share form's contacts, in the order they were read, each with its numbers and
 * addresses as children.
 */
final class CategoryListAdapter extends BaseExpandableListAdapter {
	private AddressBookDialog dialog;

	CategoryListAdapter(AddressBookDialog dialog, String sdkVersion) {
		this.dialog = dialog;
	}

	public final int getGroupCount() {
		return this.dialog.shareActivity.contactIds.size();
	}

	public final int getChildrenCount(int groupPosition) {
		return getGroup(groupPosition).values.size();
	}

	public final ContactEntry getGroup(int groupPosition) {
		ShareActivity activity = this.dialog.shareActivity;
		// The id at this position in contactIds selects the entry from contactsById.
		return activity.contactsById.get(activity.contactIds.get(groupPosition));
	}

	/**
	 * A list of the label and the number or address.
	 */
	public final ArrayList getChild(int groupPosition, int childPosition) {
		return (ArrayList) getGroup(groupPosition).values.get(childPosition);
	}

	public final long getGroupId(int groupPosition) {
		// Positions serve as ids, which is why hasStableIds reports false.
		return groupPosition;
	}

	public final long getChildId(int groupPosition, int childPosition) {
		return childPosition;
	}

	public final boolean hasStableIds() {
		return false;
	}

	public final View getGroupView(int groupPosition, boolean isExpanded, View convertView,
			ViewGroup parent) {
		// A new TextView is built for each row, and convertView is not reused.
		TextView view = createText(parent);
		view.setText(getGroup(groupPosition).displayName);
		return view;
	}

	public final View getChildView(int groupPosition, int childPosition, boolean isLastChild,
			View convertView, ViewGroup parent) {
		ArrayList value = getChild(groupPosition, childPosition);
		TextView view = createText(parent);
		// Shows the label, a full-width colon, then the number or address.
		view.setText(value.get(0) + "：" + value.get(1));
		return view;
	}

	public final boolean isChildSelectable(int groupPosition, int childPosition) {
		return true;
	}

	private TextView createText(ViewGroup parent) {
		TextView view = new TextView(parent.getContext());
		// The left padding leaves room for the group indicator.
		view.setPadding(60, 12, 10, 12);
		return view;
	}
}
