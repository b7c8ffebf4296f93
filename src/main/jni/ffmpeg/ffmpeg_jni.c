/*
 * Native half of FfmpegTsParser, FfmpegVideoParser and FfmpegAudioParser (library "ffmpeg").
 *
 * start() runs on the calling thread: input comes from nativeRequestData()/nativeRequestDataLen()
 * through a custom AVIO, libavformat demuxes it (mpegts, h264 or aac), every packet goes out
 * through nativeGotVideoData/nativeGotAudioData, and with the decode flags set pictures are
 * written into the bitmap from nativeRequestBitmapContainer() and sound goes out as 16-bit stereo
 * PCM. It ends when stop() is called or the length callback reports a negative length.
 * Decode flags: FfmpegVideoParser.start(v) and FfmpegAudioParser.start(a) decode when non-zero;
 * FfmpegTsParser.start(a, v) decodes sound when the first is non-zero and pictures when the
 * second is (the player calls start(1, 0) with hardware decoding and start(1, 1) without).
 * Each running start() has its own state, found by stop() through IsSameObject.
 */
#include <jni.h>
#include <pthread.h>
#include <stdio.h>
#include <string.h>

#include <libavformat/avformat.h>
#include <libavcodec/avcodec.h>
#include <libavutil/channel_layout.h>
#include <libavutil/pixdesc.h>
#include <libswresample/swresample.h>
#include <libswscale/swscale.h>

#define KIND_TS 0
#define KIND_VIDEO 1
#define KIND_AUDIO 2
#define IO_BUF_SIZE 32768

typedef struct Parser {
	JNIEnv *env;
	jobject obj;
	volatile int stop;
	int eof;
	struct Parser *next;
	jmethodID midData, midDataLen, midInfo, midVideoData, midAudioData;
	jmethodID midBitmap, midPicture, midPcm;
	jmethodID midSetPixels, midWidth, midHeight;
	uint8_t *in;
	int inCap, inLen, inPos;
	int vIdx, aIdx;
	AVCodecContext *vDec, *aDec;
	struct SwsContext *sws;
	SwrContext *swr;
	uint32_t *rgb;
	int rgbCap;
	jintArray pixels;
	int pixelsLen;
	uint8_t *pcm;
	int pcmCap;
} Parser;

static Parser *sRunning;
static pthread_mutex_t sLock = PTHREAD_MUTEX_INITIALIZER;

/* Describes and clears a pending Java exception; returns 1 when there was one. */
static int failed(JNIEnv *env) {
	if (!(*env)->ExceptionCheck(env))
		return 0;
	(*env)->ExceptionDescribe(env);
	(*env)->ExceptionClear(env);
	return 1;
}

static int readInput(void *opaque, uint8_t *buf, int size) {
	Parser *p = opaque;
	JNIEnv *env = p->env;
	while (p->inPos >= p->inLen) {
		if (p->stop)
			return AVERROR_EXIT;
		if (p->eof)
			return AVERROR_EOF;
		jbyteArray arr = (*env)->CallObjectMethod(env, p->obj, p->midData);
		if (failed(env)) {
			p->stop = 1;
			return AVERROR_EXIT;
		}
		jint len = (*env)->CallIntMethod(env, p->obj, p->midDataLen);
		if (failed(env)) {
			(*env)->DeleteLocalRef(env, arr);
			p->stop = 1;
			return AVERROR_EXIT;
		}
		if (len < 0) {
			(*env)->DeleteLocalRef(env, arr);
			p->eof = 1;
			return AVERROR_EOF;
		}
		if (arr == NULL)
			len = 0;
		else if (len > (*env)->GetArrayLength(env, arr))
			len = (*env)->GetArrayLength(env, arr);
		if (len > p->inCap) {
			av_free(p->in);
			p->in = av_malloc(len);
			p->inCap = p->in ? len : 0;
			if (!p->in)
				return AVERROR(ENOMEM);
		}
		if (len > 0)
			(*env)->GetByteArrayRegion(env, arr, 0, len, (jbyte *) p->in);
		(*env)->DeleteLocalRef(env, arr);
		p->inPos = 0;
		p->inLen = len;
	}
	int n = p->inLen - p->inPos < size ? p->inLen - p->inPos : size;
	memcpy(buf, p->in + p->inPos, n);
	p->inPos += n;
	return n;
}

