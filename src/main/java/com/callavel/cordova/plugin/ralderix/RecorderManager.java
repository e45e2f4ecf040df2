/*
 * Wraps the native speech engine object. prepareEngineDictFile copies the dictionary asset to a
 * work directory, startSpeechR creates and configures the engine, and startRecording begins one
 * scored recording plus a 15-second timeout thread. Engine callbacks arrive on mHandler, which
 * stores the score from the result message. When the record-file message follows, it writes a .wav
 * with header into the work directory and posts a SpeechRResult to the caller's resultHandler.
 * engineWorkDir is static, so every instance shares the directory last set by setOutputFileName,
 * and startSpeechR must run before startRecording or finalize.
 */
package com.callavel.cordova.plugin.ralderix;

import android.content.Context;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.widget.TextView;

import com.raldeRix.SpeechRJni;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

public class RecorderManager {

	public static final String TAG = "RecorderManager";

	/**
	 * Codes posted to resultHandler in msg.what, on which RaldeRix switches.
	 */
	public static final int MSG_RESULT = 0;// 识别结果
	public static final int MSG_FAIL = 1;// 失败
	public static final int MSG_NOISE = 2;// 噪音
	public static final int MSG_START = 3; // 开始录
	public static final int MSG_VOLUME = 4; // 音量

	/**
	 * Difficulty levels for startSpeechR; the shown caller passes 1, which is DIFF_EASY.
	 */
	public static final int DIFF_EASY = 1; // 较容易
	public static final int DIFF_NORMAL = 2; // 一般
	public static final int DIFF_HARD = 3; // 较难

	private SpeechRJni speechRJni = null;// 调用引擎的JNI对象
	private Context mContext;
	private String voiceStr = null; // 评测正文
	private String outFileName = null; // 输出文件名
	private String retFilePath = null; // 保存的录音文件路径
	private String retScore = null; // 保存的录音文件成绩
	private TextView mNotice;// layout中textview对象
	private Handler resultHandler;// 返回结果处理的Handler

	/**
	 * Default work directory, used until setOutputFileName accepts a package name. Both values end in
	 * "/".
	 */
	private static String engineWorkDir = Environment
			.getExternalStorageDirectory().getAbsolutePath()
			+ "/ASR-Env/"; // 引擎的工作目录
	/**
	 * The same name is used both for the asset and for the copied file.
	 */
	private static final String dictFileName = "param_cn.bin"; // 引擎的字典文件

	private boolean isRecording = false; // 标志是否在录音

	private FileLog log = null;

	private Thread timeThread;

	public RecorderManager(Context context, Handler handler) {
		this.mContext = context;
		this.resultHandler = handler;
		log = FileLog.getInstance();
	}

	/**
	 * 设置评测正文
	 * 
	 * @param value
	 *            评测正文
	 */
	public void setVoiceContentStr(String value) {
		log.log(TAG, 88, "setVoiceContentStr");
		this.voiceStr = value;
		log.log(TAG, 90, "setVoiceContentStr完成");
	}

	/**
	 * 设置输出文件名
	 */
	public void setOutputFileName(String name, String packageName) {
		log.log(TAG, 97, "setOutputFileName");
		// The name is stored even when the package name is rejected below, so the file name and
		// the directory are set independently.
		this.outFileName = name;
		File dataDir = new File(Environment.getExternalStorageDirectory()
				.getAbsolutePath()
				+ "/Android/data");
		// The package name must resolve to a direct child of Android/data: for example "my.app"
		// passes, while "../x" or "a/b" resolve elsewhere and are rejected, which keeps the
		// previous directory.
		if (packageName == null || !isDirectChild(dataDir, packageName)) {
			log.log(TAG, 99, "setOutputFileName包名无效：" + packageName);
			return;
		}
		// Only the static field changes; the directory is not created here, and only
		// prepareEngineDictFile calls mkdirs.
		engineWorkDir = Environment.getExternalStorageDirectory()
				.getAbsolutePath()
				+ "/Android/data/"
				+ packageName
				+ "/cache/";
		log.log(TAG, 99, "setOutputFileName完成");
	}

	private static boolean isDirectChild(File base, String name) {
		try {
			// getCanonicalFile resolves "..", "." and symbolic links, so comparing the canonical
			// parent with the canonical base decides whether the name stays one level inside base;
			// an IOException counts as outside.
			File child = new File(base, name).getCanonicalFile();
			return base.getCanonicalFile().equals(child.getParentFile());
		} catch (IOException e) {
			return false;
		}
	}

	/**
	 * 设置提示信息TextView
	 * 
	 * @param value
	 *            TextView对象
	 */
	public void setNoticeTextView(TextView value) {
		this.mNotice = value;
	}

	public void prepareEngineDictFile() {

		File workDir = new File(engineWorkDir);
		if (!workDir.exists()) {
			workDir.mkdirs();
		}
		File realTimeDictFile = new File(engineWorkDir + dictFileName);
		// An existing file is reused as it is, so the asset is copied only once per work
		// directory.
		if (!realTimeDictFile.exists()) {
			// copy asset
			try {
				copyDictDataToSD(engineWorkDir + dictFileName);
			} catch (IOException e) {
				e.printStackTrace();
				// Removing the partial file makes the exists check above retry the copy next time
				// instead of keeping a truncated dictionary.
				realTimeDictFile.delete(); // 删除不完整的字典文件
			}
		}
	}

