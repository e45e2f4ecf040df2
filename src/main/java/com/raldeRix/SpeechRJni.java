/*
 * Wraps a native speech engine loaded from the "speechR-jni" library and relays its events to a
 * caller-supplied Handler. The expected order is construct, SpeechRAPI_Start to build initParam,
 * create the Recorder, pass the license context, initialize and load grammars, then MesJniStart
 * and MesJniStop for each session and MesrExit at the end. initParam is shared state:
 * SpeechRAPI_Start fills it and MesJniStart overwrites slots 1 and 2 before each start. Engine
 * message codes reach onNativeCodeMessage and recorder events reach onRecorderMsg; both forward to
 * the Handler through SendMessage. Two static helpers turn XML result strings into flat string
 * lists.
 */
package com.raldeRix;

import android.content.Context;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

import com.callavel.cordova.plugin.ralderix.FileLog;

import java.io.IOException;
import java.io.StringReader;
import java.util.ArrayList;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;

public class SpeechRJni {
	private static FileLog log;
	public static final String TAG = "SpeechRJni";	
	/**
	 * Codes 1 to 14 are handled in onNativeCodeMessage and then forwarded unchanged as
	 * Message.what; 13 and 14 are also produced by onRecorderMsg.
	 */
	public static final int SPEECH_MSG_GETRESULT = 1;    	//获得评测或识别结果
	public static final int SPEECH_MSG_SPEECHTOOSHORT = 2;	//录音时间太短
	public static final int SPEECH_MSG_NOSPEECH = 3;		//没有声音信号
	public static final int SPEECH_MSG_STARTPOINTDETECTED = 4;//检测到音频的起始点
	public static final int SPEECH_MSG_ENDPOINTDETECTED = 5;	//检测到音频的结束点
	public static final int SPEECH_MSG_REJECTION = 6;		//音频拒绝
	public static final int SPEECH_MSG_NOISEENERGY = 7;		//当前音频的音量
	public static final int SPEECH_MSG_EXCEPTION = 8;		//引擎运行出现异常信息
	public static final int SPEECH_MSG_ENGINESTART = 9;		//引擎开始
	public static final int SPEECH_MSG_ENGINESTOP = 10;		//引擎结束
	public static final int SPEECH_MSG_VOICESTART = 11;
	public static final int SPEECH_MSG_VOICESTOP = 12;
	public static final int SPEECH_MSG_CANSPEAK = 13;
	public static final int SPEECH_MSG_VOICEVOLUME = 14;

	/**
	 * Used only by onChangeFile, whose Message.obj is the new file path String.
	 */
	public static final int SPEECH_MSG_SETRECORDFILE = 100;
	
	//传递参数
	String[] initParam = new String[7];
	
	String[] strResult;
	
	private String strValue;
	
	//初始化语言
	private int language ;
	
	//错误代码
	int iRet = 0;

	//引擎是否可以停止标志
	int iGetStopMSG = 1; //0 mean not stop, 1 mean stop
	
	/**
	 * Cleared, together with iGetStopMSG being set to 1, when SPEECH_MSG_ENGINESTOP is handled.
	 */
	boolean bRun = false;
	
	//工作空间目录（保存资源文件）
	private String path = Environment.getExternalStorageDirectory()
			.getAbsolutePath();
	/**
	 * Ends with a slash so MesJniStart can append "voice.pcm" directly; the same string goes in
	 * initParam[6] and as the workSpace argument.
	 */
	private String strWorkSpace = path + "/ASR-Env/";
	//认证文件上下文对象
	private Context mContext ;
	
	/**
	 * Receives every forwarded message; if it is null, SendMessage throws, logs the exception and
	 * drops the message.
	 */
	private Handler mhandle;
	//引擎初始化函数
	public native int SpeechRInit(String[] setup_param, String workSpace);
	
	//语法限制
	public native int SpeechRSetGrammarOneByOne(String Gramm, String Sid);
	
	//引擎结束函数
	public native int SpeechRExit();
	
