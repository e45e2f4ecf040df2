/*
 * Drives the RaldeRix plugin through PluginHost as a Cordova host would, with the Robolectric
 * microphone fed a tone, silence or no data at all, and checks what is sent to the callback
 * context. Each test gets a fresh PluginHost, and results pile up in host.results in the order
 * they are sent. Tests therefore pick results by index and call idle until that many results have
 * arrived or a time limit passes. The main looper only runs inside idle, so results posted to it
 * appear only there.
 */
package com.callavel.cordova.plugin.ralderix;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.os.Environment;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;

import org.apache.cordova.PluginResult;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAudioRecord;

@RunWith(RobolectricTestRunner.class)
public class RaldeRixTest {

	/**
	 * Arguments are the text, a number and the package name; the package matches the host's, so
	 * its Android/data cache folder already exists.
	 */
	private static final String START = "[\"good morning\", 0, \"com.example.app\"]";

	private final PluginHost host = new PluginHost("com.example.app");

	private static JSONObject success(PluginResult result) throws Exception {
		assertEquals(PluginResult.Status.OK.ordinal(), result.getStatus());
		return new JSONObject(result.getStrMessage());
	}

	@Test
	public void startSpeechRAPIReturnsTheWavAndScore() throws Exception {
		short[] tone = PluginHost.tone(1000);
		host.microphone(tone);
		assertTrue(host.execute("startSpeechRAPI", START));
		host.idle(1, 10000);

		JSONObject result = success(host.results.get(0));
		assertTrue(Integer.parseInt(result.getString("score")) > 0);
		File wav = new File(result.getString("filepath"));
		assertEquals(new File(Environment.getExternalStorageDirectory(), "Android/data/com.example.app/cache"),
				wav.getParentFile());
		byte[] bytes = Files.readAllBytes(wav.toPath());
		assertEquals("RIFF", new String(bytes, 0, 4, "US-ASCII"));
		// The first 100 tone samples as little-endian bytes, the order Recorder reads them in; a
		// WAV's samples start after its 44-byte header, so bytes 44 to 243 must match.
		byte[] firstSamples = new byte[200];
		for (int i = 0; i < 100; i++) {
			firstSamples[2 * i] = (byte) tone[i];
			firstSamples[2 * i + 1] = (byte) (tone[i] >> 8);
		}
		assertArrayEquals(firstSamples, Arrays.copyOfRange(bytes, 44, 244));
		// The microphone gives silence after the 1000 ms tone, and the recording runs on past it,
		// so the file holds more than 44 + 2 × 16000 bytes.
		assertTrue(bytes.length > 44 + 2 * tone.length);

		String log = new String(Files.readAllBytes(new File(Environment.getExternalStorageDirectory(),
				"ASR-Env/" + FileLog.FILE_NAME).toPath()), "UTF-8");
		// Passing the log as the assertion message prints it when a line is missing.
		assertTrue(log, log.contains("startRecording-MesJniStart") && log.contains("返回评价结果"));
	}

	@Test
	public void startSpeechRAPIFailsOnSilenceEmptyTextAndNoResult() throws Exception {
		ShadowAudioRecord.clearSource(); // silence
		host.execute("startSpeechRAPI", START);
		host.idle(1, 10000);
		assertEquals("error", host.results.get(0).getStrMessage());

		// The empty-text error arrives during execute itself: no idle is run, yet the result count
		// is already 2.
		host.execute("startSpeechRAPI", "[\"\", 0, \"com.example.app\"]");
		assertEquals(2, host.results.size());
		assertEquals(PluginResult.Status.ERROR.ordinal(), host.results.get(1).getStatus());
		assertEquals("startRecording enginestart fail", host.results.get(1).getStrMessage());

		// A microphone that delivers no data: the 15 s timer ends the evaluation.
		ShadowAudioRecord.setSource(new ShadowAudioRecord.AudioRecordSource() {
			@Override
			public int readInByteArray(byte[] data, int offset, int size, boolean isBlocking) {
				return 0;
			}
		});
		long start = System.currentTimeMillis();
		host.execute("startSpeechRAPI", START);
		// Waits for a third result, allowing 2 s beyond the 15 s timer.
		host.idle(3, 17000);
		assertEquals("error", host.results.get(2).getStrMessage());
		assertTrue(System.currentTimeMillis() - start >= 15000);
	}

