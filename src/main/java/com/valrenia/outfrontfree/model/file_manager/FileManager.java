/*
 * Writes bitmaps as JPEG files, reads them back, deletes them, and reports or empties the folder's
 * total size. Paths are joined by plain string concatenation, so a file_path containing slashes
 * addresses a subfolder that saveImage does not create.
 */
package com.valrenia.outfrontfree.model.file_manager;

import android.content.Context;
import android.content.ContextWrapper;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import com.valrenia.outfrontfree.util.Util;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * Keeps images in a ValreNia folder inside the app's private files directory. Every file_path
 * is relative to that folder.
 */
public class FileManager {
    File storage_path;
    Context context;

    public FileManager(Context context) {
        this.context = context;
        ContextWrapper cw = new ContextWrapper(context.getApplicationContext());
        // The path comes from the application context, so the folder is the same whichever
        // Activity or Service built the manager.
        storage_path = new File(cw.getFilesDir().getAbsolutePath());

    }

    /**
     * Overwrites any existing file at the path. I/O and compression errors are printed rather than
     * thrown, and the finally block closes the stream whether or not compress succeeded.
     */
    public void saveImage(Bitmap finalBitmap, String file_path) {

        String path = file_path;
        path = storage_path + "/ValreNia/" + path;

        File file_dir = new File(storage_path + "/ValreNia");
        file_dir.mkdirs();

        FileOutputStream out = null;

        try {
            try {
                out = new FileOutputStream(path);
                finalBitmap.compress(Bitmap.CompressFormat.JPEG, 80, out);
            } catch (Exception e) {
                e.printStackTrace();
            }

        } finally {
            try {
                if (out != null) {
                    out.close();
                }
            } catch (IOException e) {
                e.printStackTrace();
            }
        }

    }

    /**
     * Works like the two-argument form but takes the JPEG quality from the caller; Bitmap.compress
     * expects 0 to 100, and the other form uses 80.
     */
    public void saveImage(Bitmap finalBitmap, String file_path, int qual) {

        String path = file_path;
        path = storage_path + "/ValreNia/" + path;

        File file_dir = new File(storage_path + "/ValreNia");
        file_dir.mkdirs();

        FileOutputStream out = null;

        try {
            try {
                out = new FileOutputStream(path);
                finalBitmap.compress(Bitmap.CompressFormat.JPEG, qual, out);
            } catch (Exception e) {
                e.printStackTrace();
            }

        } finally {
            try {
                if (out != null) {
                    out.close();
                }
            } catch (IOException e) {
                e.printStackTrace();
            }
        }

    }

    /**
     * Returns null when the file is missing; BitmapFactory.decodeFile also returns null for a file
     * it cannot decode.
     */
    public Bitmap getImage(String file_path) {
        String path = file_path;
        path = storage_path + "/ValreNia/" + path;
        Bitmap bitmap = null;

        File file = new File(path);
        if (file.exists()) {
            bitmap = BitmapFactory.decodeFile(path);
        }
        return bitmap;

    }

    public void deleteImage(String file_path) {
        String path = file_path;
        path = storage_path + "/ValreNia/" + path;

        File file = new File(path);
        if (file.exists()) {
            file.delete();
        }

    }

    public long getCacheSize() {
        File file_dir = new File(storage_path + "/ValreNia");


        // The folder is created first so that Util.folderSize gets an existing directory even
        // before the first save.
        file_dir.mkdirs();

        long size = Util.folderSize(file_dir);

        return size;
    }

    public void clearCache() {
        File dir = new File(storage_path + "/ValreNia");
        if (dir.isDirectory()) {
            String[] children = dir.list();
            // Only direct children are deleted, and the folder itself is kept. File.delete fails
            // on a non-empty subdirectory.
            for (int i = 0; i < children.length; i++) {
                new File(dir, children[i]).delete();
            }
        }
    }
}