static int interrupted(void *opaque) {
	return ((Parser *) opaque)->stop;
}

static void callWithBytes(Parser *p, jmethodID mid, const uint8_t *data, int len, int withPts,
		jlong pts) {
	JNIEnv *env = p->env;
	jbyteArray arr = (*env)->NewByteArray(env, len);
	if (failed(env))
		return;
	(*env)->SetByteArrayRegion(env, arr, 0, len, (const jbyte *) data);
	if (withPts)
		(*env)->CallVoidMethod(env, p->obj, mid, arr, len, pts);
	else
		(*env)->CallVoidMethod(env, p->obj, mid, arr, len);
	failed(env);
	(*env)->DeleteLocalRef(env, arr);
}

static jlong millis(AVFormatContext *fmt, int idx, int64_t ts) {
	if (ts == AV_NOPTS_VALUE)
		return -1;
	return av_rescale_q(ts, fmt->streams[idx]->time_base, (AVRational) {1, 1000});
}

static AVCodecContext *openDecoder(AVStream *st) {
	const AVCodec *codec = avcodec_find_decoder(st->codecpar->codec_id);
	AVCodecContext *dec = codec ? avcodec_alloc_context3(codec) : NULL;
	if (dec && (avcodec_parameters_to_context(dec, st->codecpar) < 0
			|| avcodec_open2(dec, codec, NULL) < 0))
		avcodec_free_context(&dec);
	if (!dec)
		fprintf(stderr, "ffmpeg: no decoder for stream %d\n", st->index);
	return dec;
}

/* Scales the frame into a bitmap from Java, filled through Bitmap.setPixels. */
static void sendPicture(Parser *p, AVFrame *f, jlong pts) {
	JNIEnv *env = p->env;
	jobject bmp = (*env)->CallObjectMethod(env, p->obj, p->midBitmap);
	if (failed(env) || bmp == NULL)
		return;
	if (!p->midSetPixels) {
		jclass cls = (*env)->GetObjectClass(env, bmp);
		p->midSetPixels = (*env)->GetMethodID(env, cls, "setPixels", "([IIIIIII)V");
		p->midWidth = (*env)->GetMethodID(env, cls, "getWidth", "()I");
		p->midHeight = (*env)->GetMethodID(env, cls, "getHeight", "()I");
		(*env)->DeleteLocalRef(env, cls);
	}
	int w = (*env)->CallIntMethod(env, bmp, p->midWidth);
	int h = (*env)->CallIntMethod(env, bmp, p->midHeight);
	if (failed(env) || w <= 0 || h <= 0)
		goto done;
	if (w * h > p->rgbCap) {
		av_free(p->rgb);
		p->rgb = av_malloc((size_t) w * h * 4);
		p->rgbCap = p->rgb ? w * h : 0;
		if (!p->rgb)
			goto done;
	}
	p->sws = sws_getCachedContext(p->sws, f->width, f->height, f->format, w, h,
			AV_PIX_FMT_RGB32, SWS_BILINEAR, NULL, NULL, NULL);
	if (!p->sws)
		goto done;
	uint8_t *dst[4] = { (uint8_t *) p->rgb };
	int dstStride[4] = { w * 4 };
	sws_scale(p->sws, (const uint8_t * const *) f->data, f->linesize, 0, f->height, dst, dstStride);
	for (int i = 0; i < w * h; i++)
		p->rgb[i] |= 0xff000000u;
	if (p->pixelsLen != w * h) {
		if (p->pixels)
			(*env)->DeleteGlobalRef(env, p->pixels);
		jintArray arr = (*env)->NewIntArray(env, w * h);
		p->pixels = NULL;
		p->pixelsLen = 0;
		if (failed(env))
			goto done;
		p->pixels = (*env)->NewGlobalRef(env, arr);
		p->pixelsLen = w * h;
		(*env)->DeleteLocalRef(env, arr);
	}
	(*env)->SetIntArrayRegion(env, p->pixels, 0, w * h, (const jint *) p->rgb);
	(*env)->CallVoidMethod(env, bmp, p->midSetPixels, p->pixels, 0, w, 0, 0, w, h);
	if (!failed(env)) {
		(*env)->CallVoidMethod(env, p->obj, p->midPicture, bmp, pts);
		failed(env);
	}
done:
	(*env)->DeleteLocalRef(env, bmp);
}

