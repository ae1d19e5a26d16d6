/*
 * Sets up one process-wide client for a download content provider and reads its rows.
 * createInstance builds that instance under the class lock. It loads logging settings from an ini
 * file in external storage, resolves the provider authority, points baseUri at the provider's
 * my_downloads table, records the app version and database path, queries the provider once and
 * starts ServiceHelper; later calls return the same instance. Static helpers build id selections
 * and split id lists into chunks of 500, and CursorTranslator rewrites status columns into
 * android.app.DownloadManager status and reason codes. Query builds a where clause that leaves out
 * deleted rows.
 */
package com.cyvolio.download;

import static android.app.DownloadManager.ERROR_CANNOT_RESUME;
import static android.app.DownloadManager.ERROR_DEVICE_NOT_FOUND;
import static android.app.DownloadManager.ERROR_FILE_ALREADY_EXISTS;
import static android.app.DownloadManager.ERROR_FILE_ERROR;
import static android.app.DownloadManager.ERROR_HTTP_DATA_ERROR;
import static android.app.DownloadManager.ERROR_INSUFFICIENT_SPACE;
import static android.app.DownloadManager.ERROR_TOO_MANY_REDIRECTS;
import static android.app.DownloadManager.ERROR_UNHANDLED_HTTP_CODE;
import static android.app.DownloadManager.ERROR_UNKNOWN;
import static android.app.DownloadManager.PAUSED_QUEUED_FOR_WIFI;
import static android.app.DownloadManager.PAUSED_UNKNOWN;
import static android.app.DownloadManager.PAUSED_WAITING_FOR_NETWORK;
import static android.app.DownloadManager.PAUSED_WAITING_TO_RETRY;
import static android.app.DownloadManager.STATUS_FAILED;
import static android.app.DownloadManager.STATUS_PAUSED;
import static android.app.DownloadManager.STATUS_PENDING;
import static android.app.DownloadManager.STATUS_RUNNING;
import static android.app.DownloadManager.STATUS_SUCCESSFUL;

import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ProviderInfo;
import android.database.Cursor;
import android.database.CursorWrapper;
import android.net.Uri;
import android.os.Environment;
import android.text.TextUtils;

import com.android.providers.downloads.DownloadProvider;
import com.cyvolio.download.proguard.AppInfo;
import com.cyvolio.download.proguard.CrashHandler;
import com.cyvolio.download.proguard.DownloadException;
import com.cyvolio.download.proguard.ServiceHelper;
import com.cyvolio.download.proguard.SettingsReader;
import com.cyvolio.util.XLLog;

import java.io.File;
import java.io.FileInputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Executors;

public class DownloadManager {
    /**
     * Column list for download queries. Several entries give one column a second name, such as
     * _data AS local_filename, so a row can be read by either name. The reason, local_uri and
     * status_original columns get their values from CursorTranslator, which computes them from
     * status, destination, local_filename and _id.
     */
    public static final String[] PROJECTION = {"_id", "_data", "_data AS local_filename", "mediaprovider_uri", "destination", "title", "description", "uri", "status", "hint", "mimetype", "mimetype AS media_type", "total_bytes", "total_bytes AS total_size", "lastmod", "lastmod AS last_modified_timestamp", "current_bytes", "current_bytes AS bytes_so_far", "total_file_count", "download_file_count", "download_speed", "origin_speed", "p2s_speed", "addition_vip_speed", "cid", "gcid", "errorMsg", "extra", "allow_write", "allow_auto_resume", "allow_res_types", "apk_version", "apk_package", "vip_receive_size", "vip_status", "vip_errno", "vip_trial_status", "vip_trial_errno", "addition_lx_speed", "lx_receive_size", "lx_status", "lx_progress", "p2p_speed", "p2p_receive_size", "p2s_receive_size", "origin_receive_size", "task_type", "group_id", "res_total", "res_used_total", "etag", "xunlei_spdy", "bt_select_set", "is_vip_speedup", "is_lx_speedup", "create_time", "download_duration", "dcdn_speed", "dcdn_receive_size", "is_visible_in_downloads_ui", "is_dcdn_speedup", "custom_flags", "range_info", "group_priority", "task_token", "product_type", "acc_type", "slow_acc_speed", "slow_acc_status", "slow_acc_errno", "fm_state", "cdn_speed", "lan_acc_state", "origin_errcode", "task_type_ext", "priority", "premium_emergency", "premium_bytes", "premium_using", "premium_count", "'placeholder' AS local_uri", "'placeholder' AS reason", "'placeholder' AS status_original"};
    /**
     * Single shared instance, set once by createInstance under the DownloadManager class lock and
     * never cleared in this class.
     */
    public static DownloadManager instance = null;
    public Context context;
    public ContentResolver contentResolver;
    public String downloadLibPath;
    public Uri baseUri;
    /**
     * Kept only when a downloadLibPath was given; otherwise it stays null.
     */
    public IDownloadlibSdkInitObserver initObserver;

