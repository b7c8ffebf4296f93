/*
 * Native half of com.pelmevex.mp4recorder.Mp4Recorder: writes one H.264 track and one AAC track
 * to an MP4 file with libavformat.
 *
 * startNative runs on the recorder's thread. It opens the file, then serves frames until
 * stopNative: a write call fills the data, size and timestamp fields and sets its Ready flag;
 * this loop writes the frame, clears Ready and sets the matching Recorded flag. On stop the file
 * is finished and onNativeStopped() is called.
 */
#include <jni.h>
#include <pthread.h>
#include <string.h>
#include <unistd.h>
#include <libavformat/avformat.h>
#include <libavutil/log.h>

#define LOG_TAG "use_mp4v2"

static pthread_mutex_t sLock = PTHREAD_MUTEX_INITIALIZER;
static int sActive;
static volatile int sStop;

typedef struct {
	jfieldID ready, recorded, size, timestamp;
	jmethodID getData;
	AVStream *st;
	int64_t lastDts;
} Track;

static const int kAacRates[] = { 96000, 88200, 64000, 48000, 44100, 32000, 24000, 22050, 16000,
		12000, 11025, 8000, 7350 };

/* Appends the NAL units of an Annex B access unit, each with a 4-byte length, dropping access
 * unit delimiters. Returns the bytes written to out; *key is set when an IDR slice is present. */
static int annexbToMp4(const uint8_t *in, int len, uint8_t *out, int *key) {
	int n = 0, i = 0, start = -1;
	*key = 0;
	while (i <= len) {
		int sc = 0;
		if (i + 3 <= len && in[i] == 0 && in[i + 1] == 0 && in[i + 2] == 1)
			sc = 3;
		else if (i + 4 <= len && in[i] == 0 && in[i + 1] == 0 && in[i + 2] == 0 && in[i + 3] == 1)
			sc = 4;
		if (sc || i == len) {
			if (start >= 0) {
				int end = i;
				while (end > start && in[end - 1] == 0 && i < len)
					end--; /* trailing zero bytes belong to the next start code */
				int type = in[start] & 0x1f;
				if (end > start && type != 9) {
					int l = end - start;
					out[n] = l >> 24; out[n + 1] = l >> 16; out[n + 2] = l >> 8; out[n + 3] = l;
					memcpy(out + n + 4, in + start, l);
					n += 4 + l;
					if (type == 5)
						*key = 1;
				}
			}
			if (i == len)
				break;
			i += sc;
			start = i;
		} else {
			i++;
		}
	}
	if (start < 0 && len > 0) { /* no start code: a single NAL unit */
		out[0] = len >> 24; out[1] = len >> 16; out[2] = len >> 8; out[3] = len;
		memcpy(out + 4, in, len);
		*key = (in[0] & 0x1f) == 5;
		n = 4 + len;
	}
	return n;
}

static jbyteArray callBytes(JNIEnv *env, jobject thiz, const char *name) {
	jclass cls = (*env)->GetObjectClass(env, thiz);
	jmethodID m = (*env)->GetMethodID(env, cls, name, "()[B");
	return (jbyteArray) (*env)->CallObjectMethod(env, thiz, m);
}

static void initTrack(JNIEnv *env, jclass cls, Track *t, const char *kind, const char *getter) {
	char name[32];
	snprintf(name, sizeof(name), "sIs%sDataReady", kind);
	t->ready = (*env)->GetFieldID(env, cls, name, "I");
	snprintf(name, sizeof(name), "sIs%sDataRecorded", kind);
	t->recorded = (*env)->GetFieldID(env, cls, name, "I");
	snprintf(name, sizeof(name), "s%sDataSize", kind);
	t->size = (*env)->GetFieldID(env, cls, name, "I");
	snprintf(name, sizeof(name), "s%sTimestamp", kind);
	t->timestamp = (*env)->GetFieldID(env, cls, name, "I");
	t->getData = (*env)->GetMethodID(env, cls, getter, "()[B");
	t->st = NULL;
	t->lastDts = -1;
}

/* Timestamps are wall-clock milliseconds cast to int, so only differences from the first frame
 * (taken modulo 2^32) are meaningful. */
static int sHaveBase;
static int32_t sBase;

/* Writes the frame a write call has made ready, if any, and hands it back. Returns 1 if one was
 * taken. */