/* Converts the frame to interleaved 16-bit stereo at its own sample rate. */
static void sendPcm(Parser *p, AVFrame *f, jlong pts) {
	if (!p->swr) {
		AVChannelLayout in, out = (AVChannelLayout) AV_CHANNEL_LAYOUT_STEREO;
		if (f->ch_layout.order == AV_CHANNEL_ORDER_UNSPEC)
			av_channel_layout_default(&in, f->ch_layout.nb_channels);
		else
			av_channel_layout_copy(&in, &f->ch_layout);
		int ret = swr_alloc_set_opts2(&p->swr, &out, AV_SAMPLE_FMT_S16, f->sample_rate, &in,
				f->format, f->sample_rate, 0, NULL);
		av_channel_layout_uninit(&in);
		if (ret < 0 || swr_init(p->swr) < 0) {
			swr_free(&p->swr);
			return;
		}
	}
	int max = swr_get_out_samples(p->swr, f->nb_samples);
	if (max * 4 > p->pcmCap) {
		av_free(p->pcm);
		p->pcm = av_malloc(max * 4);
		p->pcmCap = p->pcm ? max * 4 : 0;
		if (!p->pcm)
			return;
	}
	int n = swr_convert(p->swr, &p->pcm, max, (const uint8_t **) f->extended_data, f->nb_samples);
	if (n > 0)
		callWithBytes(p, p->midPcm, p->pcm, n * 4, 1, pts);
}

static void decode(Parser *p, AVFormatContext *fmt, AVCodecContext *dec, int idx,
		AVPacket *pkt, AVFrame *f) {
	if (avcodec_send_packet(dec, pkt) < 0 && pkt)
		return;
	while (!p->stop && avcodec_receive_frame(dec, f) >= 0) {
		jlong pts = millis(fmt, idx, f->best_effort_timestamp);
		if (dec == p->vDec)
			sendPicture(p, f, pts);
		else
			sendPcm(p, f, pts);
		av_frame_unref(f);
	}
}

static void reportInfo(Parser *p, int kind, AVFormatContext *fmt) {
	JNIEnv *env = p->env;
	AVCodecParameters *v = p->vIdx >= 0 ? fmt->streams[p->vIdx]->codecpar : NULL;
	AVCodecParameters *a = p->aIdx >= 0 ? fmt->streams[p->aIdx]->codecpar : NULL;
	const char *vName = v ? avcodec_get_name(v->codec_id) : "none";
	const char *pixFmt = v ? av_get_pix_fmt_name(v->format) : NULL;
	const char *aName = a ? avcodec_get_name(a->codec_id) : "none";
	char info[256];
	if (!pixFmt)
		pixFmt = "unknown";
	if (kind == KIND_TS)
		snprintf(info, sizeof(info), "%s,%d,%d,%s,%s,%s,%d,%d", fmt->iformat->name,
				v ? v->width : 0, v ? v->height : 0, vName, pixFmt, aName,
				a ? a->ch_layout.nb_channels : 0, a ? a->sample_rate : 0);
	else if (kind == KIND_VIDEO)
		snprintf(info, sizeof(info), "%d,%d,%s,%s", v ? v->width : 0, v ? v->height : 0, vName,
				pixFmt);
	else
		snprintf(info, sizeof(info), "%s, %d, %d", aName, a ? a->ch_layout.nb_channels : 0,
				a ? a->sample_rate : 0);
	jstring str = (*env)->NewStringUTF(env, info);
	if (failed(env))
		return;
	(*env)->CallVoidMethod(env, p->obj, p->midInfo, str);
	failed(env);
	(*env)->DeleteLocalRef(env, str);
}

