// Stand-in for libvlc's IVideoPlayer: the view the engine tells its video size.
package org.videolan.libvlc;

public interface IVideoPlayer {
    void setSurfaceSize(int width, int height, int visible_width, int visible_height, int sar_num, int sar_den);
}
