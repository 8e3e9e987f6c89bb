// Stand-in for the phone's contacts provider (authority com.android.contacts): people with one phone number each,
// answering the two queries the app makes: all contacts (_id, display_name) and the phones of one contact
// (selection contact_id=<id>, column data1). It keeps the cursors it handed out, so that a test can see them closed.
package com.selnevex.stubs.iot;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.provider.ContactsContract;

import org.robolectric.Robolectric;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class PhoneContacts extends ContentProvider {
    private static final List<Cursor> cursors = new CopyOnWriteArrayList<>();
    private final List<String[]> people = new ArrayList<>();

    /** Puts the provider in place with these people: name, number, name, number, ... */
    public static void install(String... namesAndNumbers) {
        cursors.clear();
        PhoneContacts contacts = Robolectric.setupContentProvider(PhoneContacts.class, ContactsContract.AUTHORITY);
        for (int i = 0; i < namesAndNumbers.length; i += 2) {
            contacts.people.add(new String[]{namesAndNumbers[i], namesAndNumbers[i + 1]});
        }
    }

    /** Whether every cursor handed out since install is closed. */
    public static boolean allClosed() {
        return cursors.stream().allMatch(Cursor::isClosed);
    }

    @Override
    public boolean onCreate() {
        return true;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        if (uri.equals(ContactsContract.Contacts.CONTENT_URI)) {
            MatrixCursor cursor = new MatrixCursor(new String[]{ContactsContract.Contacts._ID, ContactsContract.Contacts.DISPLAY_NAME});
            for (int i = 0; i < people.size(); i++) {
                cursor.addRow(new Object[]{i + 1, people.get(i)[0]});
            }
            cursors.add(cursor);
            return cursor;
        }
        if (uri.equals(ContactsContract.CommonDataKinds.Phone.CONTENT_URI)) {
            MatrixCursor cursor = new MatrixCursor(new String[]{ContactsContract.CommonDataKinds.Phone.CONTACT_ID, ContactsContract.CommonDataKinds.Phone.DATA});
            int id = Integer.parseInt(selection.substring(selection.indexOf('=') + 1).trim());
            if (id >= 1 && id <= people.size()) {
                cursor.addRow(new Object[]{id, people.get(id - 1)[1]});
            }
            cursors.add(cursor);
            return cursor;
        }
        return null;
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
