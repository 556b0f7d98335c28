/*
 * Runnable that calls unInit on the given VideoEffect when run, so the release can be posted to
 * whichever thread executes it.
 */
package app.video.manager;

import com.netease.vcloud.video.effect.VideoEffect;

public class EffectReleaser implements Runnable {
    public final VideoEffect effect;

    public EffectReleaser(VideoManager videoManager,
                               VideoEffect effect) {
        this.effect = effect;
    }

    @Override
    public void run() {
        effect.unInit();
    }
}
