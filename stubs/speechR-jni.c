/*
 * Stand-in for the speech engine vendor's native library libspeechR-jni.so, which this
 * repository does not hold. It has only the natives that com.raldeRix.SpeechRJni calls, and it
 * scores from the audio it is given: the reference text is split at white space into words, the
 * frames from the first voiced one to the last are shared evenly among the words, a word's score
 * is the percentage of voiced frames in its share, and the total is the rounded mean of the words'
 * scores. It has no licence and checks none.
 */
#include <jni.h>
#include <pthread.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>

#define SPEECH_MSG_GETRESULT 1
#define SPEECH_MSG_NOSPEECH 3
#define SPEECH_MSG_STARTPOINTDETECTED 4
#define SPEECH_MSG_ENGINESTOP 10
#define SPEECH_MSG_VOICESTART 11
#define SPEECH_MSG_VOICESTOP 12

#define FRAME_MS 20
#define VOICED_LEVEL 500 /* mean absolute amplitude over which a frame is voiced */
#define END_SILENCE_MS 600
#define MAX_AUDIO_MS 10000

/* Stop comes on the main thread while data flows on the recording thread: the state below is
 * guarded by this lock, and no callback is made while holding it. */
static pthread_mutex_t lock = PTHREAD_MUTEX_INITIALIZER;
static char *work_space;
static int sample_rate = 16000;

/* The open utterance, and the SpeechRJni object that started it: only that one stops it, so
 * that an older object (RecorderManager.finalize also runs when it is collected) leaves it. */
static jweak owner;
static FILE *voice;
static char *voice_path;
static char *text;
static unsigned char *voiced; /* one flag a frame */
static int frames, frames_cap, first_voiced, last_voiced;
static long frame_sum, frame_fill, samples;

static char *result; /* the last result, as XML */

/* Messages that one native call makes once it has released the lock. */
enum { END_NONE, END_STOP, END_RESULT };

static char *copy_string(JNIEnv *env, jstring s)
{
	if (s == NULL)
		return NULL;
	const char *chars = (*env)->GetStringUTFChars(env, s, NULL);
	char *copy = strdup(chars);
	(*env)->ReleaseStringUTFChars(env, s, chars);
	return copy;
}

static void message(JNIEnv *env, jobject thiz, int code)
{
	jclass cls = (*env)->GetObjectClass(env, thiz);
	jmethodID method = (*env)->GetMethodID(env, cls, "onNativeCodeMessage", "(III)Z");
	(*env)->CallBooleanMethod(env, thiz, method, code, 0, 0);
	(*env)->DeleteLocalRef(env, cls);
}

static void change_file(JNIEnv *env, jobject thiz, const char *path)
{
	jclass cls = (*env)->GetObjectClass(env, thiz);
	jmethodID method = (*env)->GetMethodID(env, cls, "onChangeFile", "(Ljava/lang/String;)I");
	jstring jpath = (*env)->NewStringUTF(env, path);
	(*env)->CallIntMethod(env, thiz, method, jpath);
	(*env)->DeleteLocalRef(env, jpath);
	(*env)->DeleteLocalRef(env, cls);
}

static void append(char **buf, size_t *len, const char *s)
{
	size_t n = strlen(s);
	*buf = realloc(*buf, *len + n + 1);
	memcpy(*buf + *len, s, n + 1);
	*len += n;
}

static void append_escaped(char **buf, size_t *len, const char *s, size_t n)
{
	for (size_t i = 0; i < n; i++) {
		char c[2] = { s[i], 0 };
		append(buf, len, s[i] == '&' ? "&amp;" : s[i] == '<' ? "&lt;" : s[i] == '>' ? "&gt;" : c);
	}
}

/* Scores the closed utterance into result. Called with the lock held. */
static void score(void)
{
	const char *space = " \t\r\n\f\v";
	int valid = first_voiced >= 0, words = 0, total = 0;
	for (const char *p = text + strspn(text, space); *p; p += strcspn(p, space), p += strspn(p, space))
		words++;
	char *xml = NULL, num[64];
	size_t len = 0;
	append(&xml, &len, "<result>\n<sentence>");
	append_escaped(&xml, &len, text, strlen(text));
	append(&xml, &len, valid ? " 1</sentence>\n" : " 0</sentence>\n");
	char *word_xml = NULL;
	size_t word_len = 0;
	const char *p = text + strspn(text, space);
	int span = last_voiced - first_voiced + 1;
	for (int i = 0; i < words; i++) {
		size_t n = strcspn(p, space);
		int from = first_voiced + (int)((long)i * span / words);
		int to = first_voiced + (int)((long)(i + 1) * span / words), count = 0;
		for (int f = from; valid && f < to; f++)
			count += voiced[f];
		int word_score = to > from && valid ? count * 100 / (to - from) : 0;
		total += word_score;
		append(&word_xml, &word_len, "<wordName>");
		append_escaped(&word_xml, &word_len, p, n);
		snprintf(num, sizeof num, "</wordName>\n<wordScore>%d</wordScore>\n", word_score);
		append(&word_xml, &word_len, num);
		p += n;
		p += strspn(p, space);
	}
	snprintf(num, sizeof num, "<totalScore>%d</totalScore>\n", words ? (total + words / 2) / words : 0);
	append(&xml, &len, num);
	if (word_xml)
		append(&xml, &len, word_xml);
	append(&xml, &len, "</result>\n");
	free(word_xml);
	free(result);
	result = xml;
}

