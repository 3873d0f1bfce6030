package com.altalin.BluetoothAutoConnect.utils

import android.media.AudioFormat
import android.media.AudioManager
import android.media.AudioRecord
import android.media.AudioTrack

/**
 * Relays the microphone to the speaker: mono 16-bit PCM read from audio source micMode at
 * sampleRate Hz is written to an AudioTrack on the music stream until isrecord is cleared.
 * quality multiplies the minimum buffer size.
 */
class AudioLive(private val micMode: Int, private val sampleRate: Int, private val quality: Int) : Thread() {

    init {
        // Set here, not in run(): MicPage clears it before join(), which may come before run().
        isrecord = true
    }

    override fun run() {
        val bufferSize = AudioRecord.getMinBufferSize(
            sampleRate, AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT
        ) * quality
        val record = AudioRecord(
            micMode, sampleRate, AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT, bufferSize
        )
        val track = AudioTrack(
            AudioManager.STREAM_MUSIC, sampleRate, AudioFormat.CHANNEL_OUT_MONO,
            AudioFormat.ENCODING_PCM_16BIT, bufferSize, AudioTrack.MODE_STREAM
        )
        val buffer = ByteArray(bufferSize)
        record.startRecording()
        track.play()
        while (isrecord) {
            val read = record.read(buffer, 0, buffer.size)
            if (read > 0) {
                track.write(buffer, 0, read)
            }
        }
        record.stop()
        record.release()
        track.stop()
        track.release()
    }

    companion object {
        @Volatile
        var isrecord: Boolean = false
    }
}
