/*
 * Resolves the app's sig-bgm storage tree and offers file helpers over it. getLogPath picks a root
 * from the external storage state and the cache flag, and getFilePath appends a subpath. Both
 * create missing directories, so asking for a path also creates it. The log directories are cached
 * by a one-time init that their getters trigger. Most helpers report failure by a false or null
 * result or a printed stack trace rather than by throwing.
 */
package com.melrilix.bgm.utils

import android.annotation.SuppressLint
import android.os.Environment
import android.text.TextUtils
import android.util.Log
import com.melrilix.bgm.app.AppHolder
import java.io.File
import java.io.FileInputStream
import java.io.FileOutputStream
import java.io.IOException

/**
 * 文件处理
 */
object FileHandler {

    private const val DISK_CACHE_PATH = "/sig-bgm"

    @SuppressLint("SdCardPath")
    private fun getLogPath(isCacheDir: Boolean = false): String {
        // Mounted external storage gives the external cache or files dir; otherwise the internal
        // cacheDir or filesDir is used, each ending in sig-bgm. Example: isCacheDir = true with
        // storage unmounted gives "<cacheDir>/sig-bgm".
        val path =
            if (Environment.MEDIA_MOUNTED == Environment.getExternalStorageState()) {
                if (isCacheDir) AppHolder.context.externalCacheDir.toString() + DISK_CACHE_PATH else AppHolder.context.getExternalFilesDir(DISK_CACHE_PATH)!!.absolutePath
            } else if (isCacheDir) AppHolder.context.cacheDir.toString() + DISK_CACHE_PATH else AppHolder.context.filesDir.toString() + DISK_CACHE_PATH
        // The directory is created on every call if missing, so callers can write there at once.
        File(path).let {
            if (!it.exists()) {
                it.mkdirs()
            }
        }
        return path
    }

    /**
     * The joined path is always created as a directory, even when the name looks like a file.
     * isCacheDir is passed on to getLogPath. Example: "/log" gives "<files
     * root>/sig-bgm/log".
     */
    private fun getFilePath(filePath: String, isCacheDir: Boolean = false): String {
        return "${getLogPath(isCacheDir)}$filePath".also {
            File(it).let { file ->
                if (!file.exists()) file.mkdirs()
            }
        }
    }

    fun getCachePath(): String {
        // The true flag selects the cache root, and the directory exists on return.
        return getFilePath("/cache/", true)
    }

    /**
     * 导出数据库文件
     */
    fun exportDbFile(name: String) {
        // The main file and its -wal and -shm companions are copied into log/.database. copyFile
        // skips a missing source, so absent companions do not stop the export.
        copyFile(AppHolder.context.getDatabasePath("$name.db").path,getFilePath("/log/.database/") + name + ".db")
        copyFile(AppHolder.context.getDatabasePath("$name.db-wal").path,getFilePath("/log/.database/") + name + ".db-wal")
        copyFile(AppHolder.context.getDatabasePath("$name.db-shm").path,getFilePath("/log/.database/") + name + ".db-shm")
    }

    fun deleteDbFile() {
        // getFilePath recreates the folder if it is missing, so log/.database exists just before
        // it is deleted with its contents.
        val file = File(getFilePath("/log/.database/"))
        deleteDirectory(file.path)

    }



    // 日志目录，由 init() 延迟初始化
    lateinit var LOG_PARENT: String
        private set
    private lateinit var appLogDir: String
    private lateinit var crashDir: String
    private lateinit var bleDir: String
    /**
     * Makes init run only once. LOG_PARENT stays unset, and reading it throws, until one of the
     * path getters below has run.
     */
    private var hasInit = false

    private fun init() {
        if (hasInit) return

        // Each value ends with a separator so a file name can be appended directly, e.g. "<files
        // root>/sig-bgm/log/app/".
        LOG_PARENT = getFilePath("/log") + File.separator
        appLogDir = getFilePath("/log${File.separator}app") + File.separator
        crashDir = getFilePath("/log${File.separator}crash") + File.separator
        bleDir = getFilePath("/log${File.separator}ble") + File.separator
        // Set last, so if a getFilePath call above throws, the flag stays false and the next
        // getter retries.
        hasInit = true

    }


    fun appLogPath(): String {
        init()
        return appLogDir
    }

    fun crashPath(): String {
        init()
        return crashDir
    }

    fun bleLogPath(): String {
        init()
        return bleDir
    }

    /**
     * 记录错误日志
     * @param content 信息
     */
    fun write2ErrorLog(content: String) {
        var fos: FileOutputStream? = null
        // crash.txt sits directly under the storage root, not in crashDir. An existing file is
        // deleted and recreated, so each call replaces the earlier content.
        val logFile = File(getLogPath() + "/crash.txt")
        try {
            if (logFile.exists()) {
                logFile.delete()
            } else {
                val fileParent = logFile.parentFile
                fileParent?.mkdirs()
            }
            logFile.createNewFile()
            fos = FileOutputStream(logFile)
            fos.write(content.toByteArray())
        } catch (e: Exception) {
            e.printStackTrace()
        } finally {
            fos?.let {
                try {
                    it.close()
                } catch (e: IOException) {
                    e.printStackTrace()
                }
            }
        }
    }



    /***
     * 文件是否存在
     * @param path 路径
     * @return true 存在，false 不存在
     */
    fun isFileExist(path: String): Boolean {
        if (TextUtils.isEmpty(path)) {
            return false
        }
        try {
            val f: File = File(path)
            return f.exists()
        } catch (e: Exception) {
            return false
        }
    }

