/*
 * Records 16 kHz mono 16-bit PCM from the microphone into memory and stops on its own after a
 * stretch of silence or a time cap. startRecording starts a plain thread that reads buffers into
 * baos and measures each buffer's peak level. It also posts updateTask on a HandlerThread, which
 * checks the stop rules every 100 ms. The reading thread updates lastVoiceHeardTime and
 * silenceThresholdControl, which those checks read, and all three parts share isRecording.
 * stopRecording, under the recorder's lock, releases the recorder and posts either "audio#"
 * followed by the Base64 of the raw PCM bytes, or "recordStop#0", on EventBus.
 */
package edu.solbeto.aiml.seniorcare.functions.audio;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.media.AudioFormat;
import android.media.AudioRecord;
import android.media.MediaRecorder;
import android.os.Handler;
import android.os.HandlerThread;
import android.util.Log;
import android.widget.Toast;

import androidx.core.app.ActivityCompat;

import edu.solbeto.aiml.seniorcare.services.webService.WebManagerService;

import java.io.ByteArrayOutputStream;
import java.util.Base64;

import org.greenrobot.eventbus.EventBus;

public class AudioRecorder {

    private static final int SAMPLE_RATE = 16000; // 녹음 주파수 설정
    private static final int CHANNEL_CONFIG = AudioFormat.CHANNEL_IN_MONO; // 녹음 채널설정
    private static final int AUDIO_FORMAT = AudioFormat.ENCODING_PCM_16BIT; // 녹음 포맷 설정

    /**
     * Computed once when the class loads and used both as the recorder's buffer size and as the
     * read chunk size.
     */
    private static final int BUFFER_SIZE = AudioRecord.getMinBufferSize(SAMPLE_RATE, CHANNEL_CONFIG, AUDIO_FORMAT); // 녹음 최소요구 버퍼크기, 녹음시 필요

    private final Context context; // 처리하는 녹음 관련된 컨텍스트
    private AudioRecord audioRecord; // 녹음 관리 객체
    private volatile boolean isRecording = false; // 현재 녹음이 실행중인가?
    private HandlerThread recorderThread; // 핸들러
    private Handler recorderHandler;
    private ByteArrayOutputStream baos; // 바이트 배열

    private volatile long lastVoiceHeardTime; // 맨 마지막으로 녹음된 시간
    private long startTime; // 녹음 시작 시간

    /**
     * Compared with the peak absolute sample value of a buffer, on the 0 to 32768 scale of 16-bit
     * samples.
     */
    private static final int AUDIO_LEVEL_THRESHOLD = 3000; //녹음 시작 감지 소리 크기

    private static final int SILENCE_THRESHOLD_MS = 3000; //녹음을 끝내는 조건 맨 마지막으로 특정 시간 이상 소리가 감지되지 않았을 때
    /**
     * Milliseconds subtracted from the 3000 ms silence limit. updateSilenceThresholdControl keeps
     * it between 0 and 3000, so the effective limit ranges from 3000 ms down to 0.
     */
    private volatile int silenceThresholdControl = 0;
    private static final int MAX_RECORDING_DURATION_MS = 15000; // 총 녹음 가능한 시간


    public AudioRecorder(Context context) {
        this.context = context;
    }

    public boolean nowRecording() {
        return isRecording;
    }

    public void startRecording() { // 녹음 시작하기 함수

        // 녹음 권한 체크, 권한이 없다면 토스트 표시 후 종료
        if (ActivityCompat.checkSelfPermission(context, Manifest.permission.RECORD_AUDIO)
                != PackageManager.PERMISSION_GRANTED) {

            // Returns before any recorder or thread is created, so isRecording stays false.
            Toast.makeText(context, "녹음 권한이 없습니다.", Toast.LENGTH_SHORT).show();
            return;
        }

        // Reset so every session starts with the full 3000 ms silence limit.
        silenceThresholdControl = 0; // 끝내는 시간 수치 초기화

        audioRecord = new AudioRecord(MediaRecorder.AudioSource.MIC, SAMPLE_RATE, CHANNEL_CONFIG, AUDIO_FORMAT, BUFFER_SIZE); // 녹음객체설정

        // The thread is quit in stopRecording, so it is rebuilt here for each new session.
        if (recorderThread == null) { // 핸들러가 없을 때
            recorderThread = new HandlerThread("AudioRecorder");
            recorderThread.start();
            recorderHandler = new Handler(recorderThread.getLooper());
        }

        try {
            audioRecord.startRecording(); // 녹음 시작하기
        } catch (IllegalStateException e) { // 마이크를 쓸 수 없으면 녹음기와 핸들러 스레드를 정리하고 끝내기
            Log.e("AudioRecorder", e.toString());
            audioRecord.release();
            audioRecord = null;
            recorderThread.quitSafely();
            recorderThread = null;
            recorderHandler = null;
            return;
        }
        isRecording = true; // 녹음 실행중으로 체크하기
        // Both timestamps start equal. If no buffer ever crosses the level threshold they stay
        // equal, and stopRecording sends "recordStop#0".
        lastVoiceHeardTime = System.currentTimeMillis(); // 시작 시간을 현재시간으로 하기
        startTime = System.currentTimeMillis();
        baos = new ByteArrayOutputStream(); // 바이트 어레이 초기화

        // Reading runs on its own thread because AudioRecord.read blocks, which keeps the handler
        // thread free for the 100 ms checks.
        new Thread(new AudioRecordingRunnable()).start(); // 스레드 만들어서 실행
        recorderHandler.post(updateTask); // 핸들러로 명령 추가
    }