static int lookUpMethods(JNIEnv *env, jobject obj, Parser *p, int kind) {
	jclass cls = (*env)->GetObjectClass(env, obj);
	p->midData = (*env)->GetMethodID(env, cls, "nativeRequestData", "()[B");
	p->midDataLen = (*env)->GetMethodID(env, cls, "nativeRequestDataLen", "()I");
	p->midInfo = (*env)->GetMethodID(env, cls, "nativeGotMediaInfo", "(Ljava/lang/String;)V");
	if (kind != KIND_AUDIO) {
		p->midVideoData = (*env)->GetMethodID(env, cls, "nativeGotVideoData", "([BI)V");
		p->midBitmap = (*env)->GetMethodID(env, cls, "nativeRequestBitmapContainer",
				"()Landroid/graphics/Bitmap;");
		p->midPicture = (*env)->GetMethodID(env, cls, "nativePictureDecoded",
				"(Landroid/graphics/Bitmap;J)V");
	}
	if (kind != KIND_VIDEO) {
		p->midAudioData = (*env)->GetMethodID(env, cls, "nativeGotAudioData", "([BI)V");
		p->midPcm = (*env)->GetMethodID(env, cls, "nativeAudioDecoded", "([BIJ)V");
	}
	(*env)->DeleteLocalRef(env, cls);
	return !failed(env);
}

static void run(JNIEnv *env, jobject thiz, int kind, int decodeVideo, int decodeAudio) {
	static const char *const formats[] = { "mpegts", "h264", "aac" };
	Parser *p = av_mallocz(sizeof(Parser));
	AVFormatContext *fmt = avformat_alloc_context();
	AVIOContext *io = NULL;
	AVPacket *pkt = av_packet_alloc();
	AVFrame *frame = av_frame_alloc();
	uint8_t *ioBuf = av_malloc(IO_BUF_SIZE);
	if (!p || !fmt || !pkt || !frame || !ioBuf || !lookUpMethods(env, thiz, p, kind))
		goto cleanup;
	p->env = env;
	p->obj = (*env)->NewGlobalRef(env, thiz);
	p->vIdx = p->aIdx = -1;
	pthread_mutex_lock(&sLock);
	p->next = sRunning;
	sRunning = p;
	pthread_mutex_unlock(&sLock);

	io = avio_alloc_context(ioBuf, IO_BUF_SIZE, 0, p, readInput, NULL, NULL);
	if (!io)
		goto cleanup;
	ioBuf = NULL;
	fmt->pb = io;
	fmt->flags |= AVFMT_FLAG_CUSTOM_IO;
	fmt->interrupt_callback = (AVIOInterruptCB) { interrupted, p };
	/* Raw H.264 has no timestamps, so the 5 s default would hold the format back for 5 s. */
	if (kind == KIND_VIDEO)
		fmt->max_analyze_duration = AV_TIME_BASE / 2;
	if (avformat_open_input(&fmt, NULL, av_find_input_format(formats[kind]), NULL) < 0) {
		fmt = NULL; /* freed by avformat_open_input */
		goto cleanup;
	}
	if (avformat_find_stream_info(fmt, NULL) < 0 || p->stop)
		goto cleanup;
	if (kind != KIND_AUDIO)
		p->vIdx = av_find_best_stream(fmt, AVMEDIA_TYPE_VIDEO, -1, -1, NULL, 0);
	if (kind != KIND_VIDEO)
		p->aIdx = av_find_best_stream(fmt, AVMEDIA_TYPE_AUDIO, -1, -1, NULL, 0);
	p->vIdx = p->vIdx < 0 ? -1 : p->vIdx;
	p->aIdx = p->aIdx < 0 ? -1 : p->aIdx;
	reportInfo(p, kind, fmt);
	if (decodeVideo && p->vIdx >= 0)
		p->vDec = openDecoder(fmt->streams[p->vIdx]);
	if (decodeAudio && p->aIdx >= 0)
		p->aDec = openDecoder(fmt->streams[p->aIdx]);

	while (!p->stop && av_read_frame(fmt, pkt) >= 0) {
		if (pkt->stream_index == p->vIdx) {
			callWithBytes(p, p->midVideoData, pkt->data, pkt->size, 0, 0);
			if (p->vDec)
				decode(p, fmt, p->vDec, p->vIdx, pkt, frame);
		} else if (pkt->stream_index == p->aIdx) {
			callWithBytes(p, p->midAudioData, pkt->data, pkt->size, 0, 0);
			if (p->aDec)
				decode(p, fmt, p->aDec, p->aIdx, pkt, frame);
		}
		av_packet_unref(pkt);
	}
	/* The input ended: hand out what the decoders still hold. */
	if (!p->stop && p->vDec)
		decode(p, fmt, p->vDec, p->vIdx, NULL, frame);
	if (!p->stop && p->aDec)
		decode(p, fmt, p->aDec, p->aIdx, NULL, frame);

cleanup:
	if (p && p->obj) {
		pthread_mutex_lock(&sLock);
		for (Parser **q = &sRunning; *q; q = &(*q)->next)
			if (*q == p) {
				*q = p->next;
				break;
			}
		pthread_mutex_unlock(&sLock);
		(*env)->DeleteGlobalRef(env, p->obj);
		if (p->pixels)
			(*env)->DeleteGlobalRef(env, p->pixels);
	}
	avformat_close_input(&fmt);
	if (io) {
		av_freep(&io->buffer);
		avio_context_free(&io);
	}
	av_free(ioBuf);
	av_packet_free(&pkt);
	av_frame_free(&frame);
	if (p) {
		avcodec_free_context(&p->vDec);
		avcodec_free_context(&p->aDec);
		sws_freeContext(p->sws);
		swr_free(&p->swr);
		av_free(p->in);
		av_free(p->rgb);
		av_free(p->pcm);
		av_free(p);
	}
}

