/*
 * Walks RIFF chunks from byte 12 to take the byte rate from fmt and the size from data, and writes
 * silent files that it reads back: 1500 ms gives 24000 data bytes at 16000 bytes/s, read back as
 * 24000*1000/16000 = 1500. Without a positive fmt byte rate it throws IllegalArgumentException,
 * whereas a device decoder also reads formats other than WAVE.
 */
package com.altalin.BluetoothAutoConnect.stubs

import java.io.File
import java.io.InputStream
import java.nio.ByteBuffer
import java.nio.ByteOrder

/**
 * Stand-in for the device's media files (Robolectric reads none): the device's audio here is
 * RIFF/WAVE, whose length comes from its fmt and data chunks and whose title and artist come from
 * its LIST/INFO chunk (INAM, IART). The recorder stand-in writes such files.
 */
class WavFile(val durationMs: Int, val title: String?, val artist: String?) {
    companion object {
        private const val RATE = 8000

        fun read(input: InputStream): WavFile {
            val bytes = input.readBytes()
            val buf = ByteBuffer.wrap(bytes).order(ByteOrder.LITTLE_ENDIAN)
            var byteRate = 0
            var dataSize = 0
            val info = HashMap<String, String>()
            var pos = 12
            while (pos + 8 <= bytes.size) {
                val id = String(bytes, pos, 4, Charsets.US_ASCII)
                val size = buf.getInt(pos + 4)
                when (id) {
                    "fmt " -> byteRate = buf.getInt(pos + 16)
                    "data" -> dataSize = size
                    "LIST" -> {
                        var sub = pos + 12
                        while (sub + 8 <= pos + 8 + size) {
                            val length = buf.getInt(sub + 4)
                            info[String(bytes, sub, 4, Charsets.US_ASCII)] =
                                String(bytes, sub + 8, length, Charsets.UTF_8).trimEnd('\u0000')
                            sub += 8 + length + (length and 1)
                        }
                    }
                }
                pos += 8 + size + (size and 1)
            }
            require(byteRate > 0) { "not a WAVE file" }
            return WavFile((dataSize * 1000L / byteRate).toInt(), info["INAM"], info["IART"])
        }

        fun read(path: String): WavFile = File(path).inputStream().use { read(it) }

        /** Writes durationMs of silence, 8 kHz mono 16-bit, with the title and artist given. */
        fun write(file: File, durationMs: Int, title: String? = null, artist: String? = null) {
            fun chunk(id: String, body: ByteArray): ByteArray {
                val padded = body.size + (body.size and 1)
                return ByteBuffer.allocate(8 + padded).order(ByteOrder.LITTLE_ENDIAN)
                    .put(id.toByteArray(Charsets.US_ASCII)).putInt(body.size).put(body).array()
            }
            val fmt = ByteBuffer.allocate(16).order(ByteOrder.LITTLE_ENDIAN)
                .putShort(1).putShort(1).putInt(RATE).putInt(RATE * 2).putShort(2).putShort(16).array()
            val tags = listOf("INAM" to title, "IART" to artist).filter { it.second != null }
                .map { chunk(it.first, (it.second + "\u0000").toByteArray(Charsets.UTF_8)) }
            val list = if (tags.isEmpty()) ByteArray(0)
            else chunk("LIST", "INFO".toByteArray(Charsets.US_ASCII) + tags.reduce(ByteArray::plus))
            val body = "WAVE".toByteArray(Charsets.US_ASCII) + chunk("fmt ", fmt) + list +
                chunk("data", ByteArray((RATE * 2L * durationMs / 1000).toInt()))
            file.parentFile?.mkdirs()
            file.writeBytes(chunk("RIFF", body))
        }
    }
}
