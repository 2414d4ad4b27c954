/*
 * Plays 16-bit mono PCM sound at 24,000 Hz from byte arrays on one background HandlerThread. Each
 * call to playWaveFromByteArray posts a playback task to that thread, so clips queue and play one
 * after another. A task builds an AudioTrack, writes the bytes after the first 45 in buffer-sized
 * chunks, then releases the track and posts an "audioStop#0" MessageEvent on EventBus.
 * stopAudioPlayback works on the same audioTrack field and nowPlaying flag from the caller's
 * thread, holding the player's lock that the task holds while it uses the track: it stops the
 * current track, posts the same event and quits the thread, dropping the clips still queued, so the
 * next play call builds a fresh one.
 */
package edu.solbeto.aiml.seniorcare.functions.audio;

import android.media.AudioAttributes;
import android.media.AudioFormat;
import android.media.AudioTrack;
import android.os.Handler;
import android.os.HandlerThread;
import android.util.Log;

import edu.solbeto.aiml.seniorcare.services.webService.WebManagerService;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.util.Arrays;

import org.greenrobot.eventbus.EventBus;

/**
 * 수신한 음성데이터 재생시켜주는 클래스
 */
public class AudioPlayer {

    /**
     * True from the moment a track starts playing until its task ends, whether the task ends
     * normally or through an IOException.
     */
    private boolean nowPlaying = false;
    private AudioTrack audioTrack;
    private HandlerThread audioThread; // 스레드와 핸들러
    private Handler audioHandler;

    public boolean isNowPlaying() {
        return this.nowPlaying;
    }

    public void playWaveFromByteArray(byte[] bytearray) { // 바이트 배열 -> 웨이브실행

        // 기존 스레드 핸들러가 없다면
        if (audioThread == null) {
            // Created lazily and torn down in stopAudioPlayback, so the first play after a stop
            // starts a new thread.
            audioThread = new HandlerThread("AudioPlayer");
            audioThread.start();
            audioHandler = new Handler(audioThread.getLooper());
        }

        // The lambda captures bytearray, and all decoding and blocking writes happen on the audio
        // thread, not on the caller's thread.
        audioHandler.post(() -> { // 스레드 핸들러로 실행시키기

            final int sampleRate = 24000;
            final int channelConfig = AudioFormat.CHANNEL_OUT_MONO;
            final int audioFormat = AudioFormat.ENCODING_PCM_16BIT;

            try {
                // The same size is used for the track buffer and for the read chunk below, so each
                // write hands over at most one track buffer of data.
                int minBufferSize = AudioTrack.getMinBufferSize(sampleRate, channelConfig, audioFormat);

                synchronized (this) {
                    audioTrack = new AudioTrack.Builder()
                            .setAudioAttributes(new AudioAttributes.Builder()
                                    .setUsage(AudioAttributes.USAGE_MEDIA)
                                    .setContentType(AudioAttributes.CONTENT_TYPE_MUSIC)
                                    .build())
                            .setAudioFormat(new AudioFormat.Builder()
                                    .setEncoding(audioFormat)
                                    .setSampleRate(sampleRate)
                                    .setChannelMask(channelConfig)
                                    .build())
                            .setBufferSizeInBytes(minBufferSize)
                            .build();

                    audioTrack.play();
                    nowPlaying = true;
                }

                // Wave 데이터 디코딩 및 재생
                byte[] audioData = Arrays.copyOfRange(bytearray, 45, bytearray.length);
                DataInputStream dataInputStream = new DataInputStream(new ByteArrayInputStream(audioData));
                byte[] buffer = new byte[minBufferSize];
                int bytesRead;
                // The loop stops when the data is used up or when an outside stop has released the
                // track, which ends it early. For example, a 48,045-byte array leaves 48,000 bytes,
                // which is one second of sound at 24,000 two-byte samples per second.
                while ((bytesRead = dataInputStream.read(buffer)) != -1) {
                    synchronized (this) {
                        if (audioTrack == null || audioTrack.getPlayState() != AudioTrack.PLAYSTATE_PLAYING) break;
                        audioTrack.write(buffer, 0, bytesRead);
                    }
                }

                // On normal completion the track is released and the field cleared before the
                // completion event goes out; after an outside stop that has been done already.
                synchronized (this) {
                    if (audioTrack == null) return;
                    audioTrack.stop();
                    audioTrack.release();
                    audioTrack = null;

                    Log.d("AUDIO_STREAM", "재생 완료");

                    // 오디오 재생 완료 이벤트 전송
                    EventBus.getDefault().post(new WebManagerService.MessageEvent("audioStop#0"));
                }

            } catch (IOException e) {
                Log.e("AUDIO_STREAM", e.toString());
            } finally {
                // Runs after success or failure, so isNowPlaying reports false once the task is
                // over.
                nowPlaying = false;
            }
        });
    }

    /**
     * Even when no track is active, the audio thread is still quit and the handler cleared.
     */
    public synchronized void stopAudioPlayback() { // 재생 멈추고 해제
        if (audioTrack != null) {
            nowPlaying = false;
            audioTrack.stop();
            audioTrack.release();
            audioTrack = null;
            Log.d("AUDIO_STREAM", "재생 종료");
            // 오디오 재생 멈춤 이벤트 전송
            EventBus.getDefault().post(new WebManagerService.MessageEvent("audioStop#0"));
        }
        if (audioThread != null) { // 스레드 핸들러 종료
            audioThread.quit(); // 대기 중인 재생 작업도 버리기
            audioThread = null;
            audioHandler = null;
        }
    }
}
