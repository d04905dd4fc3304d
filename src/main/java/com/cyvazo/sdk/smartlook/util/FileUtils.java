/*
 * Manages the SDK's on-disk session storage in a sessions folder under the app's files directory.
 * Paths are built as sessions/ + sessionId + a suffix, text and Gson-serialized objects are
 * written and read there, and whole session trees can be deleted. Storage pressure is judged by
 * comparing the sessions folder size with free space. That size comes from SdkFolderSize, which
 * serves a SizeRecord cached through DeviceInfo while it is under 30 seconds old and otherwise
 * walks the tree on the calling thread. Several read, write and parse helpers swallow errors and
 * report them as null or an empty list.
 */
package com.cyvazo.sdk.smartlook.util;

import android.content.Context;
import android.os.StatFs;
import android.support.annotation.NonNull;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.cyvazo.sdk.smartlook.analytics.events.BaseEvent;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.Serializable;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.LinkedList;
import java.util.List;
import java.util.Random;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;

public abstract class FileUtils {

    //<editor-fold desc="Constructor">
    private FileUtils() {
    }
    //</editor-fold>

    //<editor-fold desc="Read / Write">
    public static void writeFile(String data, String file) {
        File jsonFile = new File(file);

        try {
            // createNewFile does nothing when the file exists; the FileOutputStream then truncates
            // it, so data replaces the old content rather than being added to it. The writer uses
            // the platform default charset, and any IOException ends the method without a signal.
            jsonFile.createNewFile();

            FileOutputStream fOut = new FileOutputStream(jsonFile);
            OutputStreamWriter writer = new OutputStreamWriter(fOut);
            try {
                writer.append(data);
            } finally {
                writer.close();
            }
            fOut.flush();
            fOut.close();
        } catch (IOException e) {
        }

    }

    public static String readFile(String fileName) {
        String line;
        String result = null;
        try (BufferedReader br = new BufferedReader(new FileReader(fileName))) {
            StringBuilder sb = new StringBuilder();
            line = br.readLine();
            while (line != null) {
                // Each line gets "\n" appended, so "a\r\nb" comes back as "a\nb\n" and an empty
                // file as the empty string; a missing or unreadable file leaves result null.
                sb.append(line).append("\n");
                line = br.readLine();
            }
            result = sb.toString();
        } catch (Exception e) {
        } catch (Throwable t) {
        }
        return result;
    }

    public static String getSessionDir(String file, String sessionId) {
        // file is appended straight after sessionId with no separator, so ("/events", "abc") gives
        // <filesDir>/sessions/abc/events. The whole path, last part included, is then created as
        // directories, so only folder suffixes belong here.
        final String filePath = AppContext.getContext().getFilesDir() + "/sessions/"
                + sessionId + file;
        final File dir = new File(filePath);

        if (!dir.exists()) {
            dir.mkdirs();
        }

        return filePath;
    }
    //</editor-fold>

    //<editor-fold desc="Sdk Folder Size">
    private static SdkFolderSize sdkFolder = null;

    /**
     * A File on <filesDir>/sessions/ that adds a cached size lookup. Its fields are transient
     * because File is Serializable, and the executor's two threads run the one reused refreshTask.
     */
    private static final class SdkFolderSize extends File {

        private static final long cacheDurationMillis = TimeUnit.SECONDS.toMillis(30);

        private transient Runnable refreshTask = createRefreshTask();
        private transient Future pendingTask = null;
        private transient ExecutorService executor = Executors.newFixedThreadPool(2);

        //<editor-fold desc="Constructors">
        private SdkFolderSize(Context context) {
            super(context.getFilesDir() + "/sessions/");
        }
        //</editor-fold>