    private class AudioRecordingRunnable implements Runnable { // 녹음 감지하는 스레드
        // This session's recorder and bytes, so a thread left over from a stopped session never
        // reads or fills the next one.
        private final AudioRecord recorder = audioRecord;
        private final ByteArrayOutputStream sessionBytes = baos;

        @Override
        public void run() {
            byte[] buffer = new byte[BUFFER_SIZE];
            try {
                // Ends once stopRecording clears isRecording or a new session has replaced the
                // recorder.
                while (isRecording && recorder == audioRecord) { // 녹음 실행 중일때 아닐때까지 반복
                    int read = recorder.read(buffer, 0, BUFFER_SIZE); // 녹음 가져오기
                    if (read > 0) {
                        sessionBytes.write(buffer, 0, read); // 바이트 배열에 데이터 옮기기

                        // 음성 녹음이 시작되었는지 감지하기
                        int amplitude = 0; // 현재 들어오는 데이터 진폭
                        for (int i = 0; i < read / 2; i++) { // 데이터 진폭 가져오기
                            int short_byte_one = buffer[2 * i]; // 첫번째 바이트 가져오기
                            int short_byte_two = buffer[(2 * i) + 1]; // 두번째 바이트 가져오기
                            // Joins a little-endian sample: the high byte keeps its sign from the
                            // byte-to-int conversion and the low byte is masked to 0..255. For
                            // example, bytes 0x10 and 0xF0 give -4096 | 16 = -4080, whose absolute
                            // value 4080 is above 3000 and counts as voice.
                            int single_short_data = (short_byte_two << 8) | (short_byte_one & 0xFF); // 두개의 바이트 합치기
                            if (single_short_data > Short.MAX_VALUE) { // 맥시엄 정규화를 시키기
                                // 신호가 음수일 경우 -> 2의 보수로 부호 있는 정수로 만들기
                                single_short_data = single_short_data - 65536;
                            }
                            single_short_data = Math.abs(single_short_data);

                            if (single_short_data > amplitude) {
                                amplitude = single_short_data;
                            }
                        }

                        // 소리가 감지되었다면 성공처리
                        if (amplitude > AUDIO_LEVEL_THRESHOLD) {
                            // Each loud buffer restarts the silence timer and shrinks the control
                            // value, while each quiet buffer grows it and so shortens the allowed
                            // silence.
                            lastVoiceHeardTime = System.currentTimeMillis();
                            updateSilenceThresholdControl(true);
                        } else {
                            updateSilenceThresholdControl(false);
                        }
                    }
                }
            } catch (Exception err) {
                // Any failure ends only this reading thread; the handler checks keep running until
                // a stop rule fires.
                Log.e("AudioRecorder", err.toString()); // 에러 처리하기
            }
        }
    }

