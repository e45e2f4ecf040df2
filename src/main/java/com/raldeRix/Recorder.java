package com.raldeRix;

import android.media.AudioFormat;
import android.media.AudioRecord;
import android.media.MediaRecorder;

/**
 * 录音机: records the microphone (16000 Hz, mono, 16-bit PCM) on a thread of its own and hands
 * each buffer and its volume to SpeechRJni.
 */
public class Recorder implements Runnable {

	private static final int SAMPLE_RATE = 16000; // SpeechRJni.initParam[3]
	/**
	 * 3200 bytes is 1600 16-bit samples, which is 100 ms at 16000 Hz.
	 */
	private static final int BUFFER_SIZE = 3200; // 100 ms

	private final SpeechRJni speechRJni;
	// The thread that records now; null once closed. A thread that is no longer this one stops
	// and calls nothing more on speechRJni.
	private volatile Thread recordThread;

	public Recorder(SpeechRJni speechRJni) {
		this.speechRJni = speechRJni;
	}

	public synchronized void open() {
		if (recordThread == null) {
			recordThread = new Thread(this, "Recorder");
			recordThread.start();
		}
	}

	/** Never blocks: the recording thread releases the microphone after its current read. */
	public synchronized void close() {
		recordThread = null;
	}

	@Override
	public void run() {
		Thread self = Thread.currentThread();
		// The buffer is never smaller than the platform minimum, since AudioRecord fails to
		// initialise below it.
		AudioRecord audioRecord = new AudioRecord(
				MediaRecorder.AudioSource.MIC, SAMPLE_RATE,
				AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT,
				Math.max(BUFFER_SIZE, AudioRecord.getMinBufferSize(SAMPLE_RATE,
						AudioFormat.CHANNEL_IN_MONO,
						AudioFormat.ENCODING_PCM_16BIT)));
		try {
			audioRecord.startRecording();
			// close may have come while startRecording ran, so this is checked again before any
			// message.
			if (recordThread == self)
				speechRJni.onRecorderMsg(2, 0, null); // 准备好录音
			byte[] buffer = new byte[BUFFER_SIZE];
			int len;
			// Ends on close, or when read returns 0 or a negative error code.
			while (recordThread == self
					&& (len = audioRecord.read(buffer, 0, BUFFER_SIZE)) > 0) {
				speechRJni.onRecordDataHandler(buffer, len);
				// Checked again because close may run during onRecordDataHandler.
				if (recordThread == self)
					speechRJni.onRecorderMsg(1, len, volume(buffer, len));
			}
		} finally {
			// In finally, so the microphone is released even if a callback throws.
			audioRecord.release();
		}
	}

	/** The buffer's RMS as a percentage of full scale, 0 to 100. */
	private static Integer volume(byte[] buffer, int len) {
		double sum = 0;
		for (int i = 0; i + 1 < len; i += 2) {
			// Little-endian: the low byte is masked, and the cast to short keeps the high byte's
			// sign.
			int sample = (short) ((buffer[i] & 0xff) | (buffer[i + 1] << 8));
			sum += (double) sample * sample;
		}
		// A sine of amplitude 8000 has RMS ≈ 5657, and 5657 * 100 / 32768 ≈ 17.3 rounds up to 18.
		// max(1, …) keeps len 1 from dividing by zero.
		return (int) Math.ceil(Math.sqrt(sum / Math.max(1, len / 2)) * 100 / 32768);
	}
}