	//引擎启动函数
	public native int SpeechRStart(String[] start_param, String contenttext, String voice);
	
	//引擎停止函数
	public native int SpeechRStop(int iStop);
	
	//发送录音数据函数
	public native int SpeechRSendData(byte[] pData, int uLen);

	//获取评测和问答结果
	public native String SpeechRGetResult();
	
	//评测设置检错门限
	public native int SpeechRSetDiff(int iDiff);
	
	//语言等级
	public native int SpeechRSetSpreadLevel(int level);
	
	//最大录音长度
	public native int SpeechRSetMaxSpeechLen(int iMax);
	
	//用户强制提示模式
	public native int SpeechRSetPromptLevel(int iLevel);
	
	//向运行库传递wav文件头
	public native int SpeechRSetWaveHeader(String inFilePath, String outFilePath);
	
	//传递认证文件上下文
	public native int SpeechRSetLicContext(Context context);
	
	/**
	 * Runs once, before any native method can be called; the FileLog instance is also what the
	 * static parsers log through.
	 */
	static
	{
	   System.loadLibrary("speechR-jni");
	   log = FileLog.getInstance();
	}
	
	//初始化录音
	Recorder recorder;
	/**
	 * Only stores its arguments; the engine is not touched until SpeechRAPI_Start.
	 */
	public SpeechRJni(int language, Context context, Handler handler){
		log.log(TAG, 120, "SpeechRJni");
		this.language = language;
		this.mContext = context;
		this.mhandle = handler;
		log.log(TAG, 124, "SpeechRJni end");
	}
	//设置初始化参数并初始化评测引擎
	public void SpeechRAPI_Start(ArrayList<String> strGramList){
		log.log(TAG, 128, "SpeechRAPI_Start");
		//设置引擎初始化参数
		try {
			// Slot 0 is the language, slots 1 and 2 are overwritten by MesJniStart, slot 6 is the
			// workspace; the other slots are passed through unchanged.
			initParam[0] = String.valueOf(language);
			initParam[1] = String.valueOf(1);
			initParam[2] = String.valueOf(0);
			initParam[3] = String.valueOf(16000);
			initParam[4] = String.valueOf(600);
			initParam[5] = String.valueOf(0);
			initParam[6] = strWorkSpace;

			//连接录音机
			recorder = new Recorder(this);
			
			// The license context is handed over before SpeechRInit is called.
			this.SpeechRSetLicContext(mContext);
		     
			log.log(TAG, 130, "SpeechRSetLicContext end");
	        
			//引擎初始化
			iRet = SpeechRInit(initParam, initParam[6]);
			//设置语法
			SpeechRAPI_SetGrammar(strGramList);

			// The init code is only logged, and grammars are set whatever it is; an exception
			// anywhere is logged and swallowed, so the caller cannot tell that setup failed.
			log.log(TAG, 157, "SpeechRAPI_Start end" + iRet);
		} catch (Exception e) {
			log.log(TAG, 159, e.getMessage());
		}
	}
	//引擎关闭
	public void MesrExit(){
		log.log(TAG, 162, "MesrExit");
		try {
			// 退出引擎
			SpeechRExit();
			
			log.log(TAG, 167, "MesrExit end");
		} catch (Exception e) {
			log.log(TAG, 169, e.getMessage());
		}
	}
	//启动引擎
	public boolean MesJniStart(int test_mode, String contenttext){
		boolean bSuc = false;
		log.log(TAG, 174, "MesJniStart");
		try {
			// For example, the workspace path plus "voice.pcm" gives a file inside ASR-Env.
			String voice = initParam[6] + "voice.pcm";//工作目录下的音频文件
			// Writes into the shared array, so this test_mode stays in initParam until the next
			// start.
			initParam[1] = String.valueOf(test_mode);
			initParam[2] = String.valueOf(0);
	
			iRet = SpeechRStart(initParam, contenttext, voice);
		
			// Only a native return code of 0 counts as success; any other code leaves bSuc false.
			if (iRet == 0) {
				log.log(TAG, 184, "MesJniStart end");
				bSuc = true;
			}
		} catch (Exception e) {
			log.log(TAG, 187, e.getMessage());
		}
		return bSuc;
	}
	//停止引擎
	public void MesJniStop(){
		// The null check covers a call made before SpeechRAPI_Start has created the recorder; the
		// recorder is closed before SpeechRStop(1) is called.
		log.log(TAG, 193, "MesJniStop");
		try {
			//停止录音机
			if(recorder != null)
				recorder.close();
			// 结束引擎识别
			SpeechRStop(1);
			
			log.log(TAG, 199, "MesJniStop end");
		} catch (Exception e) {
			log.log(TAG, 201, e.getMessage());
		}
	}
	
