/*
 * Walks a directory tree from a root path, sorts image, video and audio files by extension, and
 * checks each against the caller's set of known keys. The file filter does the work during
 * listing: it keys each media file by a hash of its path plus size. Known keys are marked in the
 * exist array; new files become rows appended to the caller's vector. scan must set both caller
 * structures before any listing happens, and getExsitRecordersArray is read after scan returns.
 */
package com.meltelin.fireair.media;

import android.content.ContentValues;
import android.util.SparseArray;

import java.io.File;
import java.io.FileFilter;
import java.util.Locale;
import java.util.Vector;

public class LocalMediaScanner {
    private Vector<ContentValues> mAddedRecorders;

    private SparseArray<String> mOriginalRecordersArray;
    private SparseArray<String> mExsitRecordersArray = new SparseArray<String>();
    private static LocalMediaScanner mMediaScanner;

    public static LocalMediaScanner getInstance() {
        if (null == mMediaScanner)
            mMediaScanner = new LocalMediaScanner();
        return mMediaScanner;
    }

    // Accepts only directories; media files are recorded as a side effect.
    // Filenames could be in uppercase, so they are lowercased before matching.
    private final FileFilter mFileFilter = new FileFilter() {
        @Override
        public boolean accept(File file) {
            if (file.isDirectory())
                return true;

            // -1 means not media; 0 is image, 1 video, 2 audio.
            int mediaType = -1;

            // Locale.US keeps the lowercasing independent of the device's default locale.
            String fName = file.getName().toLowerCase(Locale.US);
            if (fName.matches("^.*?\\.(jpg|bmp|png|gif)$")) {
                mediaType = 0;
            } else if (fName.matches("^.*?\\.(avi|wmv|rmvb|mkv|m4v|mov|mpg|rm|flv"
                                + "|pmp|vob|asf|3gp|mpeg|ram|divx|m4p|m4b|mp4|f4v|3gpp|3g2|3gpp2|webm|ts|tp|m2ts|3dv|3dm)$")) {
                mediaType = 1;
            } else if (fName.matches("^.*?\\.(mp3|wma|ape|aac|wav|flac|m4a|ac3|alac)$")) {
                mediaType = 2;
            }

            if (mediaType != -1) {

                int hashCode;
                final String path = file.getPath();
                long size = file.length();

                // The key joins path and size, e.g. "/sdcard/a.jpg" of 1024 bytes hashes
                // "/sdcard/a.jpg1024", so a file whose size changes gets a new key and counts as
                // new.
                StringBuilder sb = new StringBuilder(path);
                sb.append(size);
                String hashSrc = sb.toString();
                hashCode =  hashSrc.hashCode();
                if (mOriginalRecordersArray.indexOfKey(hashCode) >= 0) {
                    // Only the key's presence matters here; the value is null.
                    mExsitRecordersArray.put(hashCode, null);
                } else {
                    ContentValues mediaRecorder = new ContentValues();
                    mediaRecorder.put("path", path);
                    mediaRecorder.put("type", mediaType);
                    mediaRecorder.put("dir", file.getParent());
                    mediaRecorder.put("name", fName);
                    mediaRecorder.put("filesize", size);
                    mediaRecorder.put("hashcode", hashCode);
                    mediaRecorder.put("activemedia", 1);
                    mAddedRecorders.add(mediaRecorder);
                }
            }

            // Media files are left out of the listing, so the recursion only sees directories.
            return false;
        }
    };

    public void scan(String devPath, SparseArray<String> originalRecorderArray, Vector<ContentValues> addedRecorders) {

        if (devPath == null) {
            throw new IllegalArgumentException("scan root path is null !");
        }

        // Cleared so marks from an earlier scan don't carry into this one.
        mExsitRecordersArray.clear();
        mOriginalRecordersArray = originalRecorderArray;
        mAddedRecorders = addedRecorders;
        scanMediasInFolder(new File(devPath));
    }

    public SparseArray<String> getExsitRecordersArray() {
        return mExsitRecordersArray;
    }

    private void scanMediasInFolder(File folder) {
        File[] dirs = folder.listFiles(mFileFilter);
        // listFiles gives null when the path isn't a readable directory.
        if (dirs != null) {
            for (File f : dirs) {
                if (f.canRead()) {
                    // Directories named with a leading dot are skipped along with their whole
                    // subtree.
                    if (f.getName().startsWith(".")) {// skip hidden folders
                    } else
                        scanMediasInFolder(f);
                }
            }
        }
    }
}