    /**
     * Rejects a null resolver, a null base URI or an empty package name before storing anything;
     * the package name is only checked, never kept.
     */
    public DownloadManager(ContentResolver contentResolver, String packageName, Uri baseUri, String downloadLibPath, IDownloadlibSdkInitObserver initObserver) {
        Executors.newSingleThreadExecutor();
        this.downloadLibPath = null;
        if (baseUri == null || contentResolver == null || TextUtils.isEmpty(packageName)) {
            throw new IllegalArgumentException("input param can't be null");
        }
        this.baseUri = baseUri;
        this.contentResolver = contentResolver;
        this.downloadLibPath = downloadLibPath;
        // The observer is stored only together with a library path, so passing a null path drops
        // the observer.
        if (this.downloadLibPath != null) {
            this.initObserver = initObserver;
        }
    }

    /**
     * Resolution order is the manifest provider whose class is DownloadProvider (mode 1), then
     * DownloadProvider.authority when non-empty (mode 2), then the package name (mode 3). The mode
     * number in the exception tells which source was used last.
     */
    public static String getAuthority(Context context) {
        ProviderInfo p = null;
        ProviderInfo[] providers = null;
        try {
            // Without PackageManager.GET_PROVIDERS, providers comes back null. A
            // failed lookup leaves providers null, so the fallbacks apply.
            providers = context.getApplicationContext().getPackageManager().getPackageInfo(context.getApplicationContext().getPackageName(), PackageManager.GET_PROVIDERS).providers;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        // Linear scan for the first provider whose class name equals DownloadProvider's exact
        // name; a subclass registered under its own class name does not match.
        if (providers != null) {
            int i = 0;
            while (true) {
                if (i < providers.length) {
                    if (TextUtils.equals(providers[i].name, DownloadProvider.class.getName())) {
                        p = providers[i];
                        break;
                    }
                    i++;
                } else {
                    break;
                }
            }
        }
        String authority = null;
        int authorityMode = 3;
        // A matched provider with an empty authority counts as no match and falls through to the
        // static DownloadProvider.authority.
        if (p == null || TextUtils.isEmpty(p.authority)) {
            if (!TextUtils.isEmpty(DownloadProvider.authority)) {
                authority = DownloadProvider.authority;
                authorityMode = 2;
            } else {
                authority = context.getPackageName();
            }
        } else {
            authority = p.authority;
            authorityMode = 1;
        }
        // Modes 1 and 2 are chosen only with a non-empty authority, so only the package-name
        // fallback can reach the exception, which then reports mode 3.
        if (!TextUtils.isEmpty(authority)) {
            return authority;
        }
        StringBuilder sb = new StringBuilder();
        sb.append("DownloadProvider authority is invalid, authorityMode:");
        sb.append(authorityMode);
        throw new IllegalArgumentException(sb.toString());
    }

    /**
     * Emits one "_id = ?" per id joined by OR; three ids give (_id = ? OR _id = ? OR _id = ? ),
     * and an empty list gives (). The values go separately as selection arguments, in the order
     * toStringArray produces them.
     */
    public static String buildIdSelection(List<Long> idList) {
        StringBuilder selection = new StringBuilder();
        selection.append("(");
        for (int i = 0; i < idList.size(); i++) {
            if (i > 0) {
                selection.append("OR ");
            }
            selection.append("_id");
            selection.append(" = ? ");
        }
        selection.append(")");
        return selection.toString();
    }

    /**
     * Looks for the log ini file in the app's external files directory, or in shared external
     * storage when that is unavailable, and copies recognised keys into XLLog.config.
     * XLLog.configDir is set whether or not the file exists.
     */
    public static void initLogging(Context ctxt) {
        File externalDir = ctxt.getExternalFilesDir(null);
        if (externalDir == null) {
            externalDir = Environment.getExternalStorageDirectory();
        }
        File configFile = new File(externalDir.getPath(), "xunlei_ds_log.ini");
        String logConfigDir = externalDir.getPath();
        XLLog.configDir = logConfigDir;
        XLLog.LogConfig LOG_CONFIG = XLLog.config;
        String logConfigFilePath = configFile.getPath();
        boolean configLoaded = false;
        File logConfigFile = new File(logConfigFilePath);
        if (logConfigFile.exists()) {
            // Parses one byte at a time as KEY=VALUE lines. Spaces and tabs are dropped
            // everywhere, even inside values, and an entry takes effect only when a line break
            // follows it, so a last line without a newline is not applied.
            try (FileInputStream ins = new FileInputStream(logConfigFile)) {
                StringBuilder key = new StringBuilder();
                StringBuilder value = new StringBuilder();
                String valueTo = "";
                while (true) {
                    int t = ins.read();
                    if (t == -1) {
                        break;
                    }
                    // '#' starts a comment only before any key text; once a key has begun, '#' is
                    // kept as part of the key or value.
                    if (key.length() == 0 && t == '#') {
                        // a line starting with '#' is a comment; skip to its end
                        int t1;
                        do {
                            t1 = ins.read();
                        } while (t1 != -1 && t1 != '\r' && t1 != '\n');
                    } else if (t == ' ' || t == '\t') {
                        // spaces and tabs are ignored
                    } else if (t == '=') {
                        // The key is fixed at the first '='. The key buffer is not cleared, so
                        // key.length() stays non-zero and the entry is committed at the line end.
                        valueTo = key.toString();
                    } else if (t == '\n' || t == '\r') {
                        // A line end with an empty key changes nothing. This covers the \n of a
                        // \r\n pair, because the \r has already committed and reset the entry.
                        if (key.length() != 0) {
                            if (!valueTo.equals("ANR_DIR")) {
                                if (valueTo.equals("ANR_INTERVAL")) {
                                    Long.parseLong(value.toString());
                                } else if (valueTo.equals("CRASH_DIR")) {
                                    LOG_CONFIG.crashDir = value.toString();
                                } else if (valueTo.equals("CRASH_DUMP")) {
                                    LOG_CONFIG.crashDump = Boolean.parseBoolean(value.toString());
                                } else if (valueTo.equals("LOG_FILTER")) {
                                    LOG_CONFIG.logFilter = value.toString();
                                } else if (valueTo.equals("LOG_FILE")) {
                                    LOG_CONFIG.logFile = value.toString();
                                } else if (valueTo.equals("LOG_DIR")) {
                                    LOG_CONFIG.logDir = value.toString();
                                } else if (valueTo.equals("LOG_FILE_SIZE")) {
                                    // A non-numeric value throws NumberFormatException, which the
                                    // catch below swallows. Parsing stops there and configLoaded
                                    // stays false, so settings applied earlier remain but no crash
                                    // handler is installed.
                                    LOG_CONFIG.logFileSize = Long.parseLong(value.toString());
                                    // Example: LOG_FILE_SIZE = 0 reads as key LOG_FILE_SIZE and
                                    // value 0, and is replaced by the fixed default of 20971520.
                                    if (LOG_CONFIG.logFileSize == 0) {
                                        LOG_CONFIG.logFileSize = 20971520L;
                                    }
                                } else if (valueTo.equals("LOG_LEVEL")) {
                                    XLLog.LogLevel.LOG_LEVEL_OFF.parse(value.toString().toLowerCase());
                                }
                            }
                            // Resetting all three buffers lets the next line start a new entry;
                            // without it, characters would append to the previous key.
                            key = new StringBuilder();
                            value = new StringBuilder();
                            valueTo = "";
                        }
                    } else if (valueTo.length() == 0) {
                        key.append((char) t);
                    } else {
                        value.append((char) t);
                    }
                }
                configLoaded = true;
            } catch (Exception e) {
            }
        }
        // The crash handler is installed only when the whole file parsed without an exception and
        // CRASH_DUMP was true. crashDir is resolved under the same external directory, so
        // CRASH_DIR=crash gives <externalDir>/crash, and a null crashDir gives the directory
        // itself.
        if (configLoaded && LOG_CONFIG.crashDump) {
            File crashFile = new File(externalDir, LOG_CONFIG.crashDir != null ? LOG_CONFIG.crashDir : "");
            // CrashHandler.instance is created on first use and reused. The previous default
            // handler is saved in defaultHandler before this handler replaces it.
            if (CrashHandler.instance == null) {
                CrashHandler.instance = new CrashHandler();
            }
            CrashHandler crashHandler = CrashHandler.instance;
            crashHandler.context = ctxt;
            crashHandler.defaultHandler = Thread.getDefaultUncaughtExceptionHandler();
            Thread.setDefaultUncaughtExceptionHandler(crashHandler);
            crashHandler.logPath = crashFile.getPath();
        }
    }

    /**
     * Decimal strings in list order, matching the ? order from buildIdSelection; a null element
     * throws NullPointerException on unboxing.
     */
    public static String[] toStringArray(List<Long> ids) {
        String[] params = new String[ids.size()];
        for (int i = 0; i < ids.size(); i++) {
            params[i] = Long.toString(ids.get(i).longValue());
        }
        return params;
    }

    /**
     * The class lock is re-entrant, so taking it here and again in getInstanceFor and
     * createInstance cannot deadlock.
     */
    public static DownloadManager getInstance(Context context) {
        DownloadManager instanceFor;
        synchronized (DownloadManager.class) {
            instanceFor = getInstanceFor(context, DownloadProvider.class);
        }
        return instanceFor;
    }

    /**
     * Passes an empty path, which createInstance takes as leaving the stored db_path unchanged.
     */
    public static DownloadManager getInstanceFor(Context context, Class<? extends DownloadProvider> cls) {
        DownloadManager createInstance;
        synchronized (DownloadManager.class) {
            createInstance = createInstance(context, cls, new File(""), null, null, null, null);
        }
        return createInstance;
    }

    /**
     * The first successful call fixes every setting. Once instance is set, all arguments,
     * including a null context, are ignored and the same object is returned; with no instance yet,
     * a null context throws IllegalArgumentException.
     */
    public static DownloadManager createInstance(Context ctxt, Class<? extends DownloadProvider> providerClass, File dbPath, String downloadLibPath, IDownloadlibSdkInitObserver downloadlibSdkInitObserver, String appVersion, String appPackage) {
        DownloadManager downloadManager;
        File file = dbPath;
        synchronized (DownloadManager.class) {
            if (instance == null) {
                if (ctxt != null) {
                    Context appContext = ctxt.getApplicationContext();
                    // Logging is configured before the first log call below, so that call already
                    // uses the loaded settings.
                    initLogging(ctxt);
                    XLLog.log(XLLog.LogLevel.LOG_LEVEL_DEBUG, "DownloadManager", "DownloadManager getInstanceFor, dbFilePath:" + file + ", downloadLibPath:" + downloadLibPath);
                    String authority = getAuthority(appContext);
                    // DownloadProvider.setAuthority receives the authority before the first query
                    // through baseUri.
                    DownloadProvider.setAuthority(authority);
                    DownloadManager manager = new DownloadManager(appContext.getContentResolver(), appContext.getPackageName(), Uri.parse("content://" + authority + "/my_downloads"), downloadLibPath, downloadlibSdkInitObserver);
                    instance = manager;
                    // context must be set before setAppVersion, which reads it when appVersion is
                    // null.
                    instance.context = appContext;
                    instance.setAppVersion(appVersion);
                    AppInfo.appPackage = appPackage;
                    // An empty path leaves the stored db_path as it was. A null path writes null,
                    // which SharedPreferences treats as removing the key, and any other path is
                    // saved for getDbPath.
                    if (file == null || !file.getPath().equals("")) {
                        SharedPreferences dbPathPref = appContext.getSharedPreferences("DownloadManager", Context.MODE_PRIVATE);
                        SharedPreferences.Editor pathEditor = dbPathPref.edit();
                        String dbPathString = null;
                        if (file != null) {
                            dbPathString = file.getPath();
                        }
                        // apply updates the in-memory preferences at once and writes to disk in
                        // the background.
                        pathEditor.putString("db_path", dbPathString).apply();
                    }
                    // Queries baseUri once and closes the cursor, so the provider has answered a
                    // request before ServiceHelper is started; a null cursor is tolerated.
                    Cursor cursor = instance.contentResolver.query(instance.baseUri, null, null, null, null);
                    if (cursor != null) {
                        cursor.close();
                    }
                    ServiceHelper serviceHelper = ServiceHelper.get();
                    Context serviceContext = instance.context;
                    serviceHelper.ensureStarted(serviceContext);
                    downloadManager = instance;
                } else {
                    throw new IllegalArgumentException("context is null");
                }
            } else {
                downloadManager = instance;
            }
        }
        return downloadManager;
    }

    /**
     * A non-null argument is used as is. With null, the package's versionName is read, and a
     * failed lookup leaves AppInfo.appVersion unchanged; context must already be set.
     */
    public final void setAppVersion(String appVersion) {
        XLLog.log(XLLog.LogLevel.LOG_LEVEL_DEBUG, "DownloadManager", "setAppVersion:" + appVersion);
        if (appVersion == null) {
            try {
                PackageInfo info = this.context.getPackageManager().getPackageInfo(this.context.getPackageName(), 0);
                if (info != null) {
                    AppInfo.appVersion = info.versionName;
                    XLLog.log(XLLog.LogLevel.LOG_LEVEL_DEBUG, "DownloadManager", "info.versionName:" + info.versionName);
                }
            } catch (PackageManager.NameNotFoundException e) {
                e.printStackTrace();
            }
        } else {
            AppInfo.appVersion = appVersion;
        }
    }

    /**
     * Splits the list into consecutive views of at most 500 ids that are backed by the input list,
     * so the list must not change in size while they are used. Example: 1201 ids give (1200/500)+1
     * = 3 parts, [0,500), [500,1000) and [1000,1201). An empty list gives (-1/500)+1 = 1 empty
     * part, because integer division truncates toward zero.
     */
    public final List<List<Long>> partitionIds(List<Long> list) {
        List<List<Long>> partitionList = new ArrayList<>();
        int partitionCount = ((list.size() - 1) / 500) + 1;
        for (int i = 0; i < partitionCount; i++) {
            partitionList.add(list.subList(i * 500, i == partitionCount - 1 ? list.size() : (i + 1) * 500));
        }
        return partitionList;
    }

    /**
     * Boxes the array into a fresh list, so the returned parts share no storage with ids.
     */
    public final List<List<Long>> partitionIdArray(long[] ids) {
        List<Long> idList = new ArrayList<>();
        for (long id : ids) {
            idList.add(Long.valueOf(id));
        }
        return partitionIds(idList);
    }

    public Uri getBaseUri() {
        return this.baseUri;
    }

    /**
     * Appends the id as a path segment; id 42 gives .../my_downloads/42.
     */
    public Uri getUriForId(long id) {
        return ContentUris.withAppendedId(this.baseUri, id);
    }

    public int getMaxConcurrentBtSubDownloads() {
        // The settings value, or 3 when it is absent, serves as the default. A row in the
        // provider's config table overrides it, and a row that is not an integer falls back to the
        // settings value.
        int defaultValue = SettingsReader.getInt(this.context, "com.cyvolio.download.RECOMMENDED_MAX_CONCURRENT_BT_SUB_DOWNLOADS", 3);
        try {
            return Integer.parseInt(getConfigValue("com.cyvolio.download.RECOMMENDED_MAX_CONCURRENT_BT_SUB_DOWNLOADS", String.valueOf(defaultValue)));
        } catch (Exception e) {
            return defaultValue;
        }
    }

    /**
     * Returns _value from the first config row whose _key matches, and that value may itself be
     * null. With no row, or on any Exception, which is logged, it returns defaultValue. The cursor
     * is closed on every path, and other Throwables are rethrown after closing.
     */
    public String getConfigValue(String key, String defaultValue) {
        String value = defaultValue;
        Cursor cursor = null;
        try {
            cursor = this.contentResolver.query(DownloadProvider.configUri, null, "_key=?", new String[]{key}, null);
            if (cursor != null && cursor.moveToFirst()) {
                value = cursor.getString(cursor.getColumnIndexOrThrow("_value"));
            }
            if (cursor != null) {
                cursor.close();
            }
        } catch (Exception e) {
            XLLog.logException(e);
            if (cursor != null) {
                cursor.close();
            }
        } catch (Throwable th) {
            if (cursor != null) {
                cursor.close();
            }
            throw th;
        }
        return value;
    }

    /**
     * Returns the path last saved by createInstance, or null when none was saved or null was
     * written.
     */
    public File getDbPath(Context context) {
        String dbFilePath = context.getSharedPreferences("DownloadManager", Context.MODE_PRIVATE).getString("db_path", null);
        if (dbFilePath != null) {
            return new File(dbFilePath);
        }
        return null;
    }

    public Uri getTaskGroupUri(long groupId) {
        return Uri.parse(String.format("content://" + DownloadProvider.authority + "/xl_task_group/%d", groupId));
    }

    public boolean isServiceEnabled() {
        return ServiceHelper.get().enabled;
    }

    /**
     * Maps provider status numbers to android.app.DownloadManager constants: 190 to
     * STATUS_PENDING, 192 to STATUS_RUNNING, 193 through 196 to STATUS_PAUSED and 200 to
     * STATUS_SUCCESSFUL. Every other value, including 191, 197 and any other 2xx number, maps to
     * STATUS_FAILED.
     */
    public static int mapStatus(int status) {
        if (status == 190) {
            return STATUS_PENDING;
        }
        if (status == 200) {
            return STATUS_SUCCESSFUL;
        }
        switch (status) {
            case 192:
                return STATUS_RUNNING;
            case 193:
            case 194:
            case 195:
            case 196:
                return STATUS_PAUSED;
            default:
                return STATUS_FAILED;
        }
    }

    public class SyncObject {
    }

    public static class Request {
    }

    public static class GroupRequest extends Request {
    }

    public static class PlayRequest extends Request {
    }

    public static class ImportRequest extends Request {
    }

    public static class VodPlayRequest extends Request {
    }

    public static class VodGetRequest extends Request {
    }

    public static class VodGetGroupRequest extends GroupRequest {
    }

    public static class ImportRecords {
    }

    public static class Property {
    }

    public enum TaskType {
        UNKOWN,
        HTTP,
        FTP,
        MAGNET,
        BT,
        ED2K,
        CID,
        GROUP,
        CDN,
        HLS
    }

    public enum TaskTypeExt {
        NORMAL,
        CDN,
        VOD,
        VODGET
    }

    /**
     * An inner class, so each instance needs an enclosing DownloadManager; it passes 0 and null to
     * DownloadException.
     */
    public class DownloadManagerException extends DownloadException {
        protected DownloadManagerException() {
            super(0, null);
        }
    }

    public interface IDownloadlibSdkInitObserver {
        void onSdkInit();
    }

    /**
     * Wraps a provider cursor so callers read android.app.DownloadManager-style status and reason
     * values and a computed local_uri. baseUri builds the content URIs for rows whose destination
     * is not a file.
     */
    public static class CursorTranslator extends CursorWrapper {
        public Uri baseUri;

        public CursorTranslator(Cursor cursor, Uri baseUri) {
            super(cursor);
            this.baseUri = baseUri;
        }

        @Override
        public int getInt(int columnIndex) {
            // Delegates to getLong, so translated columns read the same through getInt, narrowed
            // to int.
            return (int) getLong(columnIndex);
        }

        @Override
        public long getLong(int columnIndex) {
            long reason;
            // reason is computed from the raw status column through the wrapped cursor, so status
            // must be in the projection.
            if (getColumnName(columnIndex).equals("reason")) {
                int mappedStatus = DownloadManager.mapStatus(super.getInt(getColumnIndex("status")));
                // For paused rows, 194, 195 and 196 map to PAUSED_WAITING_TO_RETRY,
                // PAUSED_WAITING_FOR_NETWORK and PAUSED_QUEUED_FOR_WIFI, and 193 gives 5.
                if (mappedStatus == STATUS_PAUSED) {
                    switch (super.getInt(getColumnIndex("status"))) {
                        case 193:
                            reason = 5;
                            break;
                        case 194:
                            reason = PAUSED_WAITING_TO_RETRY;
                            break;
                        case 195:
                            reason = PAUSED_WAITING_FOR_NETWORK;
                            break;
                        case 196:
                            reason = PAUSED_QUEUED_FOR_WIFI;
                            break;
                        default:
                            reason = PAUSED_UNKNOWN;
                            break;
                    }
                } else if (mappedStatus != STATUS_FAILED) {
                    reason = 0;
                } else {
                    int errno = super.getInt(getColumnIndex("status"));
                    // Raw codes 400 to 487 and 500 to 599 are grouped: 500 to 599 give 1011 and
                    // 400 to 487 give 1012, so 404 gives 1012 and 503 gives 1011. Other failed
                    // codes are matched one by one below, and any code not listed gives
                    // ERROR_UNKNOWN.
                    if ((errno < 400 || errno >= 488) && (errno < 500 || errno >= 600)) {
                        switch (errno) {
                            case 488:
                                reason = ERROR_FILE_ALREADY_EXISTS;
                                break;
                            case 489:
                                reason = ERROR_CANNOT_RESUME;
                                break;
                            case 493:
                            case 494:
                                reason = ERROR_UNHANDLED_HTTP_CODE;
                                break;
                            case 492:
                                reason = ERROR_FILE_ERROR;
                                break;
                            case 495:
                                reason = ERROR_HTTP_DATA_ERROR;
                                break;
                            case 497:
                                reason = ERROR_TOO_MANY_REDIRECTS;
                                break;
                            case 198:
                                reason = ERROR_INSUFFICIENT_SPACE;
                                break;
                            case 199:
                                reason = ERROR_DEVICE_NOT_FOUND;
                                break;
                            case 601:
                                reason = 1013;
                                break;
                            default:
                                reason = ERROR_UNKNOWN;
                                break;
                        }
                    } else {
                        reason = (errno < 400 || errno >= 488) ? 1011 : 1012;
                    }
                }
                return reason;
            } else if (getColumnName(columnIndex).equals("status")) {
                return (long) DownloadManager.mapStatus(super.getInt(getColumnIndex("status")));
            } else if (getColumnName(columnIndex).equals("lx_status")) {
                return (long) DownloadManager.mapStatus(super.getInt(getColumnIndex("lx_status")));
            } else {
                if (getColumnName(columnIndex).equals("vip_status")) {
                    return (long) DownloadManager.mapStatus(super.getInt(getColumnIndex("vip_status")));
                }
                if (getColumnName(columnIndex).equals("status_original")) {
                    return (long) super.getInt(getColumnIndex("status"));
                }
                if (getColumnName(columnIndex).equals("vip_trial_status")) {
                    return (long) DownloadManager.mapStatus(super.getInt(getColumnIndex("vip_trial_status")));
                }
                return super.getLong(columnIndex);
            }
        }

        @Override
        public String getString(int columnIndex) {
            // Only local_uri is computed; every other column, local_filename included, is read
            // straight from the cursor.
            if (getColumnName(columnIndex).equals("local_uri")) {
                return getLocalUri();
            }
            return super.getString(columnIndex);
        }

        /**
         * Destinations 0, 4 and 6 give a file URI built from local_filename, or null when that
         * column is null. Any other destination gives baseUri with the row's _id appended. The row
         * needs the destination, _id and local_filename columns.
         */
        public final String getLocalUri() {
            long destination = getLong(getColumnIndex("destination"));
            if (destination != 4 && destination != 0 && destination != 6) {
                return ContentUris.withAppendedId(this.baseUri, getLong(getColumnIndex("_id"))).toString();
            }
            String path = getString(getColumnIndex("local_filename"));
            if (path == null) {
                return null;
            }
            return Uri.fromFile(new File(path)).toString();
        }
    }

    /**
     * Builds the selection for download queries; ids, when set, limits the rows to those ids.
     */
    public static class Query {
        public long[] ids = null;

        /**
         * Wraps the joined parts in parentheses; parts a and b joined with " AND " give (a AND b).
         */
        public final String join(String _join, Iterable<String> input) {
            StringBuilder sb = new StringBuilder();
            sb.append("(");
            boolean first = true;
            for (String x : input) {
                if (!first) {
                    sb.append(_join);
                }
                sb.append(x);
                first = false;
            }
            sb.append(")");
            return sb.toString();
        }

        /**
         * The deleted filter is always added. With ids null the clause is (deleted != '1'), and
         * ids {4, 9} give ((_id = ? OR _id = ? ) AND deleted != '1'). The caller must supply one
         * selection argument per id, in array order.
         */
        public String buildWhereClause() {
            List<String> result = new ArrayList<>();
            if (this.ids != null) {
                StringBuilder selection = new StringBuilder();
                selection.append("(");
                for (int i = 0; i < this.ids.length; i++) {
                    if (i > 0) {
                        selection.append("OR ");
                    }
                    selection.append("_id");
                    selection.append(" = ? ");
                }
                selection.append(")");
                result.add(selection.toString());
            }
            result.add("deleted != '1'");
            return join(" AND ", result);
        }
    }
}
