// Stand-in for libvlc's MediaList: the media the engine can play, by index.
package org.videolan.libvlc;

import java.util.ArrayList;
import java.util.List;

public class MediaList {
    final List<Media> media = new ArrayList<Media>();

    public void add(Media m) {
        media.add(m);
    }

    public void clear() {
        media.clear();
    }
}
