/*
 * Stand-in for the app's native FFmpeg decoder library "avjni" (jni/avjni.c, built with the NDK
 * against FFmpeg), whose .so the project does not contain. It implements the JNI methods that
 * com.zendanor.denonclub.radio.RadioService declares and calls, over the host's FFmpeg libraries
 * (libavformat, libavcodec, libswresample, libavutil; FFmpeg 5.1 API or later).
 *
 * Java passes no handle, so all state is process-wide, and one mutex serialises every entry point:
 * the open task, the streaming loop and the main thread all call in.
 * nativeOpenVideo, nativeCloseVideo and nativeUpdateBitmap are never called from Java and are left
 * undefined (JNI only looks a native method up when it is first called).
 */

#include <jni.h>
#include <pthread.h>
#include <string.h>
#include <stdlib.h>

#include <libavformat/avformat.h>
#include <libavcodec/avcodec.h>
#include <libswresample/swresample.h>
#include <libavutil/channel_layout.h>
#include <libavutil/opt.h>

/* highest PCM rate handed to Java; RadioService rejects anything above it */
#define MAX_OUT_RATE		48000
/* rate used when the stream does not tell its own */
#define DEFAULT_OUT_RATE	44100
/* network reads give up after this many microseconds */
#define IO_TIMEOUT_US		"15000000"

static pthread_mutex_t lock = PTHREAD_MUTEX_INITIALIZER;
/* set by nativeClose before it waits for the lock, so a blocked network read gives up */
static volatile int abort_request = 0;

static AVFormatContext *fmt_ctx = NULL;
static AVCodecContext *dec_ctx = NULL;
static SwrContext *swr = NULL;
static AVPacket *pkt = NULL;
static AVFrame *frame = NULL;
static int audio_stream = -1;
static int at_end = 0;		/* demuxer and decoder are drained; every decode returns -1 */

/* what the resampler was set up for, taken from the decoded frames */
static int swr_in_fmt = -1;
static int swr_in_rate = 0;
static AVChannelLayout swr_in_layout;

/* the PCM delivered to Java: S16 interleaved at out_rate with out_channels */
static int out_rate = 0;
static int out_channels = 0;

/* converted PCM not yet handed to Java */
static uint8_t *pcm = NULL;
static int pcm_size = 0;	/* allocated bytes */
static int pcm_len = 0;		/* bytes held */
static int pcm_pos = 0;		/* first byte not yet delivered */

/* the Java arrays given to nativeOpenAudio */
static jbyteArray j_buf = NULL;
static jintArray j_len = NULL;
static jsize j_buf_size = 0;

static int interrupt_cb(void *opaque)
{
	return abort_request;
}

jint JNI_OnLoad(JavaVM *vm, void *reserved)
{
	av_log_set_level(AV_LOG_ERROR);
	avformat_network_init();
	return JNI_VERSION_1_6;
}

static void close_audio(JNIEnv *env)
{
	avcodec_free_context(&dec_ctx);
	swr_free(&swr);
	av_channel_layout_uninit(&swr_in_layout);
	swr_in_fmt = -1;
	swr_in_rate = 0;
	av_packet_free(&pkt);
	av_frame_free(&frame);
	av_freep(&pcm);
	pcm_size = pcm_len = pcm_pos = 0;
	audio_stream = -1;
	at_end = 0;
	out_rate = out_channels = 0;
	if (j_buf != NULL) {
		(*env)->DeleteGlobalRef(env, j_buf);
		j_buf = NULL;
	}
	if (j_len != NULL) {
		(*env)->DeleteGlobalRef(env, j_len);
		j_len = NULL;
	}
	j_buf_size = 0;
}

static void close_all(JNIEnv *env)
{
	close_audio(env);
	avformat_close_input(&fmt_ctx);
}

JNIEXPORT jint JNICALL
Java_com_zendanor_denonclub_radio_RadioService_nativeOpenFromFile(JNIEnv *env, jobject thiz, jstring url)
{
	const char *curl;
	AVDictionary *opts = NULL;
	int ret;

	pthread_mutex_lock(&lock);
	/* Java retries without closing in between, so start from nothing */
	close_all(env);

	curl = (*env)->GetStringUTFChars(env, url, NULL);
	fmt_ctx = avformat_alloc_context();
	fmt_ctx->interrupt_callback.callback = interrupt_cb;
	av_dict_set(&opts, "rw_timeout", IO_TIMEOUT_US, 0);
	ret = avformat_open_input(&fmt_ctx, curl, NULL, &opts);
	av_dict_free(&opts);
	(*env)->ReleaseStringUTFChars(env, url, curl);

	if (ret == 0) {
		ret = avformat_find_stream_info(fmt_ctx, NULL);
		if (ret >= 0)
			ret = 0;
		else
			avformat_close_input(&fmt_ctx);
	}
	pthread_mutex_unlock(&lock);
	return ret;
}

