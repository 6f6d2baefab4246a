/*
 * File helpers that report failure through a false return or an empty string instead of throwing.
 * saveBitmap, copyFile and writeFile create any missing parent directories before opening the
 * output, and each replaces an existing file. deleteFile walks directories depth first. For every
 * path it removes, it also deletes the MediaStore image rows whose DATA column equals that
 * absolute path.
 */
package com.jalnodex.tanmushenqi.recorder;

import android.content.Context;
import android.graphics.Bitmap;
import android.provider.MediaStore;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;

public class FileUtils {

    /**
     * Always writes JPEG at quality 100, whatever the file extension. A path with no parent
     * directory makes getParentFile null, which ends in the catch and returns false.
     */
    public static boolean saveBitmap(Bitmap bmp, String filePath) {
        try {
            File file = new File(filePath);
            File parent = file.getParentFile();
            if (!parent.exists()) {
                parent.mkdirs();
            }
            OutputStream outputStream = new FileOutputStream(file);
            bmp.compress(Bitmap.CompressFormat.JPEG, 100, outputStream);
            outputStream.close();
            return true;
        } catch (Exception e) {
            return false;
        }
    }

    /**
     * Copies sourcePath to destPath. Any failure returns false, and both streams are closed
     * either way.
     */
    public static boolean copyFile(String sourcePath, String destPath) {
        try {
            File file = new File(destPath);
            File parent = file.getParentFile();
            if (!parent.exists()) {
                parent.mkdirs();
            }
            try (InputStream inputStream = new FileInputStream(sourcePath);
                 OutputStream outputStream = new FileOutputStream(destPath)) {
                byte[] data = new byte[1024];
                int len = 0;
                // Copies in 1024-byte chunks until read returns -1.
                while ((len = inputStream.read(data)) > 0) {
                    outputStream.write(data, 0, len);
                }
            }
            return true;
        } catch (Exception e) {
            return false;
        }
    }


    /**
     * 删除文件或者文件夹，并删除媒体库中对应的记录
     */
    public static void deleteFile(File file, Context context) {
        // A null or missing file is ignored.
        if (file != null) {
            if (file.exists()) {
                String[] selectionArgs = new String[]{file.getAbsolutePath()};
                if (file.isFile()) {
                    file.delete();
                    context.getContentResolver().delete(MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
                            MediaStore.Images.Media.DATA + " = ?", selectionArgs);
                } else if (file.isDirectory()) {
                    // listFiles returns null when the directory cannot be listed, and that case is
                    // treated like an empty directory.
                    File[] files = file.listFiles();
                    if (files == null || files.length == 0) {
                        file.delete();
                        context.getContentResolver().delete(MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
                                MediaStore.Images.Media.DATA + " = ?", selectionArgs);
                        return;
                    }
                    // Children are removed first, since File.delete fails on a directory that
                    // still has entries.
                    for (File subFile : files) {
                        deleteFile(subFile, context);
                    }
                    file.delete();
                    context.getContentResolver().delete(MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
                            MediaStore.Images.Media.DATA + " = ?", selectionArgs);
                }
            }
        }
    }

    /**
     * 读文件
     */
    public static String readFile(String fileName) {
        StringBuilder sb = new StringBuilder();
        try {
            // A read error, including a missing file, is swallowed. The text read so far is
            // returned, or an empty string if nothing was read.
            InputStreamReader reader = new InputStreamReader(new FileInputStream(fileName));
            char[] buffer = new char[1024];
            int len = 0;
            while ((len = reader.read(buffer)) != -1) {
                // The reader decodes with the default charset across chunks, so a multibyte
                // character is never split.
                sb.append(buffer, 0, len);
            }
            reader.close();
     } catch (IOException e) {

     }

        return sb.toString();
    }

    public static boolean writeFile(String data, String outFile) {
        try {
            File file = new File(outFile);
            File parent = file.getParentFile();
            if (!parent.exists()) {
                parent.mkdirs();
            }
            FileOutputStream outputStream = new FileOutputStream(outFile);
            // getBytes uses the platform default charset, the same one readFile decodes with.
            outputStream.write(data.getBytes());
            outputStream.flush();
            outputStream.close();
            return true;
        } catch (Exception e) {
            return false;
        }
    }

}
