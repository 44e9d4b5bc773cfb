/*
 * Stateless helpers that compare and reformat MAC addresses, check phone numbers, make UUID and
 * MD5 strings, split URL query strings and round floats to text. Only isLegalMobile uses shared
 * state, the read-only mobileRegex table.
 */
package com.melrilix.bgm.utils

import java.math.BigDecimal
import java.math.RoundingMode
import java.security.MessageDigest
import java.text.DecimalFormatSymbols
import java.util.UUID
import kotlin.math.pow
import kotlin.math.roundToInt

object StringUtils {

    fun isEqualMac(m1:String,m2:String):Boolean{
        return m1.replace(":","").uppercase() == m2.replace(":","").uppercase()
    }

    fun isLegalMobile(mobile: String): Boolean {
        if (mobile.isBlank()) return false

        // Without a dash the number must be 11 digits that start with 1 and then a 3–9 digit; with
        // a dash, the text before the first dash picks a rule and the text up to the next dash is
        // matched, so "852-51234567" passes.
        if (mobile.indexOf('-') < 0) {

            val regex = Regex("^1[3456789][0-9]{9}$")
            return regex.matches(mobile)
        } else {
            val arr = mobile.split("-")
            if (arr.size < 2) return false
            val rule = mobileRegex[arr[0]] ?: return false
            return rule.matches(arr[1])
        }
    }

    private val mobileRegex = mapOf(
        "852" to Regex("^[569][0-9]{7}$"),
        "853" to Regex("^6[86][0-9]{6}$"),
        "886" to Regex("^09\\d{8}$")
    )


    fun genUUID(): String {
        val uuid = UUID.randomUUID().toString()
        return uuid.replace("-", "")
    }

    fun shortMac(mac: String): String {
        val rawMac = mac.replace(":", "")
        // Keeps the last four characters, so "AA:BB:CC:DD:EE:FF" gives "EEFF"; fewer than four
        // characters throws.
        return rawMac.substring(rawMac.length - 4, rawMac.length)
    }

    fun splitUrlParam(url: String): Map<String, String> {
        val map = HashMap<String, String>()
        // Only URLs that start with "http" and have a '?' are parsed; a repeated key keeps its
        // last value.
        if (url.isNotEmpty() && url.startsWith("http") && url.indexOf("?") > 0) {
            val params = url.substring(url.indexOf("?") + 1, url.length)
            params.split("&").forEach {
                val index = it.indexOf("=")
                // A parameter without '=' has an empty value; an empty one is skipped.
                if (index < 0) {
                    if (it.isNotEmpty()) map[it] = ""
                    return@forEach
                }
                map[it.substring(0, index)] = it.substring(index + 1, it.length)
            }
        }
        return map
    }

    fun parseMac(mac: String): String {
        val rawMac = mac.replace(":", "")
        val rtn = StringBuilder()
        // Groups the characters in pairs, so "aabbcc" gives "AA:BB:CC"; an odd length or empty
        // input throws.
        for (i in rawMac.indices step 2) {
            rtn.append(rawMac.substring(i, i + 2))
            rtn.append(":")
        }
        rtn.deleteCharAt(rtn.length - 1)
        return rtn.toString().uppercase()
    }


    fun roundFormat(value: Float, persistAfterDot: Int): String {
        // Scales, rounds and scales back, so 2.456f with 2 gives "2.46".
        return if (persistAfterDot == 0) value.roundToInt()
            .toString() else (((value * 10.0.pow(persistAfterDot)).toFloat().roundToInt() / 10.0.pow(
            persistAfterDot
        )).toFloat()).toString()
    }

    fun roundFormat(value: Float, persistAfterDot: Int, isInt: Boolean): String {
        // BigDecimal takes the exact binary value of the float, so HALF_UP acts on that value.
        val v = BigDecimal(value.toDouble()).setScale(persistAfterDot, RoundingMode.HALF_UP)
            .toDouble()
        var sv = "%.${persistAfterDot}f".format(v)
        // isInt keeps only the text before the last decimal separator of the default locale, so
        // 2.456 with 2 gives "2.46" (or "2,46") and then "2".
        if (isInt) {
            val dot = DecimalFormatSymbols.getInstance().decimalSeparator
            if (sv.contains(dot)) {
                sv = sv.substring(0, sv.lastIndexOf(dot))
            }
        }
        return sv
    }

    fun md5(input: String): String {
        val md = MessageDigest.getInstance("MD5")
        val bytes=md.digest(input.toByteArray())
        // Each byte becomes two lowercase hex digits, giving 32 characters.
        return bytes.joinToString("") { "%02x".format(it) }
    }

}