JNIEXPORT jint JNICALL
Java_com_zendanor_denonclub_radio_RadioService_nativeOpenAudio(JNIEnv *env, jobject thiz, jbyteArray buf, jintArray len)
{
	const AVCodec *codec = NULL;
	int ret = -1;

	pthread_mutex_lock(&lock);
	if (fmt_ctx == NULL || dec_ctx != NULL || buf == NULL || len == NULL
			|| (*env)->GetArrayLength(env, len) < 1)
		goto out;

	audio_stream = av_find_best_stream(fmt_ctx, AVMEDIA_TYPE_AUDIO, -1, -1, &codec, 0);
	if (audio_stream < 0 || codec == NULL) {
		audio_stream = -1;
		goto out;
	}
	dec_ctx = avcodec_alloc_context3(codec);
	if (dec_ctx == NULL
			|| avcodec_parameters_to_context(dec_ctx, fmt_ctx->streams[audio_stream]->codecpar) < 0
			|| avcodec_open2(dec_ctx, codec, NULL) < 0) {
		close_audio(env);
		goto out;
	}
	pkt = av_packet_alloc();
	frame = av_frame_alloc();

	/* everything decoded is converted to these, whatever the decoder gives later (SBR, PS) */
	out_rate = dec_ctx->sample_rate;
	if (out_rate <= 0)
		out_rate = DEFAULT_OUT_RATE;
	if (out_rate > MAX_OUT_RATE)
		out_rate = MAX_OUT_RATE;
	out_channels = dec_ctx->ch_layout.nb_channels == 1 ? 1 : 2;

	j_buf = (*env)->NewGlobalRef(env, buf);
	j_len = (*env)->NewGlobalRef(env, len);
	j_buf_size = (*env)->GetArrayLength(env, buf);
	at_end = 0;
	ret = 0;
out:
	pthread_mutex_unlock(&lock);
	return ret;
}

JNIEXPORT jint JNICALL
Java_com_zendanor_denonclub_radio_RadioService_nativeAudioGetSampleRate(JNIEnv *env, jobject thiz)
{
	int rate;

	pthread_mutex_lock(&lock);
	rate = out_rate;
	pthread_mutex_unlock(&lock);
	return rate;
}

JNIEXPORT jint JNICALL
Java_com_zendanor_denonclub_radio_RadioService_nativeAudioGetChannels(JNIEnv *env, jobject thiz)
{
	int channels;

	pthread_mutex_lock(&lock);
	channels = out_channels;
	pthread_mutex_unlock(&lock);
	return channels;
}

/* (re)builds the resampler when the decoded frames change format, rate or layout */
static int setup_swr(const AVFrame *f)
{
	AVChannelLayout in_layout = { 0 }, out_layout = { 0 };
	int ret;

	if (f->ch_layout.order == AV_CHANNEL_ORDER_UNSPEC)
		av_channel_layout_default(&in_layout, f->ch_layout.nb_channels);
	else if (av_channel_layout_copy(&in_layout, &f->ch_layout) < 0)
		return -1;

	if (swr != NULL && swr_in_fmt == f->format && swr_in_rate == f->sample_rate
			&& av_channel_layout_compare(&swr_in_layout, &in_layout) == 0) {
		av_channel_layout_uninit(&in_layout);
		return 0;
	}

	swr_free(&swr);
	av_channel_layout_uninit(&swr_in_layout);
	av_channel_layout_default(&out_layout, out_channels);
	ret = swr_alloc_set_opts2(&swr, &out_layout, AV_SAMPLE_FMT_S16, out_rate,
			&in_layout, f->format, f->sample_rate, 0, NULL);
	if (ret >= 0)
		ret = swr_init(swr);
	av_channel_layout_uninit(&out_layout);
	if (ret < 0) {
		swr_free(&swr);
		av_channel_layout_uninit(&in_layout);
		return -1;
	}
	swr_in_fmt = f->format;
	swr_in_rate = f->sample_rate;
	swr_in_layout = in_layout;
	return 0;
}