	/*
	 *  语法设置
	 * */
	private boolean SpeechRAPI_SetGrammar(ArrayList<String> strlist){
		log.log(TAG, 208, "SpeechRAPI_SetGrammar");
		if(strlist == null)
			return false;
		try {
			// Each grammar gets its list index as its id, so ["a","b"] is set as ("a","0") and
			// ("b","1"); iRet ends up holding only the last call's code, and the boolean reflects
			// only whether an exception was thrown.
			for(int i = 0; i < strlist.size(); i++){
				String index = String.valueOf(i);
				//设置语法
				iRet = SpeechRSetGrammarOneByOne(strlist.get(i), index);
			}
			
			log.log(TAG, 219, "SpeechRAPI_SetGrammar end");
			return true;
		} catch (Exception e) {
			
			log.log(TAG, 222, e.getMessage());
			return false;
		}
	}
	/*
	 * 本地录音控制函数回调
	 * */
	public int onRecordDataHandler(byte[] data,int len){
		log.log(TAG, 228, "onRecordDataHandler");
		try {
			// The native return value is ignored and the method always reports 0.
			SpeechRSendData(data,len);	
			log.log(TAG, 231, "onRecordDataHandler end");
		} catch (Exception e) {
			log.log(TAG, 234, e.getMessage());
		}
		return 0;
	}
	/*
	 * 本地录音消息回调
	 * */
    public int onRecorderMsg(int lparam,int len,Object data){
		log.log(TAG, 240, "onRecorderMsg");
		try {
			// Recorder event 1 becomes SPEECH_MSG_VOICEVOLUME and 2 becomes SPEECH_MSG_CANSPEAK,
			// with data as the message object; other values are not forwarded.
			switch(lparam){
		    case 1: //音量大小
		    	SendMessage(SPEECH_MSG_VOICEVOLUME, data);
		    	break;
		    case 2: //准备音频数据
		    	SendMessage(SPEECH_MSG_CANSPEAK, data);
		    	break;
		    default:
		    	break;
			}
			log.log(TAG, 253, "onRecorderMsg end");
		} catch (Exception e) {
			log.log(TAG, 256, e.getMessage());
		}
    	return 0;
    }
    public int onChangeFile(String strFileIn){
		log.log(TAG, 262, "onChangeFile");
		try {
			// The new file path goes to the handler as the message object.
			SendMessage(SPEECH_MSG_SETRECORDFILE, strFileIn);	
			log.log(TAG, 265, "onChangeFile end");
		} catch (Exception e) {
			log.log(TAG, 269, e.getMessage());
		}
		return 0;
    }
    /*
     * 向上层应用发送消息
     * */
	private void SendMessage(int sErrType, Object sInfo){
		log.log(TAG, 307, "SendMessage");
		try {
			// obtainMessage takes a pooled Message and sets what to the code and obj to the info
			// object; an int passed in from onNativeCodeMessage arrives boxed as an Integer.
			Message msg = this.mhandle.obtainMessage(sErrType, sInfo);
			this.mhandle.sendMessage(msg);
			log.log(TAG, 311, "SendMessage end");
		} catch (Exception e) {
			log.log(TAG, 313, e.getMessage());
		}

	}
	/*
	 * native消息回调
	 * */
	public boolean onNativeCodeMessage(int wParam,int lParam,int iPos){
		log.log(TAG, 323, "onNativeCodeMessage");	
		try {
			// For SPEECH_MSG_GETRESULT the result string is fetched and only logged; the Handler
			// receives just wParam and lParam. If an exception is thrown here, for example
			// recorder still null on VOICESTART, the forward to the Handler is skipped.
			switch(wParam){
			case SPEECH_MSG_GETRESULT: 
				{
				Log.d("JAVA LOG","MESR_MSG_GETRESULT");
				String ret = SpeechRGetResult();
				Log.d("HJHJHJHJH", "MSR_EVENT_RESULT : " + ret);
				}
				break;
			case SPEECH_MSG_SPEECHTOOSHORT:
				Log.d("JAVA LOG","MESR_MSG_SPEECHTOOSHORT");
				break;
			case SPEECH_MSG_NOSPEECH:
				Log.d("JAVA LOG","MESR_MSG_NOSPEECH");
				break;
			case SPEECH_MSG_STARTPOINTDETECTED:
				Log.d("JAVA LOG","MESR_MSG_STARTPOINTDETECTED");
				break;
			case SPEECH_MSG_ENDPOINTDETECTED:
				Log.d("JAVA LOG","MESR_MSG_ENDPOINTDETECTED");
				break;
			case SPEECH_MSG_REJECTION:
				Log.d("JAVA LOG","MESR_MSG_REJECTION");
				break;
			case SPEECH_MSG_NOISEENERGY:
				Log.d("JAVA LOG","MESR_MSG_NOISEENERGY");
				break;
			case SPEECH_MSG_EXCEPTION:
				Log.d("JAVA LOG","MESR_MSG_EXCEPTION");
				break;
			case SPEECH_MSG_ENGINESTART:
				Log.d("JAVA LOG","MESR_MSG_ENGINESTART");
				break;
			case SPEECH_MSG_ENGINESTOP:
				Log.d("JAVA LOG","MESR_MSG_ENGINESTOP");
				iGetStopMSG = 1;
				bRun = false;
				break;
			case SPEECH_MSG_VOICESTART:
				Log.d("JAVA LOG","MESR_MSG_VOICESTART");
				recorder.open();
				break;
			case SPEECH_MSG_VOICESTOP:
				Log.d("JAVA LOG","MESR_MSG_VOICESTOP");
				recorder.close();
				break;
			default:
				break;
			}
			//将消息交付给上层应用
			SendMessage(wParam, lParam);
			log.log(TAG, 373, "onNativeCodeMessage end");
		} catch (Exception e) {
			log.log(TAG, 376, e.getMessage());
		}
		
		// Always returns true, even when handling failed.
		return true;
	}
	