        //<editor-fold desc="Methods">
        public final long calculateFolderSize() {
            SizeRecord sizeRecord = DeviceInfo.getCachedSizeRecord();
            long currentSize;

            // Stale (no record, or older than 30 s): any queued refresh is cancelled and the tree
            // is walked on this thread. Fresh: the cached size is returned at once and a
            // background walk is queued, so the next call sees a newer value. Example: a record
            // taken 10 s ago returns its size now and is refreshed behind the scenes, while one
            // taken 31 s ago forces a blocking walk.
            if (isCacheStale(sizeRecord)) {
                cancelPendingTask();
                currentSize = folderSize(this);
                DeviceInfo.setCachedSizeRecord(new SizeRecord(currentSize, System.currentTimeMillis()));
                Logger.log("[Slow] SDK folder size calculated: " + ObjectFormatter.formatBytes(currentSize));
            } else {
                currentSize = sizeRecord.getSize();
                cancelPendingTask();
                pendingTask = executor.submit(refreshTask);
                Logger.log("[Fast] SDK folder size loaded from cache: " + ObjectFormatter.formatBytes(currentSize));
            }

            return currentSize;
        }

        private void cancelPendingTask() {
            if (pendingTask != null) {
                // cancel(true) drops a task that hasn't started and asks the executor to interrupt
                // one already running.
                pendingTask.cancel(true);
                pendingTask = null;
            }
        }

        private boolean isCacheStale(SizeRecord sizeRecord) {
            // A null record counts as stale, so a missing record always forces a synchronous walk.
            return ((sizeRecord == null) || (
                    System.currentTimeMillis() - sizeRecord.getTimestamp() > cacheDurationMillis
            ));
        }

        private Runnable createRefreshTask() {
            return new Runnable() {
                @Override
                public void run() {
                    long currentSize = folderSize(SdkFolderSize.this);
                    // The timestamp is taken after the walk finishes, and each background refresh
                    // restarts the 30-second window.
                    DeviceInfo.setCachedSizeRecord(new SizeRecord(currentSize, System.currentTimeMillis()));
                }
            };
        }
        //</editor-fold>

    }
    //</editor-fold>

    //<editor-fold desc="Calc">
    public static boolean isStorageUseLow() {
        // Created lazily on the first call and then reused, so its executor and pending task carry
        // over between calls.
        if (sdkFolder == null) {
            sdkFolder = new SdkFolderSize(AppContext.getContext());
        }

        final long size = sdkFolder.calculateFolderSize();
        final long freeMemory = getFreeMemory();
        // size of the sdk folder as a percentage of the free memory
        final float percentage = size / (freeMemory / 100f);
        final boolean isStorageUseLow = percentage < 40f;

        ObjectFormatter.logStorage(size, freeMemory, percentage, isStorageUseLow);

        return isStorageUseLow;
    }

    /**
     * Breadth-first walk that sums length() of every entry below the root, directories included,
     * though not the root's own length. Unlistable or empty directories are skipped rather than
     * failing. A plain file returns its own length, and null or a missing path returns 0.
     */
    private static long folderSize(File fileOrDirectory) {
        long length = 0;
        if (fileOrDirectory == null || !fileOrDirectory.exists()) return length;

        if (fileOrDirectory.isDirectory()) {
            List<File> queue = new LinkedList<>();
            queue.add(fileOrDirectory);

            while (!queue.isEmpty()) {
                File child = queue.remove(0);
                if (!child.exists()) continue;

                File[] files = child.listFiles();
                if (files == null || files.length == 0) continue;

                for (File file : files) {
                    length += file.length();
                    if (file.isDirectory()) {
                        queue.add(file);
                    }
                }
            } // end while
        } else {
            length = fileOrDirectory.length();
        }

        return length;
    }

    public static long getTotalMemory() {
        final File dir = AppContext.getContext().getFilesDir();
        final StatFs statFs = new StatFs(dir.toString());

        // The long cast keeps the product from overflowing int: 2,000,000 blocks of 4,096 bytes is
        // about 8.2 GB, well past int's limit of about 2.1 billion.
        return ((long) statFs.getBlockCount()) * statFs.getBlockSize();
    }