	@Test
	public void packageOutsideAndroidDataKeepsTheWorkDir() throws Exception {
		host.microphone(PluginHost.tone(500));
		// "../x" would point outside Android/data; the WAV must still be written, just not into an
		// x/cache folder.
		host.execute("startSpeechRAPI", "[\"good morning\", 0, \"../x\"]");
		host.idle(1, 10000);
		File wav = new File(success(host.results.get(0)).getString("filepath"));
		assertTrue(wav.isFile());
		assertFalse(wav.getPath(), wav.getPath().contains("x/cache"));
	}

	@Test
	public void aReloadedPluginCopiesTheDictionaryIntoThePackageWorkDir() throws Exception {
		host.microphone(PluginHost.tone(500));
		host.execute("startSpeechRAPI", START);
		host.idle(1, 10000);
		// A second host for the same package; only its activity gets the asset, added before its
		// start.
		PluginHost reloaded = new PluginHost("com.example.app");
		byte[] dictionary = "dictionary".getBytes("US-ASCII");
		reloaded.asset("param_cn.bin", dictionary);
		reloaded.microphone(PluginHost.tone(500));
		reloaded.execute("startSpeechRAPI", START);
		reloaded.idle(1, 10000);
		assertArrayEquals(dictionary, Files.readAllBytes(new File(Environment.getExternalStorageDirectory(),
				"Android/data/com.example.app/cache/param_cn.bin").toPath()));
	}

	@Test
	public void getVolumeIsTheRecordingsVolume() throws Exception {
		host.execute("getVolume", "[]");
		// With no evaluation running, the volume is "-1".
		assertEquals("-1", host.results.get(0).getMessage());

		host.microphone(PluginHost.tone(1500));
		host.execute("startSpeechRAPI", START);
		// Only one result exists, so this idles the full 500 ms, while the 1500 ms tone is still
		// playing.
		host.idle(2, 500);
		host.execute("getVolume", "[]");
		assertTrue(Integer.parseInt(host.results.get(1).getMessage()) > 0);

		// Results are: volume -1, volume during recording, then the evaluation.
		host.idle(3, 10000);
		success(host.results.get(2));
		host.execute("getVolume", "[]");
		assertEquals("-1", host.results.get(3).getMessage());
	}

	@Test
	public void stopSpeechRAPIEndsTheRecording() throws Exception {
		host.microphone(PluginHost.tone(5000));
		host.execute("startSpeechRAPI", START);
		host.idle(1, 300);
		host.execute("stopSpeechRAPI", "[]");
		// close does not wait, so 300 ms lets the recording thread finish its current 100 ms read
		// before the count is taken.
		host.idle(1, 300);
		int reads = host.reads.get();
		host.idle(1, 1000);
		assertEquals(reads, host.reads.get());
		// Stopping sends no result at all.
		assertTrue(host.results.isEmpty());
	}

	@Test
	public void startIsAcceptedAndOtherActionsAreNot() throws Exception {
		// "start" is accepted and "record" is not; neither sends anything.
		assertTrue(host.execute("start", "[]"));
		assertFalse(host.execute("record", "[]"));
		assertTrue(host.results.isEmpty());
	}

	@Test
	public void secondEvaluationIsNotFailedByTheFirstTimer() throws Exception {
		long start = System.currentTimeMillis();
		host.microphone(PluginHost.tone(1000));
		host.execute("startSpeechRAPI", START);
		// Idles until 5 s after start, expecting only the first evaluation's result.
		host.idle(2, start + 5000 - System.currentTimeMillis());
		assertEquals(1, host.results.size());
		host.microphone(PluginHost.tone(1000));
		host.execute("startSpeechRAPI", START);
		// Idles until 16 s after start, past the first evaluation's 15 s timer; a third result
		// would mean that timer failed the second evaluation.
		host.idle(3, start + 16000 - System.currentTimeMillis());
		assertEquals(2, host.results.size());
		success(host.results.get(0));
		success(host.results.get(1));
	}
}
