/*
 * A plain holder: displayName starts null, and values starts as an empty list that
 * CategoryListAdapter reads as the contact's children.
 */
package com.norvivia;

import java.util.ArrayList;

/**
 * One contact of the share form's picker. Each value is a list of a label and a number or
 * address.
 */
final class ContactEntry {
	String displayName;
	ArrayList values = new ArrayList();

	ContactEntry(ShareActivity activity) {
	}
}