/* converts a frame (or, with f == NULL, what the resampler still holds) and appends it to pcm */
static int convert(const AVFrame *f)
{
	int max_samples, need, n;
	uint8_t *out;

	if (swr == NULL)
		return 0;
	max_samples = swr_get_out_samples(swr, f != NULL ? f->nb_samples : 0);
	if (max_samples <= 0)
		return 0;

	/* drop what has been delivered, then make room */
	if (pcm_pos > 0) {
		memmove(pcm, pcm + pcm_pos, pcm_len - pcm_pos);
		pcm_len -= pcm_pos;
		pcm_pos = 0;
	}
	need = pcm_len + max_samples * 2 * out_channels;
	if (need > pcm_size) {
		uint8_t *p = av_realloc(pcm, need);
		if (p == NULL)
			return -1;
		pcm = p;
		pcm_size = need;
	}

	out = pcm + pcm_len;
	if (f != NULL)
		n = swr_convert(swr, &out, max_samples, (const uint8_t **) f->extended_data, f->nb_samples);
	else
		n = swr_convert(swr, &out, max_samples, NULL, 0);
	if (n < 0)
		return -1;
	pcm_len += n * 2 * out_channels;
	return 0;
}

/* copies held PCM into the Java array: whole sample frames, fewer bytes than the array holds */
static jint deliver(JNIEnv *env)
{
	int block = 2 * out_channels;
	int max = ((j_buf_size - 1) / block) * block;
	jint n = pcm_len - pcm_pos;

	if (n > max)
		n = max;
	if (n <= 0)
		return 0;
	(*env)->SetByteArrayRegion(env, j_buf, 0, n, (const jbyte *) (pcm + pcm_pos));
	(*env)->SetIntArrayRegion(env, j_len, 0, 1, &n);
	pcm_pos += n;
	return 1;
}

JNIEXPORT jint JNICALL
Java_com_zendanor_denonclub_radio_RadioService_nativeDecodeFrameFromFile(JNIEnv *env, jobject thiz)
{
	int ret;
	jint result = -1;

	pthread_mutex_lock(&lock);
	if (fmt_ctx == NULL || dec_ctx == NULL || j_buf == NULL)
		goto out;

	for (;;) {
		if (pcm_len - pcm_pos > 0) {
			result = deliver(env);
			break;
		}
		if (at_end)
			break;

		ret = avcodec_receive_frame(dec_ctx, frame);
		if (ret == 0) {
			if (setup_swr(frame) < 0 || convert(frame) < 0) {
				av_frame_unref(frame);
				result = -2;	/* decoded, but not convertible: Java skips it */
				break;
			}
			av_frame_unref(frame);
			continue;
		}
		if (ret == AVERROR_EOF) {
			/* decoder drained: what the resampler still holds is the last PCM */
			convert(NULL);
			at_end = 1;
			continue;
		}
		if (ret != AVERROR(EAGAIN))
			goto fail;

		/* the decoder wants input: read the next audio packet */
		ret = av_read_frame(fmt_ctx, pkt);
		if (ret == AVERROR(EAGAIN)) {
			result = 0;
			break;
		}
		if (ret < 0) {
			if (ret != AVERROR_EOF)
				goto fail;
			/* end of input: let the decoder give out what it still holds */
			avcodec_send_packet(dec_ctx, NULL);
			continue;
		}
		if (pkt->stream_index == audio_stream) {
			ret = avcodec_send_packet(dec_ctx, pkt);
			/* a damaged packet is dropped, decoding goes on with the next one */
			if (ret < 0 && ret != AVERROR(EAGAIN) && ret != AVERROR_INVALIDDATA) {
				av_packet_unref(pkt);
				goto fail;
			}
		}
		av_packet_unref(pkt);
	}
	goto out;
fail:
	at_end = 1;
	pcm_len = pcm_pos = 0;
	result = -1;
out:
	pthread_mutex_unlock(&lock);
	return result;
}

JNIEXPORT void JNICALL
Java_com_zendanor_denonclub_radio_RadioService_nativeClose(JNIEnv *env, jobject thiz)
{
	/* wakes a streaming thread that holds the lock while it waits for the network */
	abort_request = 1;
	pthread_mutex_lock(&lock);
	close_all(env);
	abort_request = 0;
	pthread_mutex_unlock(&lock);
}

JNIEXPORT void JNICALL
Java_com_zendanor_denonclub_radio_RadioService_nativeCloseAudio(JNIEnv *env, jobject thiz)
{
	pthread_mutex_lock(&lock);
	close_audio(env);
	pthread_mutex_unlock(&lock);
}
