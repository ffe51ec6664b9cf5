/*
 * Reads a VPN description from XML with a SAX parser into a VpnData and can write that data out as
 * an OpenVPN-style text file in the app's files directory, returning the file's Uri. Each
 * parseVpnXml call makes a fresh VpnParserHandler. The handler buffers each element's text, stores
 * it in a map keyed by local name or adds it to the options list, and copies the map into its
 * VpnData at endDocument. convertDataToOVPN deletes and recreates the file, then writes a header,
 * every option on its own line, and the ca, key and cert blocks.
 */
package com.bravoto.sdk.vpn

import android.net.Uri
import android.util.Log
import com.bravoto.sdk.common.BravotoApp
import java.io.File
import java.io.FileOutputStream
import java.io.IOException
import java.io.InputStream
import java.io.OutputStreamWriter
import javax.xml.parsers.ParserConfigurationException
import javax.xml.parsers.SAXParser
import javax.xml.parsers.SAXParserFactory
import org.xml.sax.SAXException
import org.xml.sax.helpers.DefaultHandler

internal class VpnParser {

    companion object {
        private const val OVPN_FILE = "/vivo.ovpn"
        private const val SAX_DESC = "SAX"
        private const val SAX_ERROR = "Error al instanciar el parser SAX"

        @Throws(SAXException::class)
        private fun getSAXParser(): SAXParser {
            try {
                // Namespace awareness is needed here because endElement matches on localName,
                // which SAX may leave empty when it is off.
                return SAXParserFactory.newInstance().apply { isNamespaceAware = true }.newSAXParser()
            } catch (pce: ParserConfigurationException) {
                Log.e(SAX_DESC, SAX_ERROR)
                // Wrapping the configuration error means callers handle only SAXException.
                throw SAXException(pce)
            } catch (se: SAXException) {
                Log.e(SAX_DESC, SAX_ERROR)
                throw se
            }
        }

        @Throws(SAXException::class)
        internal fun parseVpnXml(iStream: InputStream): VpnData {
            val handler = VpnParserHandler()
            val sp = getSAXParser()

            try {
                // Parsing blocks until the end of the document, so handler.vpnData is filled by
                // endDocument before the return below.
                sp.parse(iStream, handler)
            } catch (e: IOException) {
                throw SAXException(e)
            }

            return handler.vpnData
        }

        internal fun convertDataToOVPN(data: VpnData): Uri? {
            var fileUri: Uri? = null
            // The path is filesDir followed by "/vivo.ovpn", so each call overwrites the same
            // file.
            val filePath = BravotoApp.getContext().filesDir.toString() + OVPN_FILE
            try {
                // If writing fails, the error is logged and null is returned, so callers must
                // expect a null Uri.
                fileUri = getOVPNuri(filePath, data)
            } catch (ioe: IOException) {
                Log.e("File Access Error", "Error al escribir en el fichero " + filePath, ioe)
            }
            return fileUri
        }

        @Throws(IOException::class)
        private fun getOVPNuri(filePath: String, data: VpnData): Uri {
            val myFile = File(filePath)
            // The result of delete is ignored; createNewFile returns false if the file still
            // exists, which turns into an IOException.
            myFile.delete()
            if (!myFile.createNewFile()) {
                throw IOException("El fichero está abierto y no se puede borrar")
            }

            val fOut = FileOutputStream(myFile)
            val myOutWriter = OutputStreamWriter(fOut, "utf-8")

            writeOVPNfile(myOutWriter, data)

            // Closing the writer flushes its buffered characters into fOut before the stream is
            // closed.
            myOutWriter.close()
            fOut.close()
            return Uri.fromFile(myFile)
        }

        @Throws(IOException::class)
        private fun writeOVPNfile(myOutWriter: OutputStreamWriter, data: VpnData) {
            myOutWriter.append("# BRAVOTO LYNX VPN\n\n")
            for (str in data.options) {
                myOutWriter.append(str).append("\n")
            }
            // Writer.append writes the text "null" for a null value, so a missing ca, key or cert
            // ends up as that word inside its block.
            myOutWriter.append("<ca>\n").append(data.caCert).append("\n</ca>\n")
            myOutWriter.append("<key>\n").append(data.key).append("\n</key>\n")
            myOutWriter.append("<cert>\n").append(data.cert).append("\n</cert>\n")
        }

    }

