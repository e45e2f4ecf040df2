package com.callavel.cordova.plugin.ralderix;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Environment;
import android.os.Looper;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaInterfaceImpl;
import org.apache.cordova.PluginResult;
import org.json.JSONException;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAudioRecord;

/**
 * Does the Cordova host's part for the tests and the example: a Robolectric activity, the
 * framework's CordovaInterfaceImpl, RaldeRix initialised as PluginManager does, a CallbackContext
 * that keeps what it is sent, and a microphone fed at the real-time rate of 16 kHz mono 16-bit.
 */
class PluginHost {

	final RaldeRix plugin = new RaldeRix();
	final Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
	final List<PluginResult> results = new ArrayList<>();
	final CallbackContext callbackContext = new CallbackContext("RaldeRix0", null) {
		@Override
		public void sendPluginResult(PluginResult pluginResult) {
			results.add(pluginResult);
		}
	};
	/** How often the microphone was read. */
	final AtomicInteger reads = new AtomicInteger();

	/** Also makes the app's own folder, Android/data/<package>/cache, that a device holds. */
	PluginHost(String packageName) {
		// Null web view and preferences: only the CordovaInterface is needed here.
		plugin.privateInitialize("RaldeRix", new CordovaInterfaceImpl(activity), null, null);
		// RaldeRixTest expects the wav file directly in this folder.
		new File(Environment.getExternalStorageDirectory(), "Android/data/" + packageName + "/cache").mkdirs();
	}

	boolean execute(String action, String rawArgs) throws JSONException {
		return plugin.execute(action, rawArgs, callbackContext);
	}

	/** Gives the activity an asset, as the app's APK holds it. */
	void asset(String name, byte[] content) throws IOException {
		// A temporary zip under assets/, so the AssetManager finds name as it would in an APK.
		File apk = File.createTempFile("assets", ".apk");
		apk.deleteOnExit();
		try (ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(apk))) {
			zip.putNextEntry(new ZipEntry("assets/" + name));
			zip.write(content);
		}
		activity.getAssets().addAssetPath(apk.getPath());
	}

	/** Idles the main looper until there are count results or ms of real time have passed. */
	void idle(int count, long ms) throws InterruptedException {
		// Real time, since the recording thread runs on real time and not on the paused looper.
		long end = System.currentTimeMillis() + ms;
		do {
			// Messages posted to the main looper run only when it is idled here.
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(20);
		} while (results.size() < count && System.currentTimeMillis() < end);
	}

	/** The microphone gives these samples, then silence. */
	void microphone(short[] sound) {
		ShadowAudioRecord.setSource(new ShadowAudioRecord.AudioRecordSource() {
			int position;

			@Override
			public int readInByteArray(byte[] data, int offset, int size, boolean isBlocking) {
				try {
					// 16000 samples of 2 bytes is 32 bytes per ms, so a 3200-byte read takes 100
					// ms.
					Thread.sleep(size / 32);
				} catch (InterruptedException e) {
					// Restores the interrupt flag that sleep cleared.
					Thread.currentThread().interrupt();
				}
				// position carries over between reads, so successive reads continue the sound, and
				// zeros follow its end.
				for (int i = 0; i + 1 < size; i += 2, position++) {
					short sample = position < sound.length ? sound[position] : 0;
					// Low byte first, the order that Recorder.volume reads.
					data[offset + i] = (byte) sample;
					data[offset + i + 1] = (byte) (sample >> 8);
				}
				reads.incrementAndGet();
				return size;
			}
		});
	}

	static short[] tone(int ms) {
		// 16 samples per ms at 16 kHz, so tone(1000) is 16000 samples, or 32000 bytes.
		short[] sound = new short[ms * 16];
		for (int i = 0; i < sound.length; i++)
			sound[i] = (short) (8000 * Math.sin(2 * Math.PI * 440 * i / 16000));
		return sound;
	}
}
