/*
 * Keeps its rows in plain lists filled by addContact, addPhone and addEmail. addContact must come
 * first, since phone and email rows copy the name known when they are added.
 */
package com.norvivia.stubs;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Stand-in for the device's contacts, a host component: a provider for the authority
 * com.android.contacts that serves the contacts, data/phones and data/emails rows, with the
 * columns the share form reads, from the contacts it is given. Under the old authority contacts it
 * serves the same phones and emails as the phones and contact_methods rows.
 */
public final class StubContactsProvider extends ContentProvider {
	private final List<Map<String, String>> contacts = new ArrayList<Map<String, String>>();
	private final List<Map<String, String>> phones = new ArrayList<Map<String, String>>();
	private final List<Map<String, String>> emails = new ArrayList<Map<String, String>>();
	private final Map<String, String> names = new HashMap<String, String>();

	public void addContact(String id, String name) {
		names.put(id, name);
		contacts.add(row("_id", id, "display_name", name));
	}

	/** type is the data2 column: 1 home, 2 mobile, 3 work and so on. */
	public void addPhone(String contactId, String number, String type) {
		phones.add(row("data1", number, "contact_id", contactId, "data2", type, "display_name",
				names.get(contactId), "number", number, "person", contactId, "type", type, "name",
				names.get(contactId)));
	}

	public void addEmail(String contactId, String address, String type) {
		emails.add(row("data1", address, "contact_id", contactId, "data2", type, "display_name",
				names.get(contactId), "data", address, "person", contactId, "kind", "1", "type", type,
				"name", names.get(contactId)));
	}

	@Override
	public boolean onCreate() {
		return true;
	}

	@Override
	public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs,
			String sortOrder) {
		// Selection, its arguments and the sort order are ignored here, unlike the real contacts
		// provider, which filters and sorts by them.
		List<Map<String, String>> rows;
		String path = uri.getPath();
		if (path.equals("/contacts"))
			rows = contacts;
		else if (path.equals("/data/phones") || path.equals("/phones"))
			rows = phones;
		else if (path.equals("/data/emails") || path.equals("/contact_methods"))
			rows = emails;
		else
			return null;
		MatrixCursor cursor = new MatrixCursor(projection);
		for (Map<String, String> row : rows) {
			Object[] values = new Object[projection.length];
			for (int i = 0; i < projection.length; i++)
				values[i] = row.get(projection[i]);
			cursor.addRow(values);
		}
		return cursor;
	}

	private static Map<String, String> row(String... pairs) {
		Map<String, String> row = new HashMap<String, String>();
		for (int i = 0; i < pairs.length; i += 2)
			row.put(pairs[i], pairs[i + 1]);
		return row;
	}

	@Override
	public String getType(Uri uri) {
		return null;
	}

	@Override
	public Uri insert(Uri uri, ContentValues values) {
		throw new UnsupportedOperationException();
	}

	@Override
	public int delete(Uri uri, String selection, String[] selectionArgs) {
		throw new UnsupportedOperationException();
	}

	@Override
	public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
		throw new UnsupportedOperationException();
	}
}