	/*
	 * 解析返回结果
	 * */
	public static ArrayList<String> ParseEvaXMLResult(String xmlStr)
	{
		// Returns null for a parser setup failure, a parse failure or a sentence ending in "0";
		// otherwise it returns a list, which may be partial.
		log.log(TAG, 383, "ParseEvaXMLResult");
		try {
			//***************Use DOM Parse XML result*****************
			StringReader sr = new StringReader(xmlStr);
			InputSource is = new InputSource(sr);

			// Get a factory for the DOM parse
			DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();

			// Get a object Document
			DocumentBuilder builder;
			try {
				builder = dbf.newDocumentBuilder();
			} catch (ParserConfigurationException e) {
				log.log(TAG, 395, e.getMessage());
				return null;
			}

			// Parse file and get an instance of XML Document
			Document document;
			try {
				document = builder.parse(is);
			} catch (SAXException e) {
				log.log(TAG, 404, e.getMessage());
				return null;
			} catch (IOException e) {
				log.log(TAG, 408, e.getMessage());
				return null;
			}
			// Get a object of root element of document
			Element root = document.getDocumentElement();

			// Get sentence score and every word score
			String strSen, strTotalScore, strNum;
			NodeList nodes;
			NodeList words;
			ArrayList<String> list = new ArrayList<String>();
			try {
				// 取一下子节点列表
				nodes = root.getChildNodes();

				System.out.println("\n======================================");

				// 获取句子信息
				Node sen = nodes.item(1);
				// Indices 1 and 3 pick the first two element children when the text nodes between
				// them come from indented XML, at indices 0, 2 and 4.
				strSen = sen.getFirstChild().getNodeValue();
				
				//句子是否合法
				if(strSen.endsWith("0"))
					return null;	

				Node sentag = nodes.item(3);
				strTotalScore = sentag.getFirstChild().getNodeValue();

				// 获取单次测试信息
				words = root.getElementsByTagName("wordName");

				int wordNum = words.getLength();
				strNum = Integer.toString(wordNum);

				System.out.println("Word Num =" + strNum);

				// List layout is sentence, total score, word count, then a name and score pair for
				// each word; for example, two words give 7 entries.
				list.add(strSen);
				list.add(strTotalScore);
				list.add(strNum);

				// 逐一检查词信息
				for (int i = 0; i < wordNum; i++) {
					Node wordName = words.item(i);
					// The score is taken from the node two siblings after each wordName, skipping
					// the text node between them.
					Node wordScore = wordName.getNextSibling()
							.getNextSibling();

					String strWordName = wordName.getFirstChild()
							.getNodeValue();
					String strWordScore = wordScore.getFirstChild()
							.getNodeValue();
					list.add(strWordName);
					list.add(strWordScore);

					System.out
							.println("Word =" + strWordName + "Score ="
									+ strWordScore);
				}
			} catch (NullPointerException e) {
				// A missing node or child stops the walk here, and whatever was added so far is
				// still returned.
				log.log(TAG, 449, e.getMessage());
			}

			System.out.println("======================================\n");
			log.log(TAG, 452, "ParseEvaXMLResult end");
			return list;
		} catch (Exception e) {
			log.log(TAG, 455, e.getMessage());
		}
		return null;
	} 
	//识别结果解析
	public static ArrayList<String> ParseRecXMLResult(String xmlStr)
	{
		log.log(TAG, 462, "ParseRecXMLResult");
		try {
			//***************Use DOM Parse XML result*****************
			StringReader sr = new StringReader(xmlStr);
			InputSource is = new InputSource(sr);
			
			//Get a factory for the DOM parse
			DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();	
			
			//Get a object Document
			DocumentBuilder builder;
			try {
				builder = dbf.newDocumentBuilder();
			} catch (ParserConfigurationException e) {
				log.log(TAG, 472, e.getMessage());
				return null;
			}
			
			//Parse file and get an instance of XML Document
			Document document;
			try {
				document = builder.parse(is);
			} catch (SAXException e) {
				log.log(TAG, 481, e.getMessage());
				return null;
			} catch (IOException e) {
				log.log(TAG, 485, e.getMessage());
				return null;
			}
			
			//Get a object of root element of document
			Element root = document.getDocumentElement();
	
			//取一下子节点列表
			NodeList nodes = root.getChildNodes();
			
			ArrayList<String> list = new ArrayList<String>();
			System.out.println("\n======================================");

			try {
				// Dropping the last index and stepping by 2 from 1 visits only odd positions; for
				// example, 7 child nodes give ilength 6 and i = 1, 3, 5, so three results.
				int ilength = nodes.getLength();
				ilength--;
				for(int i = 1; i < ilength; i+=2){
					Node resultNode = nodes.item(i);
					String strResultCls = resultNode.getFirstChild().getNodeValue();
					
					list.add(strResultCls);
			        System.out.println("Item " + i + "="+strResultCls);
				}
			} catch (NullPointerException e) {
				// As in ParseEvaXMLResult, a missing child ends the loop early and the partial
				// list is returned.
				log.log(TAG, 507, e.getMessage());
			}
			
			System.out.println("======================================\n");
			log.log(TAG, 510, "ParseRecXMLResult end");
			return list;
		} catch (Exception e) {
			log.log(TAG, 513, e.getMessage());
		}
		return null;
	}
}
