package com.callavel.cordova.plugin.ralderix;

import java.io.FileInputStream;
import java.io.InputStream;

import org.apache.cordova.PluginResult;
import org.json.JSONArray;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The start: does the Cordova host's part for one evaluation, with the microphone fed from the WAV
 * file (16 kHz, mono, 16-bit PCM) named by -Dwav, then silence.
 * mvn -B test -Dtest=RaldeRixExample -Dtext="good morning" -Dwav=speech.wav -Dpackage=com.example.app
 */
@RunWith(RobolectricTestRunner.class)
public class RaldeRixExample {

	@Test
	public void run() throws Exception {
		String packageName = System.getProperty("package", "com.example.app");
		PluginHost host = new PluginHost(packageName);
		byte[] wav;
		try (InputStream in = new FileInputStream(System.getProperty("wav"))) {
			wav = in.readAllBytes();
		}
		// No header field is read: the data is taken to start at byte 44. A 32044-byte file gives
		// 16000 samples, or 1 s.
		short[] sound = new short[(wav.length - 44) / 2]; // after the 44-byte header
		for (int i = 0; i < sound.length; i++)
			sound[i] = (short) ((wav[44 + 2 * i] & 0xff) | (wav[45 + 2 * i] << 8));
		host.microphone(sound);

		String text = System.getProperty("text", "good morning");
		host.execute("startSpeechRAPI", new JSONArray().put(text).put(0).put(packageName).toString());
		// Polls the volume every 500 ms, up to 5 times, while there is no result yet. Each
		// getVolume result is removed so that only evaluation results remain.
		for (int i = 0; i < 5 && host.results.isEmpty(); i++) {
			host.idle(1, 500);
			host.execute("getVolume", "[]");
			System.out.println("getVolume: " + host.results.remove(host.results.size() - 1).getMessage());
		}
		// Longer than the 15 s timer, so an evaluation always ends within this wait.
		host.idle(1, 16000);
		for (PluginResult result : host.results)
			System.out.println((result.getStatus() == PluginResult.Status.OK.ordinal() ? "success: " : "error: ")
					+ result.getStrMessage());
		// Also ends a recording still running if no result came.
		host.execute("stopSpeechRAPI", "[]");
	}
}