    private static long getFreeMemory() {
        final File dir = AppContext.getContext().getFilesDir();
        final StatFs statFs = new StatFs(dir.toString());

        // Counts only the blocks available to the app, which can be fewer than the free blocks on
        // the volume.
        return ((long) statFs.getAvailableBlocks()) * statFs.getBlockSize();
    }
    //</editor-fold>

    //<editor-fold desc="Load / Save">
    public static boolean sessionFileExists(String file, String sessionId) {
        // Same path rule as getSessionDir, but it only checks for existence and creates nothing.
        final String filePath = AppContext.getContext().getFilesDir() + "/sessions/"
                + sessionId + file;
        final File dir = new File(filePath);

        return dir.exists();
    }

    public static boolean hasSessionFiles(String file, String sessionId) {
        final String filePath = AppContext.getContext().getFilesDir() + "/sessions/"
                + sessionId + file;
        final File dir = new File(filePath);

        // True only when the path exists and lists at least one entry; a folder holding only empty
        // subfolders still counts.
        return dir.exists() && dir.listFiles().length > 0;
    }

    public static <T> T loadObjectFromCache(String filePath, String sessionId, Class<T> object) {
        // The path is read as it is: getSessionDir would create a folder in the file's place.
        final String json = FileUtils.readFile(AppContext.getContext().getFilesDir() + "/sessions/" + sessionId + filePath);

        T obj = null;
        try {
            // A missing file and malformed JSON both end as null, so callers can't tell them
            // apart.
            obj = new Gson().fromJson(json, object);
        } catch (Exception ex) {
        }
        return obj;
    }

    public static ArrayList<BaseEvent> loadCachedAnalyticsEvents(String sessionId, String filePath) {
        final ArrayList<BaseEvent> eventList = new ArrayList<>();
        // getSessionDir creates the folder when it is absent, so a new session lists an empty
        // array rather than null.
        final File folder = new File(getSessionDir(filePath, sessionId));

        final File[] files = folder.listFiles();
        if (files != null) {
            for (File file : files) {
                // Each file holds a JSON array of BaseEvent. Arrays are concatenated in listFiles
                // order, which isn't sorted, and a file that fails to parse is skipped.
                final String json = FileUtils.readFile(file.getPath());
                if (json != null) {
                    try {
                        final ArrayList<BaseEvent> tempEventList =
                                new Gson().fromJson(json, new TypeToken<ArrayList<BaseEvent>>() {
                                }.getType());
                        eventList.addAll(tempEventList);
                    } catch (Exception ex) {
                    }
                }
            }
        }

        return eventList;
    }
    //</editor-fold>

    //<editor-fold desc="Directory">
    public static void deleteSafely(@NonNull String sessionPath) {
        try {
            // Any exception thrown inside the delete, such as a SecurityException, is swallowed
            // here.
            deleteRecursively(sessionPath);
        } catch (Exception e) {
        }
    }

    public static void deleteRecursively(@NonNull String sessionPath) {
        final File file = new File(sessionPath);

        if (!file.exists()) {
            return;
        }

        if (file.isFile()) {
            file.delete();
            return;
        }

        // push puts the root at the head and addLast puts subfolders at the tail, while peekLast
        // reads the tail, so the newest subfolder is always handled first. A folder is deleted
        // only when a later listing shows it empty. For root/a/b.txt: root adds a, a deletes
        // b.txt, a relists empty and goes, then root relists empty and goes.
        Deque<File> files = new ArrayDeque<>();
        files.push(file);
        File f;
        // Loops while the deque holds entries; a directory that can't be listed ends the delete,
        // since neither it nor the folders above it can go.
        while ((f = files.peekLast()) != null) {
            File[] fileList = f.listFiles();
            if (fileList == null) {
                return;
            }
            if (fileList.length == 0) {
                f.delete();
                files.removeLast();
            } else {
                for (File child : fileList) {
                    if (child.isDirectory()) {
                        files.addLast(child);
                    } else {
                        child.delete();
                    }
                }
            }
        }
    }

