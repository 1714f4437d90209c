package com.landanor.linkservice.approval;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.provider.CalendarContract.Events;
import android.provider.CalendarContract.Reminders;
import java.util.ArrayList;
import java.util.List;

/** The device's calendar, a plain stand-in: one calendar, with the events and reminders put into it. */
public class DeviceCalendar extends ContentProvider {
    /**
     * Package-private so tests can read what the app wrote.
     */
    final List<ContentValues> events = new ArrayList<>(), reminders = new ArrayList<>();
    /**
     * One counter for both lists, so an event and a reminder never share an id; the first insert
     * gets 1.
     */
    private long nextId = 1;

    @Override
    public boolean onCreate() {
        return true;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
        // A reminders query takes this branch as well and also gets the single calendar row.
        if (!uri.getPath().startsWith("/events")) {
            MatrixCursor calendars = new MatrixCursor(new String[]{Events._ID});
            calendars.addRow(new Object[]{1L});
            return calendars;
        }
        MatrixCursor out = new MatrixCursor(new String[]{Events._ID, Events.TITLE});
        for (ContentValues e : events) out.addRow(new Object[]{e.getAsLong(Events._ID), e.getAsString(Events.TITLE)});
        return out;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        // Copies the values, so later changes by the caller do not reach the stored row.
        ContentValues row = new ContentValues(values);
        row.put(Events._ID, nextId++);
        (uri.getPath().startsWith("/reminders") ? reminders : events).add(row);
        // For example, the first insert on an events uri returns that uri with /1 appended.
        return ContentUris.withAppendedId(uri, row.getAsLong(Events._ID));
    }

    @Override
    public int delete(Uri uri, String selection, String[] args) {
        long id = ContentUris.parseId(uri);
        int before = events.size();
        events.removeIf(e -> e.getAsLong(Events._ID) == id);
        // Reminders are matched on their EVENT_ID, not on their own _ID.
        reminders.removeIf(r -> r.getAsLong(Reminders.EVENT_ID) == id);
        // The count covers removed events only, not the reminders removed with them.
        return before - events.size();
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] args) {
        // Changes nothing and reports zero rows updated.
        return 0;
    }

    @Override
    public String getType(Uri uri) {
        return null;
    }

    List<String> titles() {
        List<String> out = new ArrayList<>();
        for (ContentValues e : events) out.add(e.getAsString(Events.TITLE));
        return out;
    }
}
