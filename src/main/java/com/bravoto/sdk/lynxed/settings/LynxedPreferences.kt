/*
 * Rewrites Linphone's .linphonerc in the app's files directory from the default shared
 * preferences, then restarts the library on it. load copies the file line by line into a
 * .linphonerc_cfg sibling, swapping in a stored value for each line that starts with a known field
 * name, and then replaces the original with the copy. reLoad logs the [sound] section through
 * readCfg, runs load, reinitialises liblinphone and logs the section again, so the two dumps show
 * what changed.
 */
package com.bravoto.sdk.lynxed.settings

import android.content.Context
import android.preference.PreferenceManager
import android.util.Log
import com.bravoto.sdk.lynxed.linphone_wrapper.LinphoneManager
import java.io.BufferedReader
import java.io.BufferedWriter
import java.io.File
import java.io.FileReader
import java.io.FileWriter
import java.io.IOException
import java.util.Locale
import org.linphone.core.LinphoneCoreException

class LynxedPreferences {

    companion object {

        /**
         * Each array picks how a preference is written: CBX_FIELDS as "= 1"/"= 0", FLOAT_FIELDS
         * with three decimals, STR_FIELDS as the stored number.
         */
        private val CBX_FIELDS = arrayOf("echocancellation", "noisegate")
        private val FLOAT_FIELDS = arrayOf("ng_thres")
        private val STR_FIELDS = arrayOf("ec_delay", "ec_tail_len")

        // Rellena Cfg de acuerdo con los settings
        fun load(ctx: Context) {
            // obtencion de los settings
            val sharedPref = PreferenceManager.getDefaultSharedPreferences(ctx)
            // load and readCfg each build this same path on their own, so both must change
            // together.
            val fpath = ctx.filesDir.absolutePath + "/.linphonerc"
            // Output goes to a sibling temporary file, so a failure part-way through leaves
            // .linphonerc untouched.
            val tpath = fpath + "_cfg"
            var out: BufferedWriter? = null
            try {
                out = BufferedWriter(FileWriter(tpath))
                val brin = BufferedReader(FileReader(fpath))
                var newValue: String? = null
                val items = ArrayList<String>()

                // All lines are read before anything is written; a missing .linphonerc throws here
                // and load returns with nothing replaced.
                brin.useLines { lines -> lines.forEach { items.add(it) } }

                // Lines that match no field are copied as they are. For example, a stored ec_delay
                // of 300 turns "ec_delay=250" into "ec_delay=300", and an unset key writes 0.
                // Matching is by prefix, and a later loop overwrites a value set by an earlier
                // one.
                for (item in items) {
                    newValue = item
                    for (field in STR_FIELDS) {
                        if (item.startsWith(field)) {
                            newValue = field + "=" + sharedPref.getInt(field, 0)
                        }
                    }
                    for (field in FLOAT_FIELDS) {
                        if (item.startsWith(field)) {
                            // Locale.ROOT keeps a dot as the decimal separator whatever the device
                            // locale is; 0.05 is written as "0.050".
                            val res = "%1.3f".format(Locale.ROOT, sharedPref.getFloat(field, 0F))
                            newValue = field + "=" + res
                        }
                    }
                    for (field in CBX_FIELDS) {
                        if (item.startsWith(field)) {
                            // An unset checkbox preference counts as false and writes " = 0".
                            if (sharedPref.getBoolean(field, false))
                                newValue = field + " = 1"
                            else
                                newValue = field + " = 0"
                        }
                    }
                    out.write(newValue + "\n")
                }
                out.flush()
                brin.close()
            } catch (ex: Exception) {
                // Tras un error de lectura/escritura se conserva el fichero original
                return
            } finally {
                // out stays null when the temporary file could not be opened.
                if (out != null) {
                    try {
                        out.close()
                    } catch (ex: IOException) {
                        Log.e(ex.toString(), "Error al cerrar el fichero de salida")
                    }

                }
            }
            // Runs after the writer is closed in finally, so the temporary file is flushed before
            // it replaces .linphonerc. Only a complete rewrite gets here.
            val oldFile = File(fpath)
            oldFile.delete()
            val newFile = File(tpath)
            newFile.renameTo(oldFile)
        }

        // Regenera Cfg y reinicia liblinphone
        internal fun reLoad(ctx: Context) {
            Log.d(LynxedPreferences::class.java.name, "****** BEFORE *****")
            readCfg(ctx)
            load(ctx)
            try {
                val lm = LinphoneManager.getInstance()
                // When getInstance returns null, the safe call skips reinitialisation, but the
                // second dump still runs.
                lm?.initLiblinphone(ctx)
            } catch (e: LinphoneCoreException) {
                Log.e(e.message, e.toString())
            }

            Log.d(LynxedPreferences::class.java.name, "****** AFTER *****")
            readCfg(ctx)
        }

        // Intentar leer el archivo de configuracion
        fun readCfg(ctx: Context) {
            val tab = "[sound]"
            var soundTab = false
            val fpath = ctx.filesDir.absolutePath + "/.linphonerc"
            try {
                val brin = BufferedReader(FileReader(fpath))
                val items = ArrayList<String>()
                brin.useLines { lines -> lines.forEach { items.add(it) } }
                for (item in items) {
                    // The closing test runs before the opening one, so the [sound] header itself
                    // is logged and the section ends at the next line that starts with "[".
                    if (soundTab && item.startsWith("[")) soundTab = false
                    if (item.startsWith(tab)) soundTab = true
                    if (soundTab) {
                        Log.d("ReadCfg", item)
                    }
                }
                brin.close()
            } catch (ex: Exception) {
                Log.e(ex.message, ex.toString())
            }

        }
    }
}