static void stopRunning(JNIEnv *env, jobject thiz) {
	pthread_mutex_lock(&sLock);
	for (Parser *p = sRunning; p; p = p->next)
		if ((*env)->IsSameObject(env, p->obj, thiz))
			p->stop = 1;
	pthread_mutex_unlock(&sLock);
}

JNIEXPORT void JNICALL Java_com_pelmevex_ffmpeg_FfmpegTsParser_start(JNIEnv *env, jobject thiz,
		jint decodeSound, jint decodePictures) {
	run(env, thiz, KIND_TS, decodePictures != 0, decodeSound != 0);
}

JNIEXPORT void JNICALL Java_com_pelmevex_ffmpeg_FfmpegTsParser_stop(JNIEnv *env, jobject thiz) {
	stopRunning(env, thiz);
}

JNIEXPORT void JNICALL Java_com_pelmevex_ffmpeg_FfmpegVideoParser_start(JNIEnv *env, jobject thiz,
		jint videoStream) {
	run(env, thiz, KIND_VIDEO, videoStream != 0, 0);
}

JNIEXPORT void JNICALL Java_com_pelmevex_ffmpeg_FfmpegVideoParser_stop(JNIEnv *env, jobject thiz) {
	stopRunning(env, thiz);
}

JNIEXPORT void JNICALL Java_com_pelmevex_ffmpeg_FfmpegAudioParser_start(JNIEnv *env, jobject thiz,
		jint audioStream) {
	run(env, thiz, KIND_AUDIO, 0, audioStream != 0);
}

JNIEXPORT void JNICALL Java_com_pelmevex_ffmpeg_FfmpegAudioParser_stop(JNIEnv *env, jobject thiz) {
	stopRunning(env, thiz);
}
