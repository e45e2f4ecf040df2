package com.callavel.cordova.plugin.ralderix;

import android.os.Environment;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.Writer;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * 日志文件: every call appends one line (time, tag, line number, message) to ralderix.log in the
 * engine's default work directory on external storage.
 */
public class FileLog {

	/**
	 * Name only: the folder is fixed in log, and RaldeRixTest reads the file back under ASR-Env.
	 */
	public static final String FILE_NAME = "ralderix.log";

	private static final FileLog instance = new FileLog();

	/**
	 * SimpleDateFormat is not thread-safe, so it is used only inside the synchronized log.
	 */
	private final SimpleDateFormat timeFormat = new SimpleDateFormat(
			"yyyy-MM-dd HH:mm:ss.SSS", Locale.US);

	public static FileLog getInstance() {
		return instance;
	}

	/**
	 * Synchronized, so lines from the main thread and the recording thread never interleave. A
	 * log that can't be written is dropped.
	 */
	public synchronized void log(String tag, int line, String msg) {
		File dir = new File(Environment.getExternalStorageDirectory()
				.getAbsolutePath() + "/ASR-Env/");
		// The result is ignored: if the folder can't be made, FileWriter throws and the line is
		// dropped.
		dir.mkdirs();
		// true appends, so lines from earlier runs stay in the file.
		try (Writer out = new FileWriter(new File(dir, FILE_NAME), true)) {
			out.write(timeFormat.format(new Date()) + " " + tag + " " + line
					+ " " + msg + "\n");
		} catch (IOException e) {
			// 写不了日志时不影响调用者
		}
	}
}
