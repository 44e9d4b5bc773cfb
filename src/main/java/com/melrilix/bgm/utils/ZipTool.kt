package com.melrilix.bgm.utils

import java.io.File
import java.io.FileInputStream
import java.io.FileOutputStream
import java.io.IOException
import java.io.InputStream
import java.util.ArrayList
import java.util.zip.ZipEntry
import java.util.zip.ZipFile
import java.util.zip.ZipInputStream
import java.util.zip.ZipOutputStream
import okio.buffer
import okio.sink
import okio.source

object ZipTool {
    /**
     * 获取zip文件中的文件和文件夹列表
     * zipFileString 压缩文件路径
     * bContainFolder 是否包含文件夹
     * bContainFile 是否包含文件
     */
    fun getFileList(zipFileString: String?, bContainFolder: Boolean, bContainFile: Boolean): List<File>? {
        // Errors are only printed, so the caller gets the entries read before the failure; the
        // result is never null.
        var inZip: ZipInputStream? = null
        val fileList: MutableList<File> = ArrayList()
        try {
            inZip = ZipInputStream(FileInputStream(zipFileString))
            var zipEntry: ZipEntry?
            var strEntry: String //保存每个zip的条目名称
            zipEntry = inZip.getNextEntry()
            while (zipEntry != null) {
                strEntry = zipEntry.getName()
                if (zipEntry.isDirectory()) {
                    //去掉末尾的分隔符
                    val name = strEntry.substring(0, strEntry.length - 1)
                    val folder = File(name)
                    if (bContainFolder) {
                        fileList.add(folder)
                    }
                } else {
                    val file = File(strEntry)
                    if (bContainFile) {
                        fileList.add(file)
                    }
                }
                zipEntry = inZip.getNextEntry()
            }
        }  catch (e: Exception) {
            e.printStackTrace()
        } finally {
            try {
                inZip?.close()
            } catch (e: IOException) {
                e.printStackTrace()
            }
        }
        return fileList
    }

    /**
     * 根据指定路径及文件，获取Zip文件流
     * @param zipFilePath Zip文件路径
     * @param fileString Zip文件内文件路径
     * @return InputStream
     */
    @Throws(IOException::class)
    fun unZip(zipFilePath: String?, fileString: String?): InputStream {
        val zipFile = ZipFile(zipFilePath)
        val zipEntry = zipFile.getEntry(fileString)
        return zipFile.getInputStream(zipEntry)
    }

    /**
     * Entry names are relative to the source's parent, so /a/logs is stored as "logs/...".
     */
    fun zipFolder(srcFilePath: String, zipFilePath: String) {
        //创建Zip包
        val outZip = ZipOutputStream(FileOutputStream(zipFilePath))
        //打开要输出的文件
        val file = File(srcFilePath)
        //压缩
        try {
            zipFiles(file.parent + File.separator, file.name, outZip)
            //完成和关闭
            outZip.finish()
        } finally {
            outZip.close()
        }
    }

    fun zipFolders(srcFilePaths: Array<String>, zipFilePath: String?) {
        //创建Zip包
        val outZip = ZipOutputStream(FileOutputStream(zipFilePath))
        // All sources go into one archive; two sources with the same name produce a duplicate
        // entry, which ZipOutputStream rejects.
        try {
            for (srcFilePath in srcFilePaths) {
                //打开要输出的文件
                val file = File(srcFilePath)
                //压缩
                zipFiles(file.parent + File.separator, file.name, outZip)
            }
            //完成和关闭
            outZip.finish()
        } finally {
            outZip.close()
        }
    }

    fun zipFolders(srcFilePaths: ArrayList<File>, zipFilePath: String?) {
        //创建Zip包
        val outZip = ZipOutputStream(FileOutputStream(zipFilePath))
        try {
            for (file in srcFilePaths) {
                //打开要输出的文件
                //压缩
                zipFiles(file.parent + File.separator, file.name, outZip)
            }
            //完成和关闭
            outZip.finish()
        } finally {
            outZip.close()
        }
    }

    /**
     * Extracts a zip file [zipFile] to a [location].
     *
     * If there are no folders in the zip file but only files
     * they would be placed on the [location].
     *
     * @param zipFile  The input zip file as [InputStream]
     * @param location The location to place the files in
     */


    fun unzip(zipFile: InputStream, location: String) {
        val folder = File(location)
        if (!folder.isDirectory) folder.mkdirs()

        // Canonical form, so the comparison in entryFile works against canonical entry targets.
        val baseDir = File(location + File.separator).canonicalFile

        ZipInputStream(zipFile).use { zipIn ->
            var zipEntry: ZipEntry? = null
            while (zipIn.nextEntry.also { zipEntry = it } != null) {
                val path = location + File.separator + zipEntry!!.name
                // Throws before anything is written if the entry resolves outside baseDir.
                val target = entryFile(baseDir, path)

                // If the entry is a directory, create the directory.
                if (zipEntry!!.isDirectory) {
                    target.let { if (!it.isDirectory) it.mkdirs() }
                    continue
                }

                // Otherwise, write the file, creating its folder when the zip has no entry for it
                target.parentFile?.let { if (!it.isDirectory) it.mkdirs() }
                target.sink().buffer().use { output ->
                    output.write(zipIn.source().buffer().readByteArray())
                    output.flush()
                    zipIn.closeEntry()
                }
            }
        }
    }

    /**
     * Extracts a zip file [zipFile] to a [location].
     *
     * If there are no folders in the zip file but only files
     * they would be placed on the [location].
     *
     * @param zipFile  The path to the zip file.
     * @param location The location to place the files in
     */
    fun unzip(zipFile: String, location: String) = unzip(FileInputStream(zipFile), location)

    private fun entryFile(baseDir: File, path: String): File {
        val target = File(path).canonicalFile
        // The trailing separator stops a sibling such as "/out-x" from matching "/out".
        val prefix = if (baseDir.path.endsWith(File.separator)) baseDir.path else baseDir.path + File.separator
        // The base directory itself is allowed, for an entry such as "./".
        if (target != baseDir && !target.path.startsWith(prefix)) {
            throw IOException("Zip entry is outside of the target dir: $path")
        }
        return target
    }


    /**
     * @param folderPath 要压缩的文件或文件夹所在的父目录
     * @param filePath       要压缩的文件或文件夹路径
     */
    @Throws(Exception::class)
    private fun zipFiles(folderPath: String, filePath: String, zipOut: ZipOutputStream?) {
        if (zipOut == null) {
            return
        }
        // The path must exist: anything that is not a file is listed as a folder, and list()
        // returns null for it.
        val file = File(folderPath + filePath)
        //判断是文件还是文件夹
        if (file.isFile) {
            val zipEntry = ZipEntry(filePath)
            val inputStream = file.source().buffer()
            zipOut.putNextEntry(zipEntry)
            //把压缩后的文件放到压缩包
            val outputStream = zipOut.sink().buffer()
            outputStream.write(inputStream.readByteArray())
            outputStream.flush()
            inputStream.close()
            zipOut.closeEntry()
        } else { //文件夹
            val fileList = file.list()!! //如果是文件夹则获取子文件
            //如果没子文件, 则添加进去即可
            if (fileList.isEmpty()) {
                zipOut.putNextEntry(ZipEntry(filePath + File.separator))
                zipOut.closeEntry()
            }
            for (s in fileList) { //如果有子文件, 遍历子文件
                zipFiles(folderPath, filePath + File.separator + s, zipOut)
            }
        }
    }

}
