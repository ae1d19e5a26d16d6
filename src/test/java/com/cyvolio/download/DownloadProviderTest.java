/*
 * Tests of DownloadProvider together with DownloadManager's query and config helpers. Rows are
 * inserted straight through the ContentResolver, then read back raw or through CursorTranslator,
 * which maps the stored values to the columns the tests check. The config test checks the
 * precedence: a numeric config row beats the device setting, which beats the default. The
 * task-group test checks the group_id filter and the refusal of unknown paths.
 */
package com.cyvolio.download;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;
import android.provider.Settings;

import com.android.providers.downloads.DownloadProvider;

import org.junit.Test;

import java.io.File;
import java.util.Arrays;
import java.util.List;

public class DownloadProviderTest extends LibraryTestBase {
    /**
     * Used both as a Settings.System name and as a config _key.
     */
    private static final String BT_KEY = "com.cyvolio.download.RECOMMENDED_MAX_CONCURRENT_BT_SUB_DOWNLOADS";

    /**
     * Returns the new row's _id parsed from the URI that insert returns; deleted and group_id are
     * stored as given, so tests can make soft-deleted and grouped rows.
     */
    private long insertDownload(DownloadManager manager, int status, int destination, String data, int deleted, long groupId) {
        ContentValues values = new ContentValues();
        values.put("status", status);
        values.put("destination", destination);
        values.put("_data", data);
        values.put("deleted", deleted);
        values.put("group_id", groupId);
        return ContentUris.parseId(app.getContentResolver().insert(manager.getBaseUri(), values));
    }

    private Cursor queryTranslated(DownloadManager manager, Uri uri, String selection, String[] selectionArgs) {
        // Sorted by _id, so rows come back in insert order.
        Cursor cursor = app.getContentResolver().query(uri, DownloadManager.PROJECTION, selection, selectionArgs, "_id");
        return new DownloadManager.CursorTranslator(cursor, manager.getBaseUri());
    }

    @Test
    public void downloadRowsReadThroughQueryAndCursorTranslator() {
        DownloadManager manager = DownloadManager.getInstance(app);
        long running = insertDownload(manager, 192, 0, "/sdcard/a.bin", 0, 0);
        long paused = insertDownload(manager, 195, 1, null, 0, 0);
        long deleted = insertDownload(manager, 192, 0, null, 1, 0);
        long failed = insertDownload(manager, 404, 1, null, 0, 0);

        DownloadManager.Query query = new DownloadManager.Query();
        query.ids = new long[]{running, paused, deleted};
        List<Long> ids = Arrays.asList(running, paused, deleted);
        // Three ids are asked for, but the count of two shows that the where clause leaves out the
        // row inserted with deleted = 1; toStringArray supplies one argument per id.
        Cursor cursor = queryTranslated(manager, manager.getBaseUri(), query.buildWhereClause(), DownloadManager.toStringArray(ids));
        assertEquals(2, cursor.getCount());
        cursor.moveToFirst();
        assertEquals(running, cursor.getLong(cursor.getColumnIndex("_id")));
        // Stored status 192 reads as 2 through the translator, and status_original keeps the
        // stored value.
        assertEquals(2, cursor.getInt(cursor.getColumnIndex("status")));
        assertEquals(192, cursor.getInt(cursor.getColumnIndex("status_original")));
        assertEquals("file:///sdcard/a.bin", cursor.getString(cursor.getColumnIndex("local_uri")));
        cursor.moveToNext();
        assertEquals(2, cursor.getInt(cursor.getColumnIndex("reason")));
        // With no _data, local_uri falls back to the row's content URI.
        assertEquals(manager.getUriForId(paused).toString(), cursor.getString(cursor.getColumnIndex("local_uri")));

        // A single-row URI makes the provider add _id = ?, so exactly one row comes back without
        // any selection.
        Cursor failedRow = queryTranslated(manager, manager.getUriForId(failed), null, null);
        assertEquals(1, failedRow.getCount());
        failedRow.moveToFirst();
        assertEquals(1012, failedRow.getInt(failedRow.getColumnIndex("reason")));
    }

    @Test
    public void configRowsAndDeviceSettingGiveBtSubDownloads() {
        DownloadManager manager = DownloadManager.getInstance(app);
        ContentResolver resolver = app.getContentResolver();
        // 3 comes back when neither the device setting nor a config row is present.
        assertEquals(3, manager.getMaxConcurrentBtSubDownloads());
        Settings.System.putInt(resolver, BT_KEY, 5);
        assertEquals(5, manager.getMaxConcurrentBtSubDownloads());
        ContentValues config = new ContentValues();
        config.put("_key", BT_KEY);
        config.put("_value", "7");
        resolver.insert(DownloadProvider.configUri, config);
        assertEquals(7, manager.getMaxConcurrentBtSubDownloads());
        config.put("_value", "many");
        // The same _key, so CONFLICT_REPLACE swaps 7 for a non-number, and the count falls back to
        // the device setting of 5.
        resolver.insert(DownloadProvider.configUri, config);
        assertEquals("many", manager.getConfigValue(BT_KEY, "none"));
        assertEquals(5, manager.getMaxConcurrentBtSubDownloads());
        assertEquals("none", manager.getConfigValue("absent", "none"));
    }

    @Test
    public void taskGroupUriListsItsGroupAndUnknownUrisAreRefused() {
        DownloadManager manager = DownloadManager.getInstance(app);
        long first = insertDownload(manager, 190, 1, null, 0, 8);
        insertDownload(manager, 190, 1, null, 0, 9);
        long second = insertDownload(manager, 190, 1, null, 0, 8);
        // getTaskGroupUri(8) addresses xl_task_group/8, so the provider adds group_id = ? with
        // "8", and the group-9 row is left out.
        Cursor group = app.getContentResolver().query(manager.getTaskGroupUri(8), new String[]{"_id"}, null, null, "_id");
        assertEquals(2, group.getCount());
        group.moveToFirst();
        assertEquals(first, group.getLong(0));
        group.moveToNext();
        assertEquals(second, group.getLong(0));
        Uri unknown = Uri.parse("content://" + DownloadProvider.authority + "/unknown");
        // getTable throws IllegalArgumentException for a path that matches nothing.
        assertThrows(IllegalArgumentException.class, () -> app.getContentResolver().query(unknown, null, null, null, null));
    }

    @Test
    public void createInstanceOpensTheDatabaseAtDbPath() {
        File dbFile = new File(app.getFilesDir(), "custom.db");
        DownloadManager manager = DownloadManager.createInstance(app, DownloadProvider.class, dbFile, null, null, null, null);
        // The file exists right after createInstance, so the database at dbFile was already opened
        // there.
        assertTrue(dbFile.exists());
        assertEquals(dbFile, manager.getDbPath(app));
    }
}
