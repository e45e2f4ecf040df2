/*
 * Exposes a speech-scoring recorder to Cordova JavaScript. execute dispatches on the action name
 * and lazily creates one RecorderManager, which prepares the dictionary file and starts the
 * engine. It then begins a recording whose outcome arrives later. RecorderManager posts result,
 * failure, start, volume and noise messages to mHandler, which completes the saved callback
 * context with a JSON string or an error and stops the engine. The latest volume is cached in
 * curVolume so getVolume can answer at once, returning -1 until a volume message arrives.
 */
package com.callavel.cordova.plugin.ralderix;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Message;

import java.util.UUID;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaPlugin;
import org.apache.cordova.PluginResult;
import org.json.JSONArray;
import org.json.JSONException;

@SuppressLint("UseSparseArrays")
public class RaldeRix extends CordovaPlugin {

	public static final String TAG = "RaldeRix";
	private RecorderManager mRecorderManager;
	/**
	 * The callback of the most recent startSpeechRAPI call; mHandler answers through it, so a
	 * second start before a result sends the answer to the newer caller.
	 */
	CallbackContext currentCallbackContext;
	private boolean isReceivedResult;
	/**
	 * -1 means no volume is known yet; it is reset to -1 when a result arrives, so getVolume
	 * returns -1 between recordings.
	 */
	private int curVolume = -1;

	private FileLog log = FileLog.getInstance();

	@Override
	public boolean execute(String action, JSONArray args,
			CallbackContext callbackContext) throws JSONException {
		boolean isSuccess = true;
		PluginResult.Status status = PluginResult.Status.OK;

		if (action.equals("startSpeechRAPI")) {

			log.log(TAG, 0, "进入create");

			// Argument 0 is the text the engine scores, argument 1 is not read, and argument 2
			// selects the cache directory under Android/data.
			String contenttext = args.getString(0);
			String packageName = args.getString(2);
			// A fresh random name for each recording keeps successive recordings from overwriting
			// one another's .wav file.
			String outfileName = UUID.randomUUID().toString();

			Activity activity = this.cordova.getActivity();

			currentCallbackContext = callbackContext;
			// The engine is created and started only once per plugin instance; later calls reuse
			// it and only start a new recording.
			if (mRecorderManager == null) {

				mRecorderManager = new RecorderManager(activity, mHandler);

				// Uses engineWorkDir as it stands at this point, before the setOutputFileName call
				// below can change it.
				mRecorderManager.prepareEngineDictFile();
				mRecorderManager.startSpeechR(1);
			}

			isReceivedResult = false;

			this.mRecorderManager.setOutputFileName(outfileName, packageName);
			log.log(TAG, 0, "进入start");
			boolean startrec = mRecorderManager.startRecording(contenttext);
			// On failure the error is sent at once and no timeout thread runs; execute still
			// returns true because the action was recognised.
			if (!startrec) {
				log.log(TAG, 1, "startRecording启动引擎失败");
				currentCallbackContext
						.error("startRecording enginestart fail");
			}

		} else if (action.equals("start")) {
			// 已在引擎开始时启用
		} else if (action.equals("getVolume")) {
			log.log(TAG, 0, "进入getVolume");
			log.log(TAG, 0, "发送当前音量：" + curVolume);

			// Answers synchronously with the cached value, for example -1 before any MSG_VOLUME
			// has arrived.
			callbackContext.sendPluginResult(new PluginResult(status,
					curVolume));

		} else if (action.equals("stopSpeechRAPI")) {
			if (mRecorderManager != null) {
				try {
					// Stops the engine and cancels the timeout; errors are ignored, and this
					// action sends no callback.
					mRecorderManager.finalize();
				} catch (Throwable e) {
				}
			}
		} else {
			return false;
		}

		return isSuccess;
	}

	/**
	 * 初始化
	 */
	private void init(Context context, CallbackContext callbackContext) {

		// Sets the same state as startSpeechRAPI but neither prepares the dictionary nor starts
		// the engine.
		currentCallbackContext = callbackContext;
		if (mRecorderManager == null) {
			mRecorderManager = new RecorderManager(context, mHandler);
		}
		isReceivedResult = false;
	}

	private Handler mHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case RecorderManager.MSG_RESULT:// 评测结果
				log.log(TAG, 68, "收到RecorderManager.MSG_RESULT消息");
				curVolume = -1;
				// msg.obj is the SpeechRResult built when the record file is saved; it counts as
				// valid only when both the path and the score are non-null.
				RecorderManager.SpeechRResult result = (RecorderManager.SpeechRResult) msg.obj;
				// 返回json
				if (result.isValid()) {
					try {

						currentCallbackContext.success(result.toJson()
								.toString());
						log.log(TAG, 72, "返回评价结果："
								+ result.toJson().toString());
						isReceivedResult = true;
					} catch (JSONException e) {
						e.printStackTrace();
					}
				} else {// 为空返回失败
					// A result without a score or path is turned into MSG_FAIL on this same
					// handler, so the caller receives error instead of success.
					mHandler.obtainMessage(RecorderManager.MSG_FAIL)
							.sendToTarget();
				}
				// The engine is stopped after every result, valid or not.
				try {
					mRecorderManager.finalize();
				} catch (Throwable e) {
				}
				break;
			case RecorderManager.MSG_FAIL:// 录音失败
				log.log(TAG, 87, "收到RecorderManager.MSG_FAIL消息");
				// Also reached from the 15-second timer when no result came.
				currentCallbackContext.error("error");
				isReceivedResult = true;
				try {
					mRecorderManager.finalize();
				} catch (Throwable e) {
				}

				break;
			case RecorderManager.MSG_START:// 录音开始
				log.log(TAG, 96, "收到SPEECH_MSG_VOICESTART消息");
				break;

			case RecorderManager.MSG_VOLUME:
				// 获取音量
				curVolume = (Integer) msg.obj;
				break;
			case RecorderManager.MSG_NOISE:// 噪音

				break;
			}
		}
	};

}