    class VpnParserHandler : DefaultHandler() {
        /**
         * This is replaced at each startDocument, so it holds only the last parsed document.
         */
        var vpnData: VpnData = VpnData()
            private set

        /**
         * Nos va creando un Mapa del tipo XMLel,texto
         * de todas las etiquetas de la estructura XML
         */
        private val elements = HashMap<String, String>()
        /**
         * This buffer collects text across characters calls and is cleared at every endElement, so
         * a parent element keeps only the text after its last child.
         */
        private var sbTexto = StringBuilder()

        /**
         * This alias must point at vpnData.options, which is why startDocument resets both
         * together.
         */
        private var options: ArrayList<String> = vpnData.options

        // Texto acumulado sin los tabuladores y saltos de línea iniciales
        private val text: String
            get() {
                // Only leading tabs and newlines are removed; spaces, carriage returns and
                // trailing text stay, so "\n\tremote a\n" becomes "remote a\n".
                var temp = sbTexto.toString()
                do {
                    var del = false
                    if (temp.isNotEmpty() && (temp[0] == '\t' || temp[0] == '\n')) {
                        del = true
                        temp = temp.substring(1, temp.length)
                    }
                    if (!del) {
                        break
                    }
                } while (temp.isNotEmpty())
                return temp
            }

        @Throws(SAXException::class)
        override fun startDocument() {
            super.startDocument()
            sbTexto = StringBuilder()
            vpnData = VpnData()
            options = vpnData.options
        }

        @Throws(SAXException::class)
        override fun characters(ch: CharArray, start: Int, length: Int) {
            super.characters(ch, start, length)
            sbTexto.append(ch, start, length)
        }

        @Throws(SAXException::class)
        override fun endElement(uri: String, localName: String, name: String) {
            super.endElement(uri, localName, name)
            //Si estamos en options grabo la etiqueta y el texto
            if ("option" == localName) {
                // For text such as "remote vpn.host 1194", hostvpn gets "vpn.host 1194", and a
                // later remote option overwrites it.
                putRemote(this.text)
                options.add(this.text)
            } else {
                // A repeated element name keeps only its last value.
                elements[localName] = this.text
            }
            sbTexto.setLength(0)
        }

        //Extraigo la cadena remote de options
        private fun putRemote(txt: String) {
            if (txt.startsWith("remote")) {
                // Index 7 skips "remote" and the one character after it.
                val extracted = txt.substring(7)
                elements["hostvpn"] = extracted
            }
        }

        override fun endDocument() {
            // Elements that never appeared give null values.
            vpnData.username = elements["username"]
            vpnData.password = elements["password"]
            vpnData.setIpRlynx(elements["rlynx"])
            vpnData.setWanIp(elements["wanip"])
            vpnData.setWannetMask(elements["wannetmask"])
            vpnData.caCert = elements["ca"]
            vpnData.deskey = elements["deskey"]
            vpnData.key = elements["key"]
            vpnData.cert = elements["cert"]
            vpnData.setIpVivo(elements["vivo"])
            vpnData.hostVPN = elements["hostvpn"]
            vpnData.server = elements["server"]
            vpnData.local = elements["local"]
            vpnData.remote = elements["remote"]
            vpnData.installation = elements["installation"]
            vpnData.block = elements["block"]
            vpnData.homeNumber = elements["homenumber"]
            // Options ya es un ArrayList
            vpnData.options = options
        }
    }
}
