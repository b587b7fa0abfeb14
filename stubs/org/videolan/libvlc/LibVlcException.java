// Stand-in for libvlc's LibVlcException: the engine could not start.
package org.videolan.libvlc;

public class LibVlcException extends Exception {
}
