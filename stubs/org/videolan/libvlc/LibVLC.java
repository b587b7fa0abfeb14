// Stand-in for libvlc's LibVLC video engine: it shows no picture, but plays each media as a clip of fixed length, keeping index, time and state, and sends the events.
package org.videolan.libvlc;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.view.Surface;

public class LibVLC {
    /** The length of every media, in ms. */
    private static final long LENGTH = 10 * 60 * 1000;

    private static LibVLC instance;

    private final MediaList mediaList = new MediaList();
    private final Handler handler = new Handler(Looper.getMainLooper());
    private final Runnable endReached = new Runnable() {
        @Override
        public void run() {
            time = LENGTH;
            playing = false;
            EventHandler.getInstance().send(EventHandler.MediaPlayerEndReached);
        }
    };
    private int index = -1;
    private boolean playing;
    /** Play time at startedAt, in ms. */
    private long time;
    private long startedAt;

    public static synchronized LibVLC getInstance(Context context) throws LibVlcException {
        if (instance == null) {
            instance = new LibVLC();
        }
        return instance;
    }

    public static void updateLibVlcSettings() {
    }

    public static synchronized void restart(Context context) throws LibVlcException {
        if (instance != null) {
            instance.stop();
        }
    }

    public void setMediaList() {
        // The primary list is the only list here.
    }

    public MediaList getMediaList() {
        return mediaList;
    }

    public MediaList getPrimaryMediaList() {
        return mediaList;
    }

    /** No picture is drawn, so the surface stays untouched and no video size is reported. */
    public void attachSurface(Surface surface, IVideoPlayer videoPlayer) {
    }

    public void detachSurface() {
    }

    public void playIndex(int position) {
        handler.removeCallbacks(endReached);
        playing = false;
        time = 0;
        if (position < 0 || position >= mediaList.media.size() || mediaList.media.get(position).mrl == null) {
            index = -1;
            EventHandler.getInstance().send(EventHandler.MediaPlayerEncounteredError);
            return;
        }
        index = position;
        EventHandler.getInstance().send(EventHandler.MediaParsedChanged);
        play();
        EventHandler.getInstance().send(EventHandler.MediaPlayerVout);
    }

    public void play() {
        if (index < 0 || playing) {
            return;
        }
        playing = true;
        startedAt = SystemClock.uptimeMillis();
        handler.postDelayed(endReached, LENGTH - time);
        EventHandler.getInstance().send(EventHandler.MediaPlayerPlaying);
    }

    public void pause() {
        if (!playing) {
            return;
        }
        time = getTime();
        playing = false;
        handler.removeCallbacks(endReached);
        EventHandler.getInstance().send(EventHandler.MediaPlayerPaused);
    }

    public void stop() {
        handler.removeCallbacks(endReached);
        playing = false;
        time = 0;
        EventHandler.getInstance().send(EventHandler.MediaPlayerStopped);
    }

    public boolean isPlaying() {
        return playing;
    }

    public long getTime() {
        return playing ? Math.min(LENGTH, time + SystemClock.uptimeMillis() - startedAt) : time;
    }

    public long setTime(long time) {
        this.time = Math.max(0, Math.min(LENGTH, time));
        startedAt = SystemClock.uptimeMillis();
        if (playing) {
            handler.removeCallbacks(endReached);
            handler.postDelayed(endReached, LENGTH - this.time);
        }
        return this.time;
    }

    /** The length of the current media, or 0 without one. */
    public long getLength() {
        return index < 0 ? 0 : LENGTH;
    }
}
