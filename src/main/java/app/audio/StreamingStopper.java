package app.audio;

import com.netease.LSMediaCapture.lsMediaCapture;

/**
 * Stops streaming on its own thread. Order: heartbeats, a close heartbeat, stats, the streams for
 * the current type, then the stop watcher.
 */
public class StreamingStopper extends Thread {

    public final VideoEventListener owner;

    public StreamingStopper(VideoEventListener videoEventListener, String threadName) {
        super(threadName);
        this.owner = videoEventListener;
    }

    @Override
    public void run() {
        this.owner.stopHeartBeatTask();
        this.owner.heartbeatSender = null;
        String closePushUrl = this.owner.pushUrl;
        // The close heartbeat is sent only when no closeHeartbeatSender is set, and the temporary
        // sender is cleared right after.
        if (this.owner.closeHeartbeatSender == null) {
            this.owner.closeHeartbeatSender = new CloseHeartbeatSender();
            this.owner.closeHeartbeatSender.sendCloseHeartbeat(closePushUrl);
            this.owner.closeHeartbeatSender = null;
        }
        this.owner.stopStatsTask();
        this.owner.statReporter = null;
        // Both release flags are cleared before the stop calls for the active stream type run.
        this.owner.audioReleased = false;
        this.owner.videoReleased = false;
        if (this.owner.liveStreamingPara.getStreamType() == lsMediaCapture.StreamType.VIDEO) {
            this.owner.stopVideoLiveStream();
        } else if (this.owner.liveStreamingPara.getStreamType() == lsMediaCapture.StreamType.AUDIO) {
            this.owner.stopAudioLiveStream();
        } else if (this.owner.liveStreamingPara.getStreamType() == lsMediaCapture.StreamType.AV) {
            this.owner.stopAudioLiveStream();
            this.owner.stopVideoLiveStream();
        }
        this.owner.startStopWatcher();
    }
}
