/*
 * Stand-in for LibVLC's IMedia (see ../LibVLC.java): only the slave types that PlaybackActivity names.
 */
package org.videolan.libvlc.interfaces;

public interface IMedia {
    class Slave {
        public static class Type {
            public static final int Subtitle = 0;
            public static final int Audio = 1;
        }
    }
}
