/*
 * Helpers for app storage paths and URIs. Six directory getters build the same chain under the
 * app's external files directory: TCXLIFE, then OA, then one category folder. Each level is
 * created with a single mkdir, and the result is the path with a trailing slash, or an empty
 * string as soon as one level can be neither found nor created. The remaining methods turn content
 * or file URIs and mapped provider paths into filesystem paths, check whether a file exists, and
 * derive ids from the clock.
 */
package com.dramero.util;

import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.MediaStore;

import com.dramero.ChatSDK;

import java.io.File;
import java.util.Date;

public class FileUtils {

    public static String getExistOrCreateCollectionDir(){
        // mkdir creates only one level, so the three steps must run in this order, each needing
        // its parent, and they stop at the first failure.
        String dir = ChatSDK.Instance().getContext().getExternalFilesDir("").getAbsolutePath()  + "/TCXLIFE";
        File dirFile = new File(dir);
        // exists() short-circuits, so mkdir is tried only for a missing level. A plain file at
        // this path also passes the check.
        if (!dirFile.exists() && !dirFile.mkdir()) {
            return "";
        }

        dir += "/OA";
        dirFile = new File(dir);
        if (!dirFile.exists() && !dirFile.mkdir()) {
            return "";
        }

        dir += "/collection/";
        dirFile = new File(dir);
        if (!dirFile.exists() && !dirFile.mkdir()) {
            return "";
        }

        return dir;
    }

    /**
     * Same chain as the collection getter, ending in video/.
     */
    public static String getExistOrCreateVedioDir(){
        String dir = ChatSDK.Instance().getContext().getExternalFilesDir("").getAbsolutePath()  + "/TCXLIFE";
        File dirFile = new File(dir);
        if (!dirFile.exists() && !dirFile.mkdir()) {
            return "";
        }

        dir += "/OA";
        dirFile = new File(dir);
        if (!dirFile.exists() && !dirFile.mkdir()) {
            return "";
        }

        dir += "/video/";
        dirFile = new File(dir);
        if (!dirFile.exists() && !dirFile.mkdir()) {
            return "";
        }

        return dir;
    }

    public static String getExistOrCreateVoiceDir(){
        String dir = ChatSDK.Instance().getContext().getExternalFilesDir("").getAbsolutePath()  + "/TCXLIFE";
        File dirFile = new File(dir);
        if (!dirFile.exists() && !dirFile.mkdir()) {
            return "";
        }

        dir += "/OA";
        dirFile = new File(dir);
        if (!dirFile.exists() && !dirFile.mkdir()) {
            return "";
        }

        dir += "/voice/";
        dirFile = new File(dir);
        if (!dirFile.exists() && !dirFile.mkdir()) {
            return "";
        }

        return dir;
    }

    /**
     * Same chain, ending in image/. FileDownload writes here and checks that its target stays
     * under this directory.
     */
    public static String getExistOrCreateImageDir(){
        String dir = ChatSDK.Instance().getContext().getExternalFilesDir("").getAbsolutePath()  + "/TCXLIFE";
        File dirFile = new File(dir);
        if (!dirFile.exists() && !dirFile.mkdir()) {
            return "";
        }

        dir += "/OA";
        dirFile = new File(dir);
        if (!dirFile.exists() && !dirFile.mkdir()) {
            return "";
        }

        dir += "/image/";
        dirFile = new File(dir);
        if (!dirFile.exists() && !dirFile.mkdir()) {
            return "";
        }

        return dir;
    }

    public static String getExistOrCreateAreaDir(){
        String dir = ChatSDK.Instance().getContext().getExternalFilesDir("").getAbsolutePath()  + "/TCXLIFE";
        File dirFile = new File(dir);
        if (!dirFile.exists() && !dirFile.mkdir()) {
            return "";
        }

        dir += "/OA";
        dirFile = new File(dir);
        if (!dirFile.exists() && !dirFile.mkdir()) {
            return "";
        }

        dir += "/area/";
        dirFile = new File(dir);
        if (!dirFile.exists() && !dirFile.mkdir()) {
            return "";
        }

        return dir;
    }

    public static String getExistOrCreateFileDir(){
        String dir = ChatSDK.Instance().getContext().getExternalFilesDir("").getAbsolutePath()  + "/TCXLIFE";
        File dirFile = new File(dir);
        if (!dirFile.exists() && !dirFile.mkdir()) {
            return "";
        }

        dir += "/OA";
        dirFile = new File(dir);
        if (!dirFile.exists() && !dirFile.mkdir()) {
            return "";
        }

        dir += "/file/";
        dirFile = new File(dir);
        if (!dirFile.exists() && !dirFile.mkdir()) {
            return "";
        }

        return dir;
    }

    /**
     * 生成ID（当前时间毫秒数）
     */
    public synchronized static String genFileId() {
        // synchronized only serialises callers. Two calls in the same millisecond still return
        // equal strings.
        return String.valueOf(new Date().getTime());
    }

    public static String getPath(final Context context, final Uri uri) {
        // The scheme is compared ignoring case. A missing scheme, or any scheme other than content
        // or file, gives null.
        if ("content".equalsIgnoreCase(uri.getScheme())) {
            String[] projection = {MediaStore.Images.Media.DATA};
            Cursor cursor = null;

            try {
                cursor = context.getContentResolver().query(uri, projection, null, null, null);
                // A null cursor or missing column ends up in the catch and returns null; the
                // cursor is closed in finally.
                int column_index = cursor.getColumnIndexOrThrow(MediaStore.Images.Media.DATA);
                // Only the first row is read. An empty result falls through to return null.
                if (cursor.moveToFirst()) {
                    return cursor.getString(column_index);
                }
            } catch (Throwable t) {

            } finally {
                if (cursor != null) {
                    cursor.close();
                }
            }
        } else if ("file".equalsIgnoreCase(uri.getScheme())) {
            return uri.getPath();
        }

        return null;
    }

    public static String getRealPath2Image(Uri uri) {
        //安卓7.0及以上，拍照返回的URL路径，与原始图片路径不同
        if (Build.VERSION.SDK_INT >= 24) {
            String path = uri.getPath();
            if (path.startsWith("/external_file_path")) {
                // Example: "/external_file_path/TCXLIFE/a.jpg" becomes the external files
                // directory followed by "/TCXLIFE/a.jpg". String.replace swaps every occurrence,
                // not only the leading one.
                return path.replace("/external_file_path", ChatSDK.Instance().getContext().getExternalFilesDir("").getAbsolutePath());
            } else if (path.startsWith("/external_cache_path")) {
                return path.replace("/external_cache_path", ChatSDK.Instance().getContext().getExternalCacheDir().getAbsolutePath());
            } else if (path.startsWith("/external")) {
                return path.replace("/external", Environment.getExternalStorageDirectory().getAbsolutePath());
            }
            return null;
        } else
            return uri.getPath();
    }

    //检查文件是否存在
    public static boolean fileIsExists(String strFile) {
        // A null path makes new File throw NullPointerException, which is caught and returned as
        // false. An existing directory also returns true.
        try {
            File f = new File(strFile);
            if (!f.exists()) {
                return false;
            }

        } catch (Exception e) {
            return false;
        }

        return true;

    }
}