    /**
     * 删除单个文件
     *
     * @param filePath 文件绝对路径
     */
    fun deleteFile(filePath: String): Boolean {
        val file: File = File(filePath)
        // A directory or a missing path gives false.
        if (file.isFile() && file.exists()) {
            return file.delete()
        }
        return false
    }

    /**
     * 删除目录及目录下文件
     *
     * @param path 目录绝对路径
     */
    fun deleteDirectory(path: String): Boolean {
        var filePath = path
        //end with file.separator
        if (!filePath.endsWith(File.separator)) {
            filePath = filePath + File.separator
        }
        val dirFile = File(filePath)
        if (!dirFile.exists() || !dirFile.isDirectory()) {
            return false
        }
        var flag = true
        val files: Array<File> = dirFile.listFiles()!!
        // Depth-first: subdirectories are emptied by recursion before their parent is removed. The
        // loop stops at the first entry that cannot be deleted, leaving the rest in place.
        for (i in files.indices) {
            //delete file
            if (files[i].isFile()) {
                flag = deleteFile(files[i].absolutePath)
                if (!flag) {
                    break
                }
            } else {
                //delete dicrectory
                flag = deleteDirectory(files[i].absolutePath)
                if (!flag) {
                    break
                }
            }
        }
        if (!flag) {
            return false
        }
        return dirFile.delete()
    }

    /**
     * 删除文件夹或者文件
     *
     * @param filePath 文件绝对路径
     */
    fun deleteFolder(filePath: String): Boolean {
        val file: File = File(filePath)
        if (!file.exists()) {
            return false
        } else {
            if (file.isFile()) {
                // 为文件时调用删除文件方法
                return deleteFile(filePath)
            } else {
                // 为目录时调用删除目录方法
                return deleteDirectory(filePath)
            }
        }
    }

    /**
     * 修改文件名称
     *
     * @param filePath 源文件路径
     * @param newPath 新文件路径
     */
    fun changeFileName(filePath: String, newPath: String) {
        // Empty paths or a missing source do nothing. The renameTo result is ignored and
        // exceptions are discarded.
        if (TextUtils.isEmpty(filePath) || TextUtils.isEmpty(newPath)) {
            return
        }
        try {
            //从源文件名中创建一个File类
            val oldFile: File = File(filePath)
            if (oldFile.exists()) {
                //修改文件名
                oldFile.renameTo(File(newPath))
            }
        } catch (e: Exception) {
        }
    }


    /***
     * copy a file from fromPath to toPath
     */
    fun copyFile(fromPath: String, toPath: String) {
        val file = File(fromPath)
        if (!file.exists()) {
            return
        }

        var fos: FileOutputStream? = null
        try {
            // Opening the stream creates or truncates the destination, overwriting any file
            // already there.
            fos = FileOutputStream(toPath)
            val fis: FileInputStream = FileInputStream(file)
            fis.use {
                val len = 1024 * 10
                val buffer: ByteArray = ByteArray(len)
                var size = 0
                // Copies in 10 KB chunks until read reports end of stream, writing only the size
                // bytes read in each pass.
                while ((fis.read(buffer).also { size = it }) > 0) {
                    fos.write(buffer, 0, size)
                }
                fos.flush()
            }
        } catch (e: IOException) {
            e.printStackTrace()
        } finally {
            try {
                fos?.let { it.close() }
            } catch (e: IOException) {
                e.printStackTrace();
            }
        }
    }


    /*****
     * 检测文件路径，不存在时创建所需目录
     */
    fun checkFilePath(path: String) {
        try {
            val f = File(path)
            if (!f.exists()) {
                if (f.isDirectory()) {
                    f.mkdirs()
                } else {
                    // Parent directories are created so a later write to path can succeed; path
                    // itself is not created.
                    val parentDir = f.getParentFile()
                    if (parentDir != null) {
                        parentDir.mkdirs()
                    }
                }

            }
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }


    /**
     * 读取文件数据
     */
    fun readData(file: File?): ByteArray? {
        var data: ByteArray? = null
        try {
            FileInputStream(file).use { fis ->
                data = ByteArray(fis.available())
                while (fis.read(data) > 0) {
                }
            }
        } catch (e: Exception) {
            e.printStackTrace()
        }

        return data
    }


    private val logFileFormat = arrayOf(".log", ".dat")
    private fun filterLogFile(fileName: String, mac: String): Boolean {
        // Lowercasing makes the suffix check ignore case: "ble.LOG" and "x.dat" pass, "x.txt" does
        // not.
        val lowerCaseFileName = fileName.lowercase()
        var match = false
        logFileFormat.forEach {
            if (lowerCaseFileName.endsWith(it)) {
                match = true
            }
        }

        return match
    }


    fun getLogFiles(mac:String): List<File>? {
        try {
            val files = ArrayList<File>()
            val bleLogDir = FileHandler.bleLogPath()
            Log.e("BT-BLE", "bluetooth files path >> $bleLogDir, mac >> $mac")

            // Only direct regular files of the ble log directory are checked. A missing directory
            // leaves the list empty, while an exception returns null.
            File(bleLogDir).listFiles()?.let {
                if (it.isNotEmpty()) {
                    for (file in it) {
                        Log.e("BT-BLE", "file filter << ${file.name}")
                        if (file.isFile) {
                            val fileName = file.name
                            if (filterLogFile(fileName, mac)) {
                                files.add(file)
                            }
                        }
                    }
                }
            }
            return files
        } catch (e: Exception) {
            e.printStackTrace()
            return null
        }
    }


}