static int serve(JNIEnv *env, jobject thiz, Track *t, AVFormatContext *oc, int video) {
	if ((*env)->GetIntField(env, thiz, t->ready) != 1)
		return 0;
	int size = (*env)->GetIntField(env, thiz, t->size);
	int32_t ts = (*env)->GetIntField(env, thiz, t->timestamp);
	jbyteArray arr = (jbyteArray) (*env)->CallObjectMethod(env, thiz, t->getData);
	if (oc && t->st && arr && size > 0 && size <= (*env)->GetArrayLength(env, arr)) {
		uint8_t *d = av_malloc(size);
		(*env)->GetByteArrayRegion(env, arr, 0, size, (jbyte *) d);
		AVPacket *pkt = av_packet_alloc();
		int ok = 0;
		if (video) {
			if (av_new_packet(pkt, size + size / 2 + 8) == 0) {
				int key;
				pkt->size = annexbToMp4(d, size, pkt->data, &key);
				if (key)
					pkt->flags |= AV_PKT_FLAG_KEY;
				ok = pkt->size > 0;
			}
		} else {
			int hdr = 0;
			if (size >= 7 && d[0] == 0xff && (d[1] & 0xf0) == 0xf0)
				hdr = (d[1] & 1) ? 7 : 9; /* ADTS header, 9 bytes with CRC */
			if (size > hdr && av_new_packet(pkt, size - hdr) == 0) {
				memcpy(pkt->data, d + hdr, size - hdr);
				pkt->flags |= AV_PKT_FLAG_KEY;
				ok = 1;
			}
		}
		av_free(d);
		if (ok) {
			if (!sHaveBase) {
				sBase = ts;
				sHaveBase = 1;
			}
			int64_t dts = (int32_t) ((uint32_t) ts - (uint32_t) sBase);
			if (dts <= t->lastDts)
				dts = t->lastDts + 1; /* the muxer needs strictly increasing times per track */
			/* The last sample keeps a duration (the frame interval, or 1024 samples for AAC),
			 * so the track's edit list does not cut it off. */
			pkt->duration = video ? av_rescale_q(t->lastDts >= 0 ? dts - t->lastDts : 0,
					(AVRational) { 1, 1000 }, t->st->time_base)
					: av_rescale_q(1024, (AVRational) { 1, t->st->codecpar->sample_rate }, t->st->time_base);
			t->lastDts = dts;
			pkt->stream_index = t->st->index;
			pkt->pts = pkt->dts = av_rescale_q(dts, (AVRational) { 1, 1000 }, t->st->time_base);
			int ret = av_write_frame(oc, pkt);
			if (ret < 0)
				av_log(NULL, AV_LOG_ERROR, LOG_TAG ": write failed: %s\n", av_err2str(ret));
		}
		av_packet_free(&pkt);
	}
	if (arr)
		(*env)->DeleteLocalRef(env, arr);
	(*env)->SetIntField(env, thiz, t->ready, 0);
	(*env)->SetIntField(env, thiz, t->recorded, 1);
	return 1;
}