	/**
	 * 启动引擎
	 */
	public void startSpeechR(int diff) {
		log.log(TAG, 108, "startSpeechR-SpeechRJni创建引擎实例");
		// The engine reports back through this class's mHandler, not the caller's handler.
		speechRJni = new SpeechRJni(1, mContext, mHandler);
		log.log(TAG, 110, "startSpeechR-SpeechRJni创建引擎实例 完成");
		log.log(TAG, 111, "startSpeechR-setDiff设置引擎难度");
		speechRJni.SpeechRSetDiff(diff); // 设置引擎难度
		speechRJni.SpeechRSetPromptLevel(2);
		speechRJni.SpeechRSetSpreadLevel(-1);
		log.log(TAG, 113, "startSpeechR-setDiff设置引擎难度完成");

		log.log(TAG, 111, "startSpeechR-SpeechRAPI_Start启动引擎");
		speechRJni.SpeechRAPI_Start(null); // 启动引擎
		log.log(TAG, 113, "startSpeechR-SpeechRAPI_Start启动引擎 完成");
	}

	private void copyDictDataToSD(String strOutFileName) throws IOException {

		OutputStream myOutput = new FileOutputStream(strOutFileName);
		InputStream myInput = mContext.getAssets().open(dictFileName);
		// Copies in 1024-byte chunks; read returns -1 at the end of the stream, which ends the
		// loop.
		byte[] buffer = new byte[1024];
		int length = myInput.read(buffer);
		while (length > 0) {
			myOutput.write(buffer, 0, length);
			length = myInput.read(buffer);
		}

		myOutput.flush();
		myInput.close();
		myOutput.close();
	}

	/**
	 * 开始录音
	 */
	public boolean startRecording(String contenttext) {

		boolean result = true;
		log.log(TAG, 118, "startRecording-MesJniStart启动引擎的录音功能");
		// Requires startSpeechR to have set speechRJni first.
		boolean startFlag = speechRJni.MesJniStart(1, contenttext);
		if (!startFlag) {
			log.log(TAG, 118, "startRecording-MesJniStart启动引擎的录音功能失败");
			result = false;
		} else {
			log.log(TAG, 120, "startRecording-MesJniStart启动引擎的录音功能 完成");
			// Set before the timer thread starts, so the check in run passes.
			isRecording = true; // 标记在录音
			log.log(TAG, 122, "startRecording-timeThread启动计时线程");
			// 加入计时线程, 超时后向resultHandler发送MSG_FAIL
			timeThread = new Thread(new Runnable() {

				// Seconds to wait. finalize interrupts the wait once a result, a failure or a stop
				// came, and then no MSG_FAIL is posted.
				int time_out = 15;

				@Override
				public void run() {
					if (isRecording) {

						// Sleeping in one-second steps gives a total wait of 15 × 1000 ms = 15 s
						// before the failure is posted.
						for (int i = 0; i < time_out; i++) {
							try {
								Thread.sleep(1000);
							} catch (InterruptedException e) {
								return;
							}
						}
						resultHandler.obtainMessage(MSG_FAIL).sendToTarget();
					}

				}
			});

			// Each successful start creates a new timer and overwrites timeThread, so finalize
			// interrupts only the latest one.
			timeThread.start();
			log.log(TAG, 145, "startRecording-timeThread启动计时线程 完成");
		}

		return result;
	}

	/**
	 * 显示提示信息
	 * 
	 * @param value
	 *            提示信息内容
	 */
	private void showInfo(String value) {
		// mNotice is optional; without setNoticeTextView the messages are dropped.
		if (this.mNotice != null)
			this.mNotice.setText(value);
	}

	/**
	 * 释放资源
	 */
	@Override
	protected void finalize() throws Throwable {
		// Called directly by RaldeRix to stop the engine. speechRJni must already be set by
		// startSpeechR, or this throws.
		speechRJni.SpeechRStop(1);
		log.log(TAG, 2166, "********speechrstop");
		// The timer is interrupted only while it is alive, so no MSG_FAIL follows a stop that came
		// in time.
		if (timeThread != null && timeThread.isAlive()) {
			timeThread.interrupt();
		}
	}

