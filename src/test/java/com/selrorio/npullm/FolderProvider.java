/*
 * Answers DocumentsContract queries by treating each document id as an absolute file path on the
 * test machine, so a folder handed out by a picker can be browsed and read through content URIs.
 * query builds its rows with row, openFile opens the same path, and the write operations change
 * nothing.
 */
package com.selrorio.npullm;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.ParcelFileDescriptor;
import android.provider.DocumentsContract;
import android.provider.DocumentsContract.Document;

import java.io.File;
import java.io.FileNotFoundException;

import org.robolectric.Robolectric;

/**
 * Stands in for the system's documents provider: serves this machine's folders as document trees,
 * a document id a path. A plain ContentProvider that reads the DocumentsContract URIs itself, since
 * Robolectric's ContentResolver asks providers in the form DocumentsProvider refuses.
 */
public class FolderProvider extends ContentProvider {
    public static final String AUTHORITY = "com.selrorio.npullm.test.documents";

    /**
     * Registers the provider with Robolectric under AUTHORITY so that resolver calls for that
     * authority reach it.
     */
    static void register() {
        Robolectric.setupContentProvider(FolderProvider.class, AUTHORITY);
    }

    @Override
    public boolean onCreate() { return true; }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sortOrder) {
        // The cursor takes the caller's projection, and RowBuilder.add by column name drops any
        // column the projection does not list.
        MatrixCursor c = new MatrixCursor(projection);
        File doc = new File(DocumentsContract.getDocumentId(uri));
        // A URI ending in children lists the folder and any other URI gives one row for the
        // document itself; listFiles gives null for a non-folder or on a read error, which leaves
        // the cursor empty.
        File[] rows = "children".equals(uri.getLastPathSegment()) ? doc.listFiles() : new File[]{doc};
        if (rows != null) for (File f : rows) row(c, f);
        return c;
    }

    private static void row(MatrixCursor c, File f) {
        MatrixCursor.RowBuilder r = c.newRow();
        // The absolute path becomes the id, so a child's id fed back through getDocumentId names
        // the same file.
        r.add(Document.COLUMN_DOCUMENT_ID, f.getAbsolutePath());
        r.add(Document.COLUMN_DISPLAY_NAME, f.getName());
        r.add(Document.COLUMN_MIME_TYPE, f.isDirectory() ? Document.MIME_TYPE_DIR : "application/octet-stream");
        r.add(Document.COLUMN_LAST_MODIFIED, f.lastModified());
        r.add(Document.COLUMN_SIZE, f.length());
    }

    @Override
    public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
        // The mode is ignored, so every document opens read-only.
        return ParcelFileDescriptor.open(new File(DocumentsContract.getDocumentId(uri)), ParcelFileDescriptor.MODE_READ_ONLY);
    }

    @Override
    public String getType(Uri uri) { return null; }

    @Override
    public Uri insert(Uri uri, ContentValues values) { return null; }

    @Override
    public int delete(Uri uri, String selection, String[] args) { return 0; }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] args) { return 0; }
}
