/*
 * Extracts a ZIP archive, read from a file path or from a caller-supplied stream, into a target
 * directory. Before reading, each unzip overload makes the location end in "/". If an activity has
 * been set and the path contains "/cache/", it also moves the part from that segment onward under
 * the app's cache directory, so setActivity must come before unzip for that to happen. Each entry
 * is checked against the resolved directory before its parent folders are made and its bytes are
 * copied. Any exception is logged and returned as false.
 */
package com.privotec.publishingsdk.core.utils;

import android.app.Activity;
import android.util.Log;

import com.privotec.publishingsdk.core.PublishingSDKAppInfo;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

public class ZipDecompress {
    /**
     * Both slashes are part of the match, so only a whole "cache" path segment triggers the
     * cache-directory remapping.
     */
    private static final String                     CACHE_DIR = "/cache/";
    private static final String                     TAG       = ZipDecompress.class.getName();
    private final String                            mZipFile;
    private String                                  mLocation;
    private PublishingSDKAppInfo                    mAppInfo;
    
    public ZipDecompress(String zipFile, String location) {
        mZipFile     = zipFile;
        mLocation    = location;
        // This creates the directory at the location as given, before any cache remapping or
        // trailing slash is added.
        dirChecker("");
    }
    
    public void setActivity(Activity activity) {
        mAppInfo = new PublishingSDKAppInfo(activity);
    }
    
    public boolean unzip() {
        if (mAppInfo != null && mLocation.contains(CACHE_DIR)) {
            // The substring starts at the last "/cache/" plus 7 minus 1, which keeps its closing
            // slash. For example, "/x/cache/books/a" becomes getCacheDir() + "/books/a/".
            mLocation =  mAppInfo.getCacheDir() + mLocation.substring(mLocation.lastIndexOf(CACHE_DIR) + CACHE_DIR.length() - 1) + (mLocation.charAt(mLocation.length()-1) == '/'? "":"/"); 
        } else {
            // The location must be non-empty here, because an empty one makes charAt(-1) throw
            // before the try block.
            mLocation += (mLocation.charAt(mLocation.length()-1) == '/'? "":"/");
        }
        // A remapped location is a new directory.
        dirChecker("");
        // Try-with-resources closes both streams even when an entry fails.
        try (FileInputStream fin = new FileInputStream(mZipFile); ZipInputStream zin = new ZipInputStream(fin)) {
            ZipEntry ze = null;
            while ((ze = zin.getNextEntry()) != null) {
                Log.v("ZipDecompress", "Unzipping " + ze.getName());
                String name = ze.getName();
                // The check runs before any directory is created, so a rejected entry leaves
                // nothing on disk.
                if (!isInsideLocation(name)) {
                    Log.w("ZipDecompress", "Skipping entry outside target directory: " + name);
                    continue;
                }
                int lastIdx = name.lastIndexOf('/');
                // A value above zero ignores a leading slash. For example, "img/a/b.png" creates
                // "img/a", while "/b.png" creates nothing.
                if (lastIdx > 0) {
                    String dirsName = name.substring(0, lastIdx);
                    dirChecker(dirsName);
                }
                if(ze.isDirectory()) {
                    dirChecker(ze.getName());
                } else {
                    try (FileOutputStream fout = new FileOutputStream(mLocation + ze.getName())) {
                        byte[] unzipData = new byte[1024];
                        int n;
                        // read returns -1 at the end of the current entry, not at the end of the
                        // archive, so each file gets only its own bytes.
                        while ((n = zin.read(unzipData, 0, 1024)) >= 0) {
                            fout.write(unzipData, 0, n);
                        }
                        zin.closeEntry();
                    }
                }

            }
            return true;
        } catch(Exception e) {
            Log.e("ZipDecompress", "unzip", e);  
        }
        return false;
    }
    
    public boolean unzip(InputStream source) {
        
        if (mAppInfo != null && mLocation.contains(CACHE_DIR)) {
            mLocation =  mAppInfo.getCacheDir() + mLocation.substring(mLocation.lastIndexOf(CACHE_DIR) + CACHE_DIR.length() - 1) + (mLocation.charAt(mLocation.length()-1) == '/'? "":"/"); 
        } else {
            mLocation += (mLocation.charAt(mLocation.length()-1) == '/'? "":"/");
        }
        dirChecker("");
        
        try  {
            ZipInputStream zin = new ZipInputStream(source);
            ZipEntry ze = null;
            while ((ze = zin.getNextEntry()) != null) {
                Log.v("ZipDecompress", "Unzipping " + ze.getName());
                String name = ze.getName();
                if (!isInsideLocation(name)) {
                    Log.w("ZipDecompress", "Skipping entry outside target directory: " + name);
                    continue;
                }
                int lastIdx = name.lastIndexOf('/');
                if (lastIdx > 0) {
                    String dirsName = name.substring(0, lastIdx);
                    dirChecker(dirsName);
                }
                if(ze.isDirectory()) {
                    dirChecker(ze.getName());
                } else {
                    try (FileOutputStream fout = new FileOutputStream(mLocation + ze.getName())) {
                        byte[] unzipData = new byte[1024];
                        int n;
                        while ((n = zin.read(unzipData, 0, 1024)) >= 0) {
                            fout.write(unzipData, 0, n);
                        }
                        zin.closeEntry();
                    }
                }

            }
            // Closing the ZipInputStream also closes the caller's stream, but only on this success
            // path.
            zin.close();
            return true;
        } catch(Exception e) {
            Log.e("ZipDecompress", "unzip", e);  
        }
        return false;
    }

    // Guards against entries such as "../x" escaping the extraction directory.
    private boolean isInsideLocation(String entryName) throws IOException {
        // Canonical paths resolve ".." and symbolic links. The separator added to both values
        // stops "/out" from matching "/outside" and lets the base itself pass. For example, with
        // base "/a/b/", the entry "../c" resolves to "/a/c/" and is rejected.
        String base = new File(mLocation).getCanonicalPath() + File.separator;
        String target = new File(mLocation + entryName).getCanonicalPath() + File.separator;
        return target.startsWith(base);
    }

    private void dirChecker(String dir) {
        File f = new File(mLocation + dir);

        // mkdirs also creates missing parents. A failure is only logged, so the later
        // FileOutputStream throws and unzip returns false.
        if(!f.isDirectory()) {
            boolean mkDirSuccess = f.mkdirs();
            if (!mkDirSuccess) {
                Log.v(TAG, "mkdir of : " + dir + " failed!");
            }
        }
    }
}
