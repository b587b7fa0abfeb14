// Stand-in for libvlc's Media: one media location.
package org.videolan.libvlc;

public class Media {
    final String mrl;

    public Media(LibVLC libVLC, String mrl) {
        this.mrl = mrl;
    }
}