    public synchronized void stopRecording() { //녹음 마치기

        // This guard, under the recorder's lock, keeps a second call, from the handler or from
        // outside, from stopping a recorder that is already released.
        if (isRecording) {
            // Cleared first so the reading loop exits on its next check.
            isRecording = false; // 녹음 실행중 체크 해제
            audioRecord.stop(); // 녹음 종료
            audioRecord.release(); // 녹음 해제
            audioRecord = null; // null 로 밀어넣기
            // Cancels the pending 100 ms check. When the call comes from inside updateTask no
            // check is pending yet, and that task does not repost after a stop.
            recorderHandler.removeCallbacks(updateTask); //핸들러 해당 작업들 지우기

            // 녹음 데이터의 Base64 인코딩 문자열을 이벤트로 전송
            if (Math.abs(startTime-lastVoiceHeardTime)>1500L) { // 녹음시작부터 마지막으로 녹음 될때까지의 시간이 일정 시간 이상일때
                // The recording is sent only if the last loud buffer came more than 1.5 s after
                // the start. If speech was last heard at 800 ms, "recordStop#0" goes out instead;
                // at 2000 ms, the recording is sent. The payload is the whole raw PCM stream
                // encoded as it is.
                EventBus.getDefault().post(new WebManagerService.MessageEvent("audio#"+encodeBase64(baos.toByteArray()))); // 이벤트버스로 보내기
            }else{
                EventBus.getDefault().post(new WebManagerService.MessageEvent("recordStop#0")); // 이벤트버스로 보내기
            }

            if (recorderThread != null) { // 핸들러 스레드 죽이기
                recorderThread.quitSafely();
                recorderThread = null;
                recorderHandler = null;
            }
        }
    }

    // 녹음 끝내는 조건을 확인하는 핸들러
    private final Runnable updateTask = new Runnable() {
        @Override
        public void run() {
            if (isRecording) {
                long currentTime = System.currentTimeMillis(); // 지금 시간 가져오기

                // 주어진 시간동안 말소리가 들리지 않았다면 종료
                long timeSinceLastVoice = Math.abs(currentTime - lastVoiceHeardTime);
                // The silence limit shrinks as the control value grows. For example, with a
                // control value of 1000, 2001 ms without a loud buffer stops the recording.
                if (timeSinceLastVoice > SILENCE_THRESHOLD_MS - silenceThresholdControl) {
                    stopRecording();
                    Log.d("AUDIO_RECORDER", "STOP_RECORDING1");

                // 최대 녹음 시간을 넘으면 종료
                } else if (Math.abs(startTime - currentTime) > MAX_RECORDING_DURATION_MS) {
                    // Time cap: stops once more than 15000 ms have passed since startRecording,
                    // even while speech continues.
                    stopRecording();
                    Log.d("AUDIO_RECORDER", "STOP_RECORDING2");
                } else {
                    // Reposts itself only while no rule has fired, so the checks end with the
                    // recording.
                    recorderHandler.postDelayed(this, 100); // 100ms 마다 반복
                }
            }
        }
    };

    // 녹음해서 가져온 Byte 데이터를 Base64 Encode 해주는 함수
    private String encodeBase64(byte[] raw) {
        // Encodes with the standard Base64 alphabet, with padding and no line breaks.
        return Base64.getEncoder().encodeToString(raw);
    }

    // 끝내는 시간을 파악하기
    private void updateSilenceThresholdControl(boolean isReduce) {

        long proceed_time = Math.abs(startTime - System.currentTimeMillis()); // 얼마나 녹음이 진행됐는지 계산
        long remain_time = MAX_RECORDING_DURATION_MS - proceed_time; // 남은시간 계산하기
        // The fraction of the 15 s still left, minus 0.1 and floored at 0. For example, 6000 ms in
        // gives 9000/15000 - 0.1 = 0.5, and from 13500 ms on it is 0.
        float percent = (remain_time / (float) MAX_RECORDING_DURATION_MS) - 0.1f; // 비율 시간 계산
        if(percent<=0.0f) {
            percent = 0.0f;
        }

        if(isReduce){ // 진폭이 감지될때는 비율대로 줄여가기
            // A loud buffer removes that fraction of the control value. At 0.5 a value of 500
            // drops by 250; at fraction 0 it is left unchanged.
            silenceThresholdControl -= (int) (silenceThresholdControl*percent); // *비율만큼만 변경

        }else{ // 진폭이 감지되지 않을때는 비율대로 늘려가기
            // A quiet buffer adds |1 - 3000 × fraction × 0.01| ms. At fraction 0.5 that is |1 -
            // 15| = 14, and once the fraction reaches 0 it is 1.
            silenceThresholdControl += (int)Math.abs(1.0f - SILENCE_THRESHOLD_MS*percent * 0.01f);
        }

        // These two clamps keep the effective silence limit between 0 and 3000 ms.
        if(silenceThresholdControl<0){ // 최솟값,최대값  넘지 않도록 예외 처리
            silenceThresholdControl = 0;
        }

        if(silenceThresholdControl > SILENCE_THRESHOLD_MS){
            silenceThresholdControl = SILENCE_THRESHOLD_MS;
        }
    }
}