/* Closes the open utterance and, for a result, scores it. Called with the lock held; returns
 * what the caller is to send once it has released the lock. */
static int end_utterance(int end)
{
	if (voice == NULL)
		return END_NONE;
	fclose(voice);
	voice = NULL;
	if (end == END_RESULT)
		score();
	return end;
}

/* Sends the messages of an ended utterance. Called without the lock. */
static void send_end(JNIEnv *env, jobject thiz, int end, int no_speech, const char *path)
{
	if (end == END_NONE)
		return;
	if (end == END_RESULT && no_speech)
		message(env, thiz, SPEECH_MSG_NOSPEECH);
	message(env, thiz, SPEECH_MSG_VOICESTOP);
	if (end == END_STOP) {
		message(env, thiz, SPEECH_MSG_ENGINESTOP);
		return;
	}
	message(env, thiz, SPEECH_MSG_GETRESULT);
	change_file(env, thiz, path);
}

JNIEXPORT jint JNICALL Java_com_raldeRix_SpeechRJni_SpeechRSetDiff(JNIEnv *env, jobject thiz, jint diff)
{
	return 0;
}

JNIEXPORT jint JNICALL Java_com_raldeRix_SpeechRJni_SpeechRSetPromptLevel(JNIEnv *env, jobject thiz, jint level)
{
	return 0;
}

JNIEXPORT jint JNICALL Java_com_raldeRix_SpeechRJni_SpeechRSetSpreadLevel(JNIEnv *env, jobject thiz, jint level)
{
	return 0;
}

JNIEXPORT jint JNICALL Java_com_raldeRix_SpeechRJni_SpeechRSetLicContext(JNIEnv *env, jobject thiz, jobject context)
{
	return 0;
}

JNIEXPORT jint JNICALL Java_com_raldeRix_SpeechRJni_SpeechRInit(JNIEnv *env, jobject thiz, jobjectArray params, jstring workSpace)
{
	jstring rate = (*env)->GetObjectArrayElement(env, params, 3);
	char *rate_chars = copy_string(env, rate);
	pthread_mutex_lock(&lock);
	free(work_space);
	work_space = copy_string(env, workSpace);
	sample_rate = atoi(rate_chars);
	pthread_mutex_unlock(&lock);
	free(rate_chars);
	return 0;
}

JNIEXPORT jint JNICALL Java_com_raldeRix_SpeechRJni_SpeechRStart(JNIEnv *env, jobject thiz, jobjectArray params, jstring jtext, jstring jvoice)
{
	char *new_text = copy_string(env, jtext), *new_path = copy_string(env, jvoice);
	if (new_text == NULL || new_text[0] == 0 || new_path == NULL) {
		free(new_text);
		free(new_path);
		return -1;
	}
	pthread_mutex_lock(&lock);
	if (voice)
		fclose(voice);
	voice = fopen(new_path, "wb");
	if (owner)
		(*env)->DeleteWeakGlobalRef(env, owner);
	owner = (*env)->NewWeakGlobalRef(env, thiz);
	free(text);
	free(voice_path);
	text = new_text;
	voice_path = new_path;
	frames = frame_fill = samples = frame_sum = 0;
	first_voiced = last_voiced = -1;
	int opened = voice != NULL;
	pthread_mutex_unlock(&lock);
	if (!opened)
		return -2;
	message(env, thiz, SPEECH_MSG_VOICESTART);
	return 0;
}

