// Stand-in for the system media provider (MediaStore.AUTHORITY); not the real provider, and not in
// the app's manifest: tests register it with Robolectric. It lists the .jpg, .jpeg and .png files
// under external storage as rows of _id, _data (the path) and datetaken (last modified, in ms).
package com.android.providers.media;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.Environment;
import android.os.ParcelFileDescriptor;

import java.io.File;
import java.io.FileNotFoundException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public class MediaStoreProvider extends ContentProvider {

    private static final String[] COLUMNS = {"_id", "_data", "datetaken"};

    @Override
    public boolean onCreate() {
        return true;
    }

    /** Supports a null projection, a sort order of "column [ASC|DESC]" and a .../<id> Uri. */
    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs,
                        String sortOrder) {
        // selection and selectionArgs are ignored, so each query returns every image row, or the
        // one named by a trailing id, whereas the system media provider filters rows by them.
        List<Object[]> rows = rows(uri);
        if (sortOrder != null && !sortOrder.trim().isEmpty()) {
            String[] parts = sortOrder.trim().split("\\s+");
            final int column = indexOf(parts[0]);
            final boolean desc = parts.length > 1 && parts[1].equalsIgnoreCase("DESC");
            Collections.sort(rows, new Comparator<Object[]>() {
                @Override
                @SuppressWarnings("unchecked")
                public int compare(Object[] a, Object[] b) {
                    int c = ((Comparable<Object>) a[column]).compareTo(b[column]);
                    return desc ? -c : c;
                }
            });
        }
        String[] names = projection != null ? projection : COLUMNS;
        MatrixCursor cursor = new MatrixCursor(names);
        for (Object[] row : rows) {
            Object[] values = new Object[names.length];
            for (int i = 0; i < names.length; i++) {
                values[i] = row[indexOf(names[i])];
            }
            cursor.addRow(values);
        }
        return cursor;
    }

    @Override
    public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
        List<Object[]> rows = rows(uri);
        if (rows.size() != 1) {
            throw new FileNotFoundException(uri.toString());
        }
        return ParcelFileDescriptor.open(new File((String) rows.get(0)[1]),
                ParcelFileDescriptor.MODE_READ_ONLY);
    }

    /** All image rows, ids counted from 1 in path order; only the one named when uri ends in an id. */
    private List<Object[]> rows(Uri uri) {
        List<File> files = new ArrayList<>();
        collect(Environment.getExternalStorageDirectory(), files);
        Collections.sort(files);
        String last = uri.getLastPathSegment();
        long wanted = last != null && last.matches("\\d+") ? Long.parseLong(last) : -1;
        List<Object[]> rows = new ArrayList<>();
        for (int i = 0; i < files.size(); i++) {
            if (wanted == -1 || wanted == i + 1) {
                File f = files.get(i);
                rows.add(new Object[]{(long) (i + 1), f.getAbsolutePath(), f.lastModified()});
            }
        }
        return rows;
    }

    private static void collect(File dir, List<File> out) {
        File[] files = dir.listFiles();
        if (files == null) {
            return;
        }
        for (File f : files) {
            String name = f.getName();
            if (f.isDirectory()) {
                collect(f, out);
            } else if (name.endsWith(".jpg") || name.endsWith(".jpeg") || name.endsWith(".png")) {
                out.add(f);
            }
        }
    }

    private static int indexOf(String column) {
        for (int i = 0; i < COLUMNS.length; i++) {
            if (COLUMNS[i].equals(column)) {
                return i;
            }
        }
        throw new IllegalArgumentException("Unknown column: " + column);
    }

    @Override
    public String getType(Uri uri) {
        return null;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        // Stores nothing and returns null, and delete and update below change nothing and return
        // 0, unlike the system provider, which writes to its database.
        return null;
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        return 0;
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        return 0;
    }
}
