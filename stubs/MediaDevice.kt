package com.altalin.BluetoothAutoConnect.stubs

import android.content.ContentValues
import android.content.Context
import android.media.MediaMetadataRetriever
import android.media.MediaPlayer
import android.media.MediaRecorder
import android.media.MediaScannerConnection
import android.net.Uri
import android.os.SystemClock
import android.provider.MediaStore
import java.io.File
import java.io.FileDescriptor
import java.io.FileInputStream
import java.io.IOException
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadows.ShadowMediaMetadataRetriever
import org.robolectric.shadows.ShadowMediaPlayer
import org.robolectric.shadows.ShadowMediaRecorder
import org.robolectric.shadows.util.DataSource

/*
 * Stand-ins for the device's media services (Robolectric shadows, listed in robolectric.properties):
 * each reads or writes the media file itself (WavFile) where Robolectric's own shadow would need
 * facts given in advance or would write nothing.
 */

/**
 * The player: a file's duration comes from the file; like the device's, it refuses a file that it
 * cannot read with an IOException.
 */
@Implements(MediaPlayer::class)
class MediaPlayerStub : ShadowMediaPlayer() {
    private fun durationOf(path: String) =
        try { WavFile.read(path).durationMs } catch (e: IllegalArgumentException) { throw IOException(e) }

    @Implementation
    override fun setDataSource(path: String) {
        addMediaInfo(DataSource.toDataSource(path), MediaInfo(durationOf(path), 0))
        super.setDataSource(path)
    }

    @Implementation
    override fun setDataSource(context: Context, uri: Uri) {
        addMediaInfo(DataSource.toDataSource(context, uri), MediaInfo(durationOf(uri.path!!), 0))
        super.setDataSource(context, uri)
    }
}

/** The metadata reader: duration, title and artist of the file behind a descriptor. */
@Implements(MediaMetadataRetriever::class)
class MediaMetadataRetrieverStub : ShadowMediaMetadataRetriever() {
    @Implementation
    override fun setDataSource(fd: FileDescriptor, offset: Long, length: Long) {
        val source = DataSource.toDataSource(fd, offset, length)
        // The descriptor stays open: it belongs to the caller.
        val wav = WavFile.read(FileInputStream(fd))
        addMetadata(source, MediaMetadataRetriever.METADATA_KEY_DURATION, wav.durationMs.toString())
        wav.title?.let { addMetadata(source, MediaMetadataRetriever.METADATA_KEY_TITLE, it) }
        wav.artist?.let { addMetadata(source, MediaMetadataRetriever.METADATA_KEY_ARTIST, it) }
        super.setDataSource(fd, offset, length)
    }
}

/**
 * The recorder: on stop it writes its output file, as long as the recording lasted; like the
 * device's, it refuses to stop when it is not recording.
 */
@Implements(MediaRecorder::class)
class MediaRecorderStub : ShadowMediaRecorder() {
    private var startedAt = 0L

    @Implementation
    override fun start() {
        super.start()
        startedAt = SystemClock.uptimeMillis()
    }

    @Implementation
    override fun stop() {
        check(state == STATE_RECORDING) { "stop called in state $state" }
        super.stop()
        WavFile.write(File(outputPath), (SystemClock.uptimeMillis() - startedAt).toInt())
    }
}

/** The media scanner: each file scanned becomes a row of the media provider. */
@Implements(MediaScannerConnection::class)
class MediaScannerStub {
    companion object {
        @JvmStatic
        @Implementation
        fun scanFile(
            context: Context, paths: Array<String>, mimeTypes: Array<String>?,
            callback: MediaScannerConnection.OnScanCompletedListener?
        ) {
            for (path in paths) {
                val file = File(path)
                val wav = WavFile.read(path)
                val values = ContentValues()
                values.put(MediaStore.Audio.Media.DATA, path)
                values.put(MediaStore.Audio.Media.DISPLAY_NAME, file.name)
                values.put(MediaStore.Audio.Media.TITLE, wav.title ?: file.nameWithoutExtension)
                values.put(MediaStore.Audio.Media.ARTIST, wav.artist ?: MediaStore.UNKNOWN_STRING)
                values.put(MediaStore.Audio.Media.DURATION, wav.durationMs)
                values.put(MediaStore.Audio.Media.IS_MUSIC, 1)
                val uri = context.contentResolver.insert(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, values)
                callback?.onScanCompleted(path, uri)
            }
        }
    }
}