    public static void deleteFolder(@NonNull String path) {
        final File dir = new File(path);

        // Each child tree goes first, then the folder itself, which gives the same result as
        // deleteFileTree on that folder. Delete results are ignored, so anything that can't be
        // removed stays in place without notice.
        File[] fileList = dir.listFiles();

        if (fileList != null) {
            for (File file : fileList) {
                deleteFileTree(file);
            }
        }

        deleteFile(dir);
    }

    public static void deleteFileTree(@NonNull File dir) {
        // Post-order recursion: children go first because File.delete removes only empty
        // directories. On a plain file listFiles returns null, so the file is simply deleted.
        // Recursion depth equals the tree depth.
        final File[] files = dir.listFiles();

        if (files != null) {
            for (File file : files) {
                deleteFileTree(file);
            }
        }

        deleteFile(dir);
    }

    public static void deleteFileOrFolder(@NonNull String path) {
        File file = new File(path);

        // A path that is neither an existing file nor a directory goes to deleteFileTree, where
        // listing gives null and delete just returns false.
        if (file.isFile()) {
            deleteFile(file);
        } else {
            deleteFileTree(file);
        }
    }

    public static void deleteFiles(File[] files) {
        if (files == null) return;

        // Each entry is deleted shallowly, so a non-empty directory in the array stays.
        for (File file : files) {
            deleteFile(file);
        }
    }

    public static void deleteSessionFile(@NonNull String fileName, @NonNull String sessionId) {
        // Uses the getSessionDir path rule; a non-empty directory at that path is left in place.
        final String filePath = AppContext.getContext().getFilesDir() + "/sessions/"
                + sessionId + fileName;
        final File file = new File(filePath);

        deleteFile(file);
    }

    public static void deleteFile(@NonNull File file) {
        file.delete();
    }
    //</editor-fold>

    //<editor-fold desc="Random">
    public static String randomAlphanumeric(int length) {
        StringBuilder randomString = new StringBuilder();
        Random rng = new Random();
        while (randomString.length() < length) { // length of the random string.
            // nextFloat is in [0, 1), so scaling it by the 36-character alphabet gives an index
            // from 0 to 35; a length of zero or less returns the empty string.
            randomString.append("ABCDEFGHIJKLMNOPQRSTUVWXYZ1234567890".charAt((int) (rng.nextFloat() *
                    "ABCDEFGHIJKLMNOPQRSTUVWXYZ1234567890".length())));
        }
        return randomString.toString();
    }

    public static String randomUrlSafeString(int length) {
        StringBuilder randomString = new StringBuilder();
        Random rng = new Random();

        while (randomString.length() < length) { // length of the random string.
            // Same scheme over a 64-character alphabet of letters, digits, '-' and '_', all usable
            // in URLs without escaping.
            randomString.append("ABCDEFGHIJKLMNOPQRSTUVWXYZ1234567890-_abcdefghijklmnopqrstuvwxyz".charAt((int) (rng.nextFloat() *
                    "ABCDEFGHIJKLMNOPQRSTUVWXYZ1234567890-_abcdefghijklmnopqrstuvwxyz".length())));
        }

        return randomString.toString();
    }
    //</editor-fold>

    //--------------------------------------------------------------------------------

    static final class SizeRecord implements Serializable {

        /**
         * Folder size in bytes, paired with timestamp, the epoch-millis time it was measured,
         * which isCacheStale compares with the 30-second window.
         */
        private long size;

        private long timestamp;

        SizeRecord(long size, long timestamp) {
            this.size = size;
            this.timestamp = timestamp;
        }

        //<editor-fold desc="Getters">
        public final long getSize() {
            return size;
        }
        //</editor-fold>

        //<editor-fold desc="Setters">
        public final void setSize(long size) {
            this.size = size;
        }
        //</editor-fold>

        //<editor-fold desc="Getters">
        public final long getTimestamp() {
            return timestamp;
        }
        //</editor-fold>

        //<editor-fold desc="Setters">
        public final void setTimestamp(long timestamp) {
            this.timestamp = timestamp;
        }
        //</editor-fold>

    }

}
