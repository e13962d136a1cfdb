/*
 * Holds image rows in a list where row n has id n and sits at index n − 1, and writes each photo's
 * JPEG into a temporary folder under that id. install registers the provider with Robolectric
 * under MediaStore.AUTHORITY, which runs onCreate. add inserts through the content resolver, which
 * lands in insert, then writes the file; the app's queries and file opens reach query and
 * openFile.
 */
package com.zallalin.live.stickers;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.ParcelFileDescriptor;
import android.provider.MediaStore;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import org.robolectric.Robolectric;

/**
 * The host's part: Robolectric has no media store, so this one stands in for Android's media
 * provider in the tests. It keeps MediaStore.Images rows in memory and their files in a folder.
 */
public class FakeMediaStore extends ContentProvider {
    /**
     * Rows in insertion order; the id of a row is its index plus one.
     */
    final List<ContentValues> rows = new ArrayList<>();
    private File folder;

    static FakeMediaStore install() {
        return Robolectric.setupContentProvider(FakeMediaStore.class, MediaStore.AUTHORITY);
    }

    @Override
    public boolean onCreate() {
        try {
            // Each created provider gets a new temporary folder, so files from earlier tests are
            // not seen.
            folder = Files.createTempDirectory("media").toFile();
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
        return true;
    }

    File file(long id) {
        return new File(folder, id + ".jpg");
    }

    ContentValues row(long id) {
        // Id 1 is index 0; an id with no row throws IndexOutOfBoundsException.
        return rows.get((int) id - 1);
    }

    /** Adds a photo as the device's camera would: a row, then its JPEG file. Returns its id. */
    long add(Bitmap photo) throws IOException {
        // Going through the resolver returns a Uri that carries the id given by insert.
        Uri uri = getContext().getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, new ContentValues());
        long id = ContentUris.parseId(uri);
        try (OutputStream out = new FileOutputStream(file(id))) {
            photo.compress(Bitmap.CompressFormat.JPEG, 100, out);
        }
        return id;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        ContentValues row = new ContentValues(values);
        // Ids count up from 1 and DATE_ADDED repeats the id, so a later photo always has a later
        // date; with no deletes, ids never repeat.
        long id = rows.size() + 1;
        row.put(MediaStore.Images.Media._ID, id);
        row.put(MediaStore.Images.Media.DATE_ADDED, id);
        rows.add(row);
        return ContentUris.withAppendedId(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, id);
    }

    /** All rows, newest first. */
    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        // Selection and sortOrder are ignored; rows come out last-inserted first, and a column a
        // row lacks reads as null.
        MatrixCursor cursor = new MatrixCursor(projection);
        for (int i = rows.size() - 1; i >= 0; i--) {
            Object[] values = new Object[projection.length];
            for (int c = 0; c < projection.length; c++) {
                values[c] = rows.get(i).get(projection[c]);
            }
            cursor.addRow(values);
        }
        return cursor;
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        // Merges the values into the row named by the Uri's id and reports one row changed.
        row(ContentUris.parseId(uri)).putAll(values);
        return 1;
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        return 0;
    }

    @Override
    public String getType(Uri uri) {
        return "image/jpeg";
    }

    @Override
    public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
        // The mode string, such as "r", is turned into open flags for the photo's file.
        return ParcelFileDescriptor.open(file(ContentUris.parseId(uri)), ParcelFileDescriptor.parseMode(mode));
    }
}
