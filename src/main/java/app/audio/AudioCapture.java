package app.audio;

import android.Manifest;
import android.content.pm.PackageManager;
import android.media.AudioFormat;
import android.media.AudioRecord;
import android.os.SystemClock;

import com.netease.LSMediaCapture.lsAudioCaptureCallback;
import com.netease.LSMediaCapture.lsLogUtil;
import com.netease.LSMediaCapture.lsMediaNative;

/**
 * The audio recorder thread. It starts the native audio encoder, then records PCM with AudioRecord
 * while recording is set, handing each buffer to the app's callback and then to the native core
 * (nothing while paused). A failure reaches owner as a handleAudioError code and ends the thread;
 * once it records, owner.onStreamStarted(). A disabled recorder (custom audio source) starts the
 * encoder but records nothing. owner must be a VideoEventListener.
 */
public class AudioCapture extends Thread {
    public VideoEventListener owner;
    public boolean enabled = true;
    public int bitRate;
    public int sampleRate;
    public int channelConfig;
    public int audioFormat;
    /**
     * The AudioRecord's source (MediaRecorder.AudioSource; 0 is DEFAULT).
     */
    public int initParam;
    public volatile boolean paused = false;
    public volatile boolean recording = false;
    public volatile lsAudioCaptureCallback audioCallback;
    public AudioRecord audioRecord;

    public AudioCapture(VideoEventListener owner) {
        super("AudioRecorder_thread");
        this.owner = owner;
    }

    public void setAudioCallback(lsAudioCaptureCallback audioCallback) {
        this.audioCallback = audioCallback;
    }

    public void setRecording(boolean recording) {
        this.recording = recording;
    }

    @Override
    public void run() {
        int channels = this.channelConfig == AudioFormat.CHANNEL_IN_STEREO ? 2 : 1;
        lsLogUtil.instance().i("lsAudioCapture", "lsMediaNative.InitAudio()");
        if (lsMediaNative.InitAudio(this.sampleRate, channels, this.bitRate) != 0) {
            lsLogUtil.instance().e("lsAudioCapture", "lsMediaNative.InitAudio failed");
            owner.handleAudioError(-1);
            return;
        }

        int error = this.enabled ? openRecorder(owner) : 0;
        if (error != 0) {
            lsLogUtil.instance().e("lsAudioCapture", "open AudioRecord failed code: " + error);
            owner.handleAudioError(error);
        } else {
            owner.onStreamStarted();
            // One AAC frame: 1024 samples of 16 bits for each channel.
            byte[] buffer = new byte[1024 * channels * 2];
            while (this.recording) {
                if (!this.enabled || this.paused) {
                    SystemClock.sleep(10);
                    continue;
                }
                int read = this.audioRecord.read(buffer, 0, buffer.length);
                if (read <= 0) {
                    if (read < 0) {
                        lsLogUtil.instance().e("lsAudioCapture", "AudioRecord.read failed code: " + read);
                        owner.handleAudioError(-8);
                        break;
                    }
                    continue;
                }
                lsAudioCaptureCallback callback = this.audioCallback;
                if (callback != null) {
                    callback.onAudioCapture(buffer, read);
                }
                owner.audioPacketBusy = true;
                int ret = lsMediaNative.AudioCapture(buffer, read);
                owner.audioPacketBusy = false;
                if (ret != 0) {
                    lsLogUtil.instance().e("lsAudioCapture", "lsMediaNative.AudioCapture failed code: " + ret);
                    owner.handleAudioError(-8);
                    break;
                }
            }
        }

        if (this.audioRecord != null) {
            try {
                this.audioRecord.stop();
            } catch (Exception e) {
                lsLogUtil.instance().w("lsAudioCapture", "AudioRecord.stop failed", e);
            }
            this.audioRecord.release();
            this.audioRecord = null;
        }
        lsMediaNative.SetReleaseAudio();
        lsLogUtil.instance().i("lsAudioCapture", "AudioRecorder stopped");
    }

    /**
     * Creates and starts the AudioRecord. Returns 0, or the handleAudioError code of the step that
     * failed: -2 the sample rate (the same settings work at 44100 Hz, which every device records),
     * -3 the other settings, -7 no RECORD_AUDIO permission, -4 the AudioRecord, -5 its start.
     */
    public int openRecorder(VideoEventListener listener) {
        int minSize = AudioRecord.getMinBufferSize(this.sampleRate, this.channelConfig, this.audioFormat);
        if (minSize == AudioRecord.ERROR_BAD_VALUE || minSize == AudioRecord.ERROR) {
            boolean rateOnly = this.sampleRate != 44100 && AudioRecord.getMinBufferSize(44100, this.channelConfig, this.audioFormat) > 0;
            return rateOnly ? -2 : -3;
        }
        if (listener.appContext != null && listener.appContext.checkSelfPermission(Manifest.permission.RECORD_AUDIO) != PackageManager.PERMISSION_GRANTED) {
            return -7;
        }
        try {
            this.audioRecord = new AudioRecord(this.initParam, this.sampleRate, this.channelConfig, this.audioFormat, minSize * 2);
        } catch (SecurityException e) {
            return -7;
        } catch (Exception e) {
            lsLogUtil.instance().e("lsAudioCapture", "new AudioRecord failed", e);
            return -4;
        }
        if (this.audioRecord.getState() != AudioRecord.STATE_INITIALIZED) {
            return -4;
        }
        try {
            this.audioRecord.startRecording();
        } catch (SecurityException e) {
            return -7;
        } catch (Exception e) {
            lsLogUtil.instance().e("lsAudioCapture", "AudioRecord.startRecording failed", e);
            return -5;
        }
        return this.audioRecord.getRecordingState() == AudioRecord.RECORDSTATE_RECORDING ? 0 : -5;
    }
}
