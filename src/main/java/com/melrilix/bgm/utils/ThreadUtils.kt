package com.melrilix.bgm.utils

object ThreadUtils {

    fun logThread(): String{
        // A snapshot of live threads, in no fixed order.
        val map = Thread.getAllStackTraces()
        val builder = StringBuilder()
        builder.append("All Threads:\n")
        for (key in map.entries){
            builder.append("id:${key.key.id} - name:${key.key.name}\n")
        }
        return builder.toString()
    }

}
