/*
 * A singleton that keeps a per-project map of firmware entities, stored as JSON in the
 * preferences, and downloads an entity's firmware URLs into the app's files directory. download
 * runs on a pooled thread and fetches each URL in order into a file named after the URL's last
 * path segment. Progress and the final result are posted to the main thread. addOtaEntity,
 * removeOtaEntity and the save after a download hold the instance lock, while getLocalNotepad
 * hands out the map itself.
 */
package com.zentalia.lpvr.blelib.ota.download;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.google.gson.reflect.TypeToken;
import com.zentalia.log.Logger;
import com.zentalia.lpvr.lpvrbean.OtaEntity;
import com.zentalia.lpvr.lpvrcallback.DownloadCallback;
import com.zentalia.lpvr.utils.AvsUtil;
import com.zentalia.lpvr.utils.GsonCore;
import com.zentalia.lpvr.utils.ThreadPoolUtil;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.HashMap;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.ResponseBody;

/**
 * Downloads a firmware entity's files to <files>/ota/<project>/ and keeps the local notepad: the
 * entity last downloaded for each project, saved in the preferences.
 */
public class OTADownloadManager {

    private static final String NOTEPAD = "ota_local_notepad";

    private static OTADownloadManager instance;

    private final Context context;
    /**
     * The map is keyed by project, so adding a second entity for a project replaces the first.
     */
    private final HashMap<String, OtaEntity> localNotepad;
    private final Handler mainHandler = new Handler(Looper.getMainLooper());

    private OTADownloadManager(Context context) {
        this.context = context.getApplicationContext();
        HashMap<String, OtaEntity> saved = GsonCore.fromModelJson(AvsUtil.getPreferences(this.context).getString(NOTEPAD, ""),
                new TypeToken<HashMap<String, OtaEntity>>() {});
        // When the stored JSON parses to null, the notepad starts empty.
        localNotepad = saved == null ? new HashMap<String, OtaEntity>() : saved;
    }

    /**
     * Synchronized so that concurrent first calls create a single instance. Only the application
     * context is kept.
     */
    public static synchronized OTADownloadManager getInstance(Context context) {
        if (instance == null) {
            instance = new OTADownloadManager(context);
        }
        return instance;
    }

    /**
     * Returns the live map, not a copy. Changes made through it are not saved and are not made
     * under the lock.
     */
    public HashMap<String, OtaEntity> getLocalNotepad() {
        return localNotepad;
    }

    public synchronized void addOtaEntity(OtaEntity otaEntity) {
        localNotepad.put(otaEntity.getProject(), otaEntity);
        save();
    }

    public synchronized void removeOtaEntity(OtaEntity otaEntity) {
        localNotepad.remove(otaEntity.getProject());
        save();
    }

    /**
     * apply() writes in the background. Callers hold the lock so the map does not change while it
     * is serialised.
     */
    private void save() {
        AvsUtil.getPreferences(context).edit().putString(NOTEPAD, GsonCore.toJson(localNotepad)).apply();
    }

    /**
     * Only direct entries of the folder are deleted. listFiles returns null when the folder does
     * not exist.
     */
    public void clearProjectFiles(String project) {
        File[] files = new File(context.getFilesDir(), "ota/" + project).listFiles();
        if (files != null) {
            for (File file : files) {
                file.delete();
            }
        }
    }

    public String getFilePath(String project, String file) {
        return new File(new File(context.getFilesDir(), "ota/" + project), file.substring(file.lastIndexOf('/') + 1)).getPath();
    }

    /**
     * Fetches every file of the entity on a worker thread; the callback hears progress (0..1) and
     * the end on the main thread.
     */
    public void download(final OtaEntity otaEntity, final DownloadCallback callback) {
        ThreadPoolUtil.getInstance().getCachedThread().execute(new Runnable() {
            @Override
            public void run() {
                String path = null;
                try {
                    OkHttpClient client = new OkHttpClient();
                    int count = otaEntity.getFirmwareUrl().size();
                    for (int i = 0; i < count; i++) {
                        String url = otaEntity.getFirmwareUrl().get(i);
                        path = getFilePath(otaEntity.getProject(), url);
                        // Files are fetched one after another. An exception stops the loop, and
                        // files already written stay on disk.
                        fetch(client, url, new File(path), i, count, callback);
                    }
                    // Set only after every file is fetched. save() persists the notepad, so the
                    // flag is kept only if this same object is held in the notepad.
                    otaEntity.setDownloadSuccess(true);
                    synchronized (OTADownloadManager.this) {
                        save();
                    }
                    // path holds the last file's path. With an empty URL list it stays null, and
                    // onSuccess receives null.
                    final String filePath = path;
                    mainHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            callback.onSuccess(filePath);
                        }
                    });
                } catch (final Exception e) {
                    // Every exception, from the network, the file or a missing URL list, ends here
                    // and reaches onFail on the main thread.
                    Logger.error("OTADownloadManager", "download failed: " + e);
                    mainHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            callback.onFail(e);
                        }
                    });
                }
            }
        });
    }

    private void fetch(OkHttpClient client, String url, File file, int index, int count, final DownloadCallback callback) throws IOException {
        // Creates <files>/ota/<project> when it is missing.
        file.getParentFile().mkdirs();
        try (Response response = client.newCall(new Request.Builder().url(url).build()).execute()) {
            ResponseBody body = response.body();
            // A non-2xx response or a missing body becomes an IOException, which download turns
            // into onFail.
            if (!response.isSuccessful() || body == null) {
                throw new IOException("download " + url + ": " + response.code());
            }
            // contentLength is -1 when the server sends no length.
            long length = body.contentLength();
            long done = 0;
            byte[] buffer = new byte[8192];
            try (InputStream in = body.byteStream(); OutputStream out = new FileOutputStream(file)) {
                for (int n; (n = in.read(buffer)) != -1; ) {
                    out.write(buffer, 0, n);
                    done += n;
                    // For file index 1 of 4, half written: (1 + 0.5) / 4 = 0.375. With an unknown
                    // length, progress stays at index / count until the file ends.
                    final float progress = (index + (length > 0 ? (float) done / length : 0f)) / count;
                    // One post per buffer read, so a large file posts many progress updates.
                    mainHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            callback.onProgress(progress);
                        }
                    });
                }
            }
        }
    }
}