	// 引擎回调Handler
	public Handler mHandler = new Handler() {

		@Override
		public void handleMessage(Message msg) {
			String strRslt;

			// Translates engine messages into this class's MSG_* codes for resultHandler.
			switch (msg.what) {
			case SpeechRJni.SPEECH_MSG_STARTPOINTDETECTED:// 检测到语音起点
				showInfo("识别起点");
				log.log(TAG, 188,
						"收到SpeechRJni.SPEECH_MSG_STARTPOINTDETECTED消息");
				break;
			case SpeechRJni.SPEECH_MSG_GETRESULT: // 获得引擎的评测结果

				showInfo("录音结束，获取结果");
				log.log(TAG, 167,
						"收到SpeechRJni.SPEECH_MSG_GETRESULT消息" + msg.obj);
				if (msg.obj != null) {
					ArrayList<String> rstList;

					Log.e("MSR_EVA_RESULT:===", msg.obj.toString());
					// The score is read from the engine, not from msg.obj, which is only logged.
					strRslt = speechRJni.SpeechRGetResult(); // 获得结果字串
					log.log(TAG, 172, "获取到评价结果xml：" + strRslt);
					rstList = SpeechRJni.ParseEvaXMLResult(strRslt);
					// A null or empty parse leaves retScore null, so the later SpeechRResult is
					// invalid and the plugin reports failure.
					if (rstList != null && rstList.size() > 0) {
						// Kept until the record-file message (SPEECH_MSG_SETRECORDFILE) arrives, where it is
						// paired with the path and then cleared.
						retScore = rstList.get(1);
						Log.e("Result", "Score = " + rstList.get(1));
						log.log(TAG, 178, "获取到评价分数：" + retScore);
					} else {
						Log.e("Result", "Score = error");
						log.log(TAG, 181, "获取到评价分数错误");
					}
				}
				break;

			case SpeechRJni.SPEECH_MSG_SETRECORDFILE: // 保存录音文件
				log.log(TAG, 191, "收到SpeechRJni.SPEECH_MSG_SETRECORDFILE消息");
				showInfo("存储文件");
				String inFilePath = msg.obj.toString();
				// Converts the raw recording into engineWorkDir + outFileName + ".wav"; with the
				// default directory and the name "abc", that is the external storage path followed
				// by /ASR-Env/abc.wav.
				speechRJni.SpeechRSetWaveHeader(inFilePath, engineWorkDir
						+ outFileName + ".wav");

				log.log(TAG, 196, "添加wav header成功");
				retFilePath = engineWorkDir + outFileName + ".wav";

				log.log(TAG, 201, "添加wav header成功");

				// Posted even when no score arrived; the score is then null and RaldeRix turns the
				// result into MSG_FAIL.
				resultHandler
						.obtainMessage(
								MSG_RESULT,
								new SpeechRResult(retFilePath, retScore))
						.sendToTarget();

				log.log(TAG, 204,
						"发送文件路径和分数信息\t路径：" + retFilePath + "分数：" + retScore);

				retScore = null; // 复位;

				Log.e("filePlayer", "filePlayer = " + outFileName);
				Log.e("filePlayer", "filePlayer = " + inFilePath);
				break;

			// 下面是一些指示性的返回信息，可以用来提醒用户
			case SpeechRJni.SPEECH_MSG_CANSPEAK: // 开始录音
				showInfo("开始");
				log.log(TAG, 216, "收到SpeechRJni.SPEECH_MSG_VOICESTART消息");

				// Forwarded so that the plugin can note when the engine is ready for speech.
				resultHandler.obtainMessage(MSG_START).sendToTarget();

				log.log(TAG, 218, "发送RecorderManager.MSG_START消息");
				break;
			case SpeechRJni.SPEECH_MSG_NOISEENERGY: // 噪音
				Log.e("noise", "noise = \ufffd\ufffd\ufffd\ufffd\ufffd\ufffd");
				resultHandler.obtainMessage(MSG_NOISE).sendToTarget();
				log.log(TAG, 212, "发送RecorderManager.MSG_NOISE消息");
				break;
			// Other engine message codes are ignored.
			default:
				break;
			case SpeechRJni.SPEECH_MSG_VOICEVOLUME:
				// 转发录音音量
				log.log(TAG, 269,
						"收到SpeechRJni.SPEECH_MSG_VOICEVOLUME消息"
								+ "\t音量：" + msg.obj);

				// The volume is forwarded unchanged as an Integer; RaldeRix casts it back.
				resultHandler.obtainMessage(MSG_VOLUME, msg.obj).sendToTarget();

				log.log(TAG, 271, "发送SpeechRJni.SPEECH_MSG_VOICEVOLUME消息");
				break;
			}
		}
	};

	/**
	 * Value pair passed from this class to RaldeRix in MSG_RESULT; toJson puts the two fields
	 * under the keys "filepath" and "score".
	 */
	public static class SpeechRResult {

		public static final String JSON_FILE_PATH = "filepath";
		public static final String JSON_SCORE = "score";

		private String filePath;
		private String score;

		public SpeechRResult(String filePath, String score) {
			this.filePath = filePath;
			this.score = score;
		}

		public String getFilePath() {
			return filePath;
		}

		public String getScore() {
			return score;
		}

		// 转为json对象
		public JSONObject toJson() throws JSONException {
			JSONObject json = new JSONObject();
			json.put(JSON_FILE_PATH, filePath);
			json.put(JSON_SCORE, score);
			return json;
		}

		// 判断对象是否有效
		public boolean isValid() {
			// mHandler builds filePath by string concatenation, so it is never null there, and
			// validity in practice depends on whether a score was parsed.
			return filePath != null && score != null;
		}
	}
}
