/*
 * Wraps java.io.File calls for string paths: checking existence, reading and writing a whole file
 * as UTF-8 text, deleting recursively, and a few directory helpers. Read and write log any failure
 * and report it by returning null or false. The other operations return nothing.
 */
package com.privotec.publishingsdk.core.utils;

import android.util.Log;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;

/**
 * File helpers on plain paths.
 */
public class PublishingSDKFileUtils {
    private static final String TAG = PublishingSDKFileUtils.class.getSimpleName();

    public boolean isFileExist(String path) {
        return new File(path).exists();
    }

    /**
     * The file's text, or null where it can't be read.
     */
    public String getStringFromFile(String path) {
        try (InputStream in = new FileInputStream(path)) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[8192];
            int n;
            // read returns -1 at end of file, and each pass appends only the n bytes actually
            // read.
            while ((n = in.read(buffer)) >= 0) {
                out.write(buffer, 0, n);
            }
            return new String(out.toByteArray(), StandardCharsets.UTF_8);
        } catch (IOException e) {
            Log.e(TAG, "getStringFromFile failed, path: " + path + ", exception: " + e.getMessage());
            return null;
        }
    }

    public boolean saveStringToFile(String path, String content) {
        // FileOutputStream creates or truncates the file; a missing parent folder raises an
        // IOException, so the method returns false.
        try (OutputStream out = new FileOutputStream(path)) {
            out.write(content.getBytes(StandardCharsets.UTF_8));
            return true;
        } catch (IOException e) {
            Log.e(TAG, "saveStringToFile failed, path: " + path + ", exception: " + e.getMessage());
            return false;
        }
    }

    public void removeFile(String path) {
        new File(path).delete();
    }

    public void removeDir(String path) {
        // The folder is emptied first because File.delete only removes an empty directory.
        clearDir(path);
        new File(path).delete();
    }

    /**
     * Removes everything inside the folder and keeps the folder.
     */
    public void clearDir(String path) {
        File[] files = listFiles(path);
        // listFiles gives null when the path is not a folder or can't be read, and then nothing is
        // removed.
        if (files == null) return;
        for (File file : files) {
            if (file.isDirectory()) {
                // Subfolders recurse through removeDir, which empties each one by calling back
                // into clearDir before deleting it.
                removeDir(file.getPath());
            } else {
                file.delete();
            }
        }
    }

    public void rename(String from, String to) {
        new File(from).renameTo(new File(to));
    }

    public void makeDir(String path) {
        // mkdirs also creates any missing parent folders.
        new File(path).mkdirs();
    }

    public File[] listFiles(String path) {
        return new File(path).listFiles();
    }
}
