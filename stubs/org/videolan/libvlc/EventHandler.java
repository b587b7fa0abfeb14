// Stand-in for libvlc's EventHandler: sends the engine's events to the added handlers.
package org.videolan.libvlc;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;

import java.util.ArrayList;
import java.util.List;

public class EventHandler {
    /**
     * These codes are the stub's own; libvlc uses MediaParsedChanged 3 and player events from
     * 0x100, Playing being 0x104.
     */
    public static final int MediaParsedChanged = 1;
    public static final int MediaPlayerPlaying = 2;
    public static final int MediaPlayerPaused = 3;
    public static final int MediaPlayerStopped = 4;
    public static final int MediaPlayerEndReached = 5;
    public static final int MediaPlayerEncounteredError = 6;
    public static final int MediaPlayerVout = 7;

    private static final EventHandler instance = new EventHandler();

    private final List<Handler> handlers = new ArrayList<Handler>();

    public static EventHandler getInstance() {
        return instance;
    }

    public void addHandler(Handler handler) {
        if (!handlers.contains(handler)) {
            handlers.add(handler);
        }
    }

    /** Each handler gets a message whose data holds the event under "event". */
    void send(int event) {
        for (Handler handler : handlers) {
            Bundle data = new Bundle();
            data.putInt("event", event);
            Message msg = handler.obtainMessage();
            msg.setData(data);
            handler.sendMessage(msg);
        }
    }
}
