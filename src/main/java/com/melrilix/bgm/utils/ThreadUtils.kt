/*
 * Builds a text list of the id and name of each live thread in the JVM, one thread per line.
 */
package com.melrilix.bgm.utils

object ThreadUtils {

    fun logThread(): String{
        val traces = Thread.getAllStackTraces()
        val builder = StringBuilder()
        builder.append("All Threads:\n")
        for (entry in traces.entries){
            builder.append("id:${entry.key.id} - name:${entry.key.name}\n")
        }
        return builder.toString()
    }

}
