/*
 * Tests SpeechRJni's two XML parsers directly, and uses a PluginHost for the activity and
 * microphone. Two further tests check that MesJniStop and MesrExit each end the recording, and
 * that RecorderManager's notice TextView shows the engine stages.
 */
package com.callavel.cordova.plugin.ralderix;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.widget.TextView;

import com.raldeRix.SpeechRJni;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class SpeechRJniTest {

	private final PluginHost host = new PluginHost("com.example.app");

	@Test
	public void parseEvaXMLResult() {
		// The expected list is the sentence, the total score, the word count, then each word with
		// its score.
		assertEquals(Arrays.asList("good morning 1", "75", "2", "good", "100", "morning", "50"),
				SpeechRJni.ParseEvaXMLResult("<result>\n<sentence>good morning 1</sentence>\n"
						+ "<totalScore>75</totalScore>\n<wordName>good</wordName>\n<wordScore>100</wordScore>\n"
						+ "<wordName>morning</wordName>\n<wordScore>50</wordScore>\n</result>"));
		// This zero-score result gives null, and so does truncated XML.
		assertNull(SpeechRJni.ParseEvaXMLResult("<result>\n<sentence>good 0</sentence>\n"
				+ "<totalScore>0</totalScore>\n</result>"));
		assertNull(SpeechRJni.ParseEvaXMLResult("<result><sentence>"));
	}

	@Test
	public void parseRecXMLResult() {
		assertEquals(Arrays.asList("good", "morning"), SpeechRJni.ParseRecXMLResult(
				"<result>\n<item>good</item>\n<item>morning</item>\n</result>"));
		// Input that is not XML gives null.
		assertNull(SpeechRJni.ParseRecXMLResult("no xml"));
	}

	/** Records for 300 ms, stops, and checks that the microphone is read no more. */
	private void assertStops(Runnable stop) throws InterruptedException {
		// Reads must first rise, which shows the recording is running.
		int before = host.reads.get();
		host.idle(1, 300);
		assertTrue(host.reads.get() > before);
		stop.run();
		// Each read sleeps size/32 ms, 100 ms for a 3200-byte buffer, so 300 ms covers the read in
		// progress when stop is called.
		host.idle(1, 300);
		int reads = host.reads.get();
		host.idle(1, 500);
		assertEquals(reads, host.reads.get());
	}

	@Test
	public void mesJniStopAndMesrExitEndTheRecording() throws Exception {
		host.microphone(PluginHost.tone(5000));
		List<Integer> messages = new ArrayList<>();
		// The handler records each msg.what on the main looper, so messages arrive only while
		// host.idle runs it.
		SpeechRJni speechRJni = new SpeechRJni(1, RuntimeEnvironment.getApplication(),
				new Handler(Looper.getMainLooper()) {
					@Override
					public void handleMessage(Message msg) {
						messages.add(msg.what);
					}
				});
		// The engine is started once; both evaluations below use it.
		speechRJni.SpeechRAPI_Start(null);
		assertTrue(speechRJni.MesJniStart(1, "good morning"));
		assertStops(speechRJni::MesJniStop);
		assertTrue(messages.contains(SpeechRJni.SPEECH_MSG_ENGINESTOP));
		// Cleared so the next check sees only what MesrExit causes.
		messages.clear();
		assertTrue(speechRJni.MesJniStart(1, "good morning"));
		assertStops(speechRJni::MesrExit);
		assertTrue(messages.contains(SpeechRJni.SPEECH_MSG_ENGINESTOP));
	}

	@Test
	public void noticeTextViewShowsTheEngineStages() throws Exception {
		host.microphone(PluginHost.tone(500));
		RecorderManager recorderManager = new RecorderManager(RuntimeEnvironment.getApplication(),
				new Handler(Looper.getMainLooper()));
		TextView notice = new TextView(RuntimeEnvironment.getApplication());
		recorderManager.setNoticeTextView(notice);
		// Steps are called in this order: dictionary, engine, output file name, then recording.
		recorderManager.prepareEngineDictFile();
		recorderManager.startSpeechR(1);
		recorderManager.setOutputFileName("notice", "com.example.app");
		recorderManager.startRecording("good morning");
		host.idle(1, 500);
		assertEquals("识别起点", notice.getText().toString());
		// By 3.5 s in, the 500 ms tone has long ended, and the notice should show the file-storing
		// stage.
		host.idle(1, 3000);
		assertEquals("存储文件", notice.getText().toString());
	}
}
