/*
 * Resolves the directory where log files are written, preferring a caller-supplied path and
 * otherwise building one under external storage or the app's files directory.
 */
package com.pridevan.plugin.ble.utils;

import android.content.Context;
import android.os.Environment;
import android.text.TextUtils;
import android.util.Log;

import java.io.File;

public class LogPathUtils {

    public static String createLogDir(Context context,String dirName){
        try {
            // The external storage root is used when mounted, otherwise the app's internal files
            // directory.
            boolean sdCardExist = Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED);
            StringBuffer sb = new StringBuffer();
            if(sdCardExist){
                sb.append(Environment.getExternalStorageDirectory().getPath()+ File.separator);
            }
            else{
                sb.append(context.getFilesDir().getAbsolutePath()+File.separator);
            }
            // The result always ends with a separator, e.g. dirName "logs" gives "<root>/logs/".
            sb.append(dirName+File.separator);
            File f = new File(sb.toString());
            if(!f.exists()){
                f.mkdirs();
                System.err.println("sky-test,create file path >>"+sb.toString());
            }
            return sb.toString();
        }
        catch(Exception e){
            // Any failure, e.g. a null context while storage is unmounted, yields an empty string.
            return "";
        }
    }

    public static String resolveLogPath(String path, String dirName, Context context){
        String logPath="";
        // A null or empty path uses the default directory.
        if(path==null || TextUtils.isEmpty(path)){
            logPath = createLogDir(context,dirName);
        }else{
            File logDir = new File(path);
            try{
                logDir.mkdirs();
            }
            catch (Exception e){
                e.printStackTrace();
                Log.e("LS-BLE", "failed to create custom log file path,has exception >> "+e.toString());
            }
            // A custom path is kept only if it now exists as a directory, and it is returned
            // without a trailing separator; otherwise the default is built.
            if(logDir.exists() && logDir.isDirectory()){
                logPath = logDir.getAbsolutePath();
                Log.e("LS-BLE", "custom log file path >> "+logPath);
            }else{
                Log.e("LS-BLE", "unable to use custom path:"+path);
                logPath = createLogDir(context,dirName);
            }
        }

        return logPath;
    }

}