JNIEXPORT jint JNICALL Java_com_raldeRix_SpeechRJni_SpeechRSendData(JNIEnv *env, jobject thiz, jbyteArray data, jint len)
{
	jbyte *bytes = (*env)->GetByteArrayElements(env, data, NULL);
	int start_point = 0, end = END_NONE, no_speech = 0;
	char *path = NULL;
	pthread_mutex_lock(&lock);
	if (voice != NULL) {
		fwrite(bytes, 1, len, voice);
		long frame_len = (long)sample_rate * FRAME_MS / 1000;
		for (int i = 0; i + 1 < len && end == END_NONE; i += 2) {
			short sample = (short)((bytes[i] & 0xff) | (bytes[i + 1] << 8));
			frame_sum += abs(sample);
			samples++;
			if (++frame_fill < frame_len)
				continue;
			if (frames == frames_cap) {
				frames_cap = frames_cap ? frames_cap * 2 : 256;
				voiced = realloc(voiced, frames_cap);
			}
			voiced[frames] = frame_sum / frame_len > VOICED_LEVEL;
			if (voiced[frames]) {
				start_point |= first_voiced < 0;
				if (first_voiced < 0)
					first_voiced = frames;
				last_voiced = frames;
			}
			frames++;
			frame_sum = frame_fill = 0;
			if ((first_voiced >= 0 && (frames - 1 - last_voiced) * FRAME_MS >= END_SILENCE_MS)
				|| samples * 1000 >= (long)sample_rate * MAX_AUDIO_MS) {
				no_speech = first_voiced < 0;
				path = strdup(voice_path);
				end = end_utterance(END_RESULT);
			}
		}
	}
	pthread_mutex_unlock(&lock);
	(*env)->ReleaseByteArrayElements(env, data, bytes, JNI_ABORT);
	if (start_point)
		message(env, thiz, SPEECH_MSG_STARTPOINTDETECTED);
	send_end(env, thiz, end, no_speech, path);
	free(path);
	return 0;
}

JNIEXPORT jstring JNICALL Java_com_raldeRix_SpeechRJni_SpeechRGetResult(JNIEnv *env, jobject thiz)
{
	pthread_mutex_lock(&lock);
	char *xml = strdup(result ? result : "");
	pthread_mutex_unlock(&lock);
	jstring s = (*env)->NewStringUTF(env, xml);
	free(xml);
	return s;
}

static void put_le(unsigned char *p, unsigned long value, int bytes)
{
	for (int i = 0; i < bytes; i++)
		p[i] = (unsigned char)(value >> (8 * i));
}

JNIEXPORT jint JNICALL Java_com_raldeRix_SpeechRJni_SpeechRSetWaveHeader(JNIEnv *env, jobject thiz, jstring jpcm, jstring jwav)
{
	char *pcm_path = copy_string(env, jpcm), *wav_path = copy_string(env, jwav);
	FILE *pcm = pcm_path ? fopen(pcm_path, "rb") : NULL;
	FILE *wav = pcm && wav_path ? fopen(wav_path, "wb") : NULL;
	int ret = -1;
	if (wav) {
		fseek(pcm, 0, SEEK_END);
		unsigned long size = ftell(pcm);
		fseek(pcm, 0, SEEK_SET);
		pthread_mutex_lock(&lock);
		unsigned long rate = sample_rate;
		pthread_mutex_unlock(&lock);
		unsigned char header[44];
		memcpy(header, "RIFF", 4);
		put_le(header + 4, 36 + size, 4);
		memcpy(header + 8, "WAVEfmt ", 8);
		put_le(header + 16, 16, 4);
		put_le(header + 20, 1, 2); /* PCM */
		put_le(header + 22, 1, 2); /* mono */
		put_le(header + 24, rate, 4);
		put_le(header + 28, rate * 2, 4);
		put_le(header + 32, 2, 2);
		put_le(header + 34, 16, 2);
		memcpy(header + 36, "data", 4);
		put_le(header + 40, size, 4);
		char buf[8192];
		size_t n;
		int ok = fwrite(header, 1, 44, wav) == 44;
		while (ok && (n = fread(buf, 1, sizeof buf, pcm)) > 0)
			ok = fwrite(buf, 1, n, wav) == n;
		ret = ok && !ferror(pcm) ? 0 : -1;
	}
	if (wav && fclose(wav) != 0)
		ret = -1;
	if (pcm)
		fclose(pcm);
	free(pcm_path);
	free(wav_path);
	return ret;
}

JNIEXPORT jint JNICALL Java_com_raldeRix_SpeechRJni_SpeechRStop(JNIEnv *env, jobject thiz, jint stop)
{
	pthread_mutex_lock(&lock);
	int end = (*env)->IsSameObject(env, owner, thiz) ? end_utterance(END_STOP) : END_NONE;
	pthread_mutex_unlock(&lock);
	send_end(env, thiz, end, 0, NULL);
	return 0;
}

JNIEXPORT jint JNICALL Java_com_raldeRix_SpeechRJni_SpeechRExit(JNIEnv *env, jobject thiz)
{
	pthread_mutex_lock(&lock);
	free(work_space);
	work_space = NULL;
	pthread_mutex_unlock(&lock);
	return Java_com_raldeRix_SpeechRJni_SpeechRStop(env, thiz, 1);
}