static AVFormatContext *openFile(JNIEnv *env, jobject thiz, const char *path, int sampleRate,
		int width, int height, int spsLen, int ppsLen, Track *video, Track *audio) {
	AVFormatContext *oc = NULL;
	if (avformat_alloc_output_context2(&oc, NULL, "mp4", path) < 0)
		return NULL;
	jbyteArray spsArr = callBytes(env, thiz, "getSps");
	jbyteArray ppsArr = callBytes(env, thiz, "getPps");
	if (!spsArr || !ppsArr || spsLen < 4 || ppsLen < 1
			|| spsLen > (*env)->GetArrayLength(env, spsArr)
			|| ppsLen > (*env)->GetArrayLength(env, ppsArr))
		goto fail;

	/* avcC: version, profile, compatibility, level, 4-byte lengths, one SPS and one PPS */
	AVStream *vs = avformat_new_stream(oc, NULL);
	int extLen = 11 + spsLen + ppsLen;
	uint8_t *ext = av_mallocz(extLen + AV_INPUT_BUFFER_PADDING_SIZE);
	if (!vs || !ext)
		goto fail;
	uint8_t *sps = ext + 8, *pps = ext + 11 + spsLen;
	(*env)->GetByteArrayRegion(env, spsArr, 0, spsLen, (jbyte *) sps);
	(*env)->GetByteArrayRegion(env, ppsArr, 0, ppsLen, (jbyte *) pps);
	ext[0] = 1; ext[1] = sps[1]; ext[2] = sps[2]; ext[3] = sps[3];
	ext[4] = 0xff; ext[5] = 0xe1; ext[6] = spsLen >> 8; ext[7] = spsLen;
	ext[8 + spsLen] = 1; ext[9 + spsLen] = ppsLen >> 8; ext[10 + spsLen] = ppsLen;
	vs->codecpar->codec_type = AVMEDIA_TYPE_VIDEO;
	vs->codecpar->codec_id = AV_CODEC_ID_H264;
	vs->codecpar->width = width;
	vs->codecpar->height = height;
	vs->codecpar->extradata = ext;
	vs->codecpar->extradata_size = extLen;
	vs->time_base = (AVRational) { 1, 90000 };
	video->st = vs;

	if (sampleRate > 0) {
		/* AudioSpecificConfig: AAC LC (2), sampling frequency index or explicit rate, stereo */
		int idx = 15;
		for (int i = 0; i < 13; i++)
			if (kAacRates[i] == sampleRate)
				idx = i;
		AVStream *as = avformat_new_stream(oc, NULL);
		uint8_t *asc = av_mallocz(5 + AV_INPUT_BUFFER_PADDING_SIZE);
		if (!as || !asc)
			goto fail;
		int ascLen = 2;
		if (idx < 15) {
			asc[0] = (2 << 3) | (idx >> 1);
			asc[1] = ((idx & 1) << 7) | (2 << 3);
		} else {
			asc[0] = (2 << 3) | 7;
			asc[1] = 0x80 | (sampleRate >> 17);
			asc[2] = sampleRate >> 9;
			asc[3] = sampleRate >> 1;
			asc[4] = ((sampleRate & 1) << 7) | (2 << 3);
			ascLen = 5;
		}
		as->codecpar->codec_type = AVMEDIA_TYPE_AUDIO;
		as->codecpar->codec_id = AV_CODEC_ID_AAC;
		as->codecpar->sample_rate = sampleRate;
		av_channel_layout_default(&as->codecpar->ch_layout, 2);
		as->codecpar->frame_size = 1024;
		as->codecpar->extradata = asc;
		as->codecpar->extradata_size = ascLen;
		as->time_base = (AVRational) { 1, sampleRate };
		audio->st = as;
	}

	if (avio_open(&oc->pb, path, AVIO_FLAG_WRITE) < 0)
		goto fail;
	if (avformat_write_header(oc, NULL) < 0) {
		avio_closep(&oc->pb);
		goto fail;
	}
	return oc;
fail:
	av_log(NULL, AV_LOG_ERROR, LOG_TAG ": cannot open %s\n", path);
	avformat_free_context(oc);
	video->st = audio->st = NULL;
	return NULL;
}

JNIEXPORT void JNICALL Java_com_pelmevex_mp4recorder_Mp4Recorder_startNative(JNIEnv *env,
		jobject thiz, jstring jpath, jint sampleRate, jint width, jint height, jint spsLen,
		jint ppsLen) {
	pthread_mutex_lock(&sLock);
	sActive = 1;
	sStop = 0;
	pthread_mutex_unlock(&sLock);

	jclass cls = (*env)->GetObjectClass(env, thiz);
	Track video, audio;
	initTrack(env, cls, &video, "Video", "getVideoData");
	initTrack(env, cls, &audio, "Audio", "getAudioData");
	sHaveBase = 0;

	const char *path = (*env)->GetStringUTFChars(env, jpath, NULL);
	AVFormatContext *oc = openFile(env, thiz, path, sampleRate, width, height, spsLen, ppsLen,
			&video, &audio);
	(*env)->ReleaseStringUTFChars(env, jpath, path);

	/* Frames are taken even when the file could not be opened, so writers are never stuck. */
	while (!sStop) {
		int n = serve(env, thiz, &video, oc, 1);
		n += serve(env, thiz, &audio, oc, 0);
		if (!n)
			usleep(500);
	}

	if (oc) {
		av_write_trailer(oc);
		avio_closep(&oc->pb);
		avformat_free_context(oc);
	}
	pthread_mutex_lock(&sLock);
	sActive = 0;
	pthread_mutex_unlock(&sLock);
	(*env)->CallVoidMethod(env, thiz, (*env)->GetMethodID(env, cls, "onNativeStopped", "()V"));
}

JNIEXPORT void JNICALL Java_com_pelmevex_mp4recorder_Mp4Recorder_stopNative(JNIEnv *env,
		jobject thiz) {
	pthread_mutex_lock(&sLock);
	int active = sActive;
	sStop = 1;
	pthread_mutex_unlock(&sLock);
	/* No recording running (a second stop): report stopped at once so stop() returns. */
	if (!active) {
		jclass cls = (*env)->GetObjectClass(env, thiz);
		(*env)->CallVoidMethod(env, thiz, (*env)->GetMethodID(env, cls, "onNativeStopped", "()V"));
	}
}
