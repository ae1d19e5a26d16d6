/*
 * Content provider that keeps the download library's rows in one SQLite database with two tables,
 * downloads and config. A static UriMatcher accepts any authority and picks the table from the
 * path. For my_downloads/<id> and xl_task_group/<id>, getSelection and getSelectionArgs add an
 * equality test on _id or group_id to the caller's where clause. setAuthority must run before
 * configUri is read. The database is opened only by the first query, insert, update or delete.
 */
package com.android.providers.downloads;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.net.Uri;

import com.cyvolio.download.DownloadManager;

/**
 * The library's downloads and config tables, kept in SQLite under the authority in use.
 */
public class DownloadProvider extends ContentProvider {
    /** The authority in use. */
    public static String authority;
    /** The config table's URI. */
    public static Uri configUri;

    /**
     * Match codes; only CONFIG selects the config table, and the other three all address the
     * downloads table.
     */
    private static final int MY_DOWNLOADS = 1;
    private static final int MY_DOWNLOADS_ID = 2;
    private static final int CONFIG = 3;
    private static final int TASK_GROUP = 4;
    private static final UriMatcher MATCHER = new UriMatcher(UriMatcher.NO_MATCH);

    static {
        // The "*" authority lets this one static matcher serve whatever authority setAuthority
        // chose; '#' accepts only digits, so my_downloads/abc matches nothing and is refused.
        MATCHER.addURI("*", "my_downloads", MY_DOWNLOADS);
        MATCHER.addURI("*", "my_downloads/#", MY_DOWNLOADS_ID);
        MATCHER.addURI("*", "config", CONFIG);
        MATCHER.addURI("*", "xl_task_group/#", TASK_GROUP);
    }

    private SQLiteOpenHelper openHelper;

    public static void setAuthority(String authority) {
        DownloadProvider.authority = authority;
        configUri = Uri.parse("content://" + authority + "/config");
    }

    @Override
    public boolean onCreate() {
        // Nothing is opened here; getDatabase builds the helper on first use, when getContext is
        // certain to be set.
        return true;
    }

    /**
     * Opens on first use the file that the db_path preference names, or downloads.db in the
     * app's database folder when there is none.
     */
    private synchronized SQLiteDatabase getDatabase() {
        // The method is synchronized, so concurrent first calls build only one helper; db_path is
        // read once, and a later change to the preference doesn't reach this instance.
        if (this.openHelper == null) {
            String dbPath = getContext().getSharedPreferences("DownloadManager", Context.MODE_PRIVATE).getString("db_path", null);
            // The version stays 1, so onCreate runs only for a new file, and an existing file
            // keeps the schema it was made with.
            this.openHelper = new SQLiteOpenHelper(getContext(), dbPath != null ? dbPath : "downloads.db", null, 1) {
                @Override
                public void onCreate(SQLiteDatabase db) {
                    // Every plain column of DownloadManager.PROJECTION; aliases and constants
                    // are computed when read. group_id is an integer so that the text id bound
                    // for xl_task_group/<id> matches it.
                    StringBuilder sql = new StringBuilder("CREATE TABLE downloads(_id INTEGER PRIMARY KEY, deleted INTEGER DEFAULT 0, group_id INTEGER");
                    for (String column : DownloadManager.PROJECTION) {
                        // Skips the two columns declared above, computed expressions containing "
                        // AS ", and quoted constants; every other name becomes a column with no
                        // declared type.
                        if (!column.equals("_id") && !column.equals("group_id") && !column.contains(" AS ") && !column.contains("'")) {
                            sql.append(", ").append(column);
                        }
                    }
                    db.execSQL(sql.append(")").toString());
                    db.execSQL("CREATE TABLE config(_key TEXT PRIMARY KEY, _value TEXT)");
                }

                @Override
                public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
                }
            };
        }
        // Creates the file on the first call; later calls reuse the helper's open database.
        return this.openHelper.getWritableDatabase();
    }

    private static String getTable(Uri uri) {
        int match = MATCHER.match(uri);
        if (match == UriMatcher.NO_MATCH) {
            throw new IllegalArgumentException("Unknown URI: " + uri);
        }
        // Every match other than CONFIG, task groups included, goes to downloads.
        return match == CONFIG ? "config" : "downloads";
    }

    /** The column that the URI's trailing id names, or null when it has none. */
    private static String getIdColumn(Uri uri) {
        int match = MATCHER.match(uri);
        return match == MY_DOWNLOADS_ID ? "_id" : match == TASK_GROUP ? "group_id" : null;
    }

    private static String getSelection(Uri uri, String selection) {
        String idColumn = getIdColumn(uri);
        // concatenateWhere joins both parts with AND in parentheses; e.g. selection "status = ?"
        // on my_downloads/5 becomes (status = ?) AND (_id = ?), and a null selection leaves just
        // _id = ?.
        return idColumn == null ? selection : DatabaseUtils.concatenateWhere(selection, idColumn + " = ?");
    }

    private static String[] getSelectionArgs(Uri uri, String[] selectionArgs) {
        // The id is appended last so it lines up with the ? that concatenateWhere put last; e.g.
        // args {"192"} on my_downloads/5 become {"192", "5"}.
        return getIdColumn(uri) == null ? selectionArgs : DatabaseUtils.appendSelectionArgs(selectionArgs, new String[]{uri.getLastPathSegment()});
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        // No groupBy or having; the id scoping above applies to reads exactly as it does to update
        // and delete.
        return getDatabase().query(getTable(uri), projection, getSelection(uri, selection), getSelectionArgs(uri, selectionArgs), null, null, sortOrder);
    }

    @Override
    public String getType(Uri uri) {
        return null;
    }

    /**
     * A key or id that is already there has its row replaced. The returned URI is the row's
     * under my_downloads, or the config URI with the new row id.
     */
    @Override
    public Uri insert(Uri uri, ContentValues values) {
        String table = getTable(uri);
        // A copy, so the id put below never changes the caller's ContentValues.
        ContentValues row = new ContentValues(values);
        String idColumn = getIdColumn(uri);
        if (idColumn != null) {
            // For my_downloads/<id> the id fills _id, and for xl_task_group/<id> it fills
            // group_id; a digit string too long for a long still throws NumberFormatException.
            row.put(idColumn, Long.parseLong(uri.getLastPathSegment()));
        }
        // CONFLICT_REPLACE removes a row that clashes on the primary key (_key or _id) before
        // inserting, so writing a config key twice keeps only the last value; -1 means the insert
        // failed.
        long rowId = getDatabase().insertWithOnConflict(table, null, row, SQLiteDatabase.CONFLICT_REPLACE);
        if (rowId == -1) {
            return null;
        }
        // For config the number appended below is SQLite's rowid, since _key is text.
        Uri tableUri = table.equals("config") ? uri : Uri.parse("content://" + uri.getAuthority() + "/my_downloads");
        return ContentUris.withAppendedId(tableUri, rowId);
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        // Scoped like query, so an update on my_downloads/5 touches row 5 at most, even with a
        // null selection.
        return getDatabase().update(getTable(uri), values, getSelection(uri, selection), getSelectionArgs(uri, selectionArgs));
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        return getDatabase().delete(getTable(uri), getSelection(uri, selection), getSelectionArgs(uri, selectionArgs));
    }
}
