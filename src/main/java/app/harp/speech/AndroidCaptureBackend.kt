package app.harp.speech

import android.Manifest
import android.content.Context
import android.content.pm.PackageManager
import android.media.AudioFormat
import android.media.AudioRecord

/** [CaptureBackend] on the platform microphone: an [AudioRecord] of 16-bit mono PCM. */
class AndroidCaptureBackend(private val context: Context) : CaptureBackend {
    override fun openCapture(audioSource: Int, sampleRate: Int, readChunkFrames: Int): CaptureBackend.OpenResult {
        if (context.checkSelfPermission(Manifest.permission.RECORD_AUDIO) != PackageManager.PERMISSION_GRANTED) {
            return CaptureBackend.OpenResult.PermissionDenied
        }
        val minBuffer = AudioRecord.getMinBufferSize(sampleRate, AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT)
        if (minBuffer <= 0) {
            return CaptureBackend.OpenResult.Failed(SpeechError.CaptureUnsupportedConfig(minBuffer))
        }
        val record = try {
            AudioRecord.Builder()
                .setAudioSource(audioSource)
                .setAudioFormat(
                    AudioFormat.Builder()
                        .setSampleRate(sampleRate)
                        .setChannelMask(AudioFormat.CHANNEL_IN_MONO)
                        .setEncoding(AudioFormat.ENCODING_PCM_16BIT)
                        .build(),
                )
                // Room for a few reads, so the capture thread can fall briefly behind.
                .setBufferSizeInBytes(maxOf(minBuffer, readChunkFrames * 2 * 4))
                .build()
        } catch (e: UnsupportedOperationException) {
            return CaptureBackend.OpenResult.Failed(SpeechError.fromCaptureBuildException(e), e)
        } catch (e: SecurityException) {
            return CaptureBackend.OpenResult.PermissionDenied
        }
        if (record.state != AudioRecord.STATE_INITIALIZED) {
            record.release()
            return CaptureBackend.OpenResult.Failed(SpeechError.CaptureInitFailed)
        }
        try {
            record.startRecording()
        } catch (e: IllegalStateException) {
            record.release()
            return CaptureBackend.OpenResult.Failed(SpeechError.fromCaptureStartException(e), e)
        }
        return CaptureBackend.OpenResult.Opened(RecordHandle(record))
    }

    private class RecordHandle(private val record: AudioRecord) : CaptureHandle {
        override val isRecording: Boolean
            get() = record.recordingState == AudioRecord.RECORDSTATE_RECORDING

        override fun read(buffer: ShortArray, offset: Int, count: Int): Int = record.read(buffer, offset, count)

        override fun stop() {
            // Stopping a record that never started or was already released is not an error here.
            try {
                record.stop()
            } catch (_: IllegalStateException) {
            }
        }

        override fun release() = record.release()
    }
}
