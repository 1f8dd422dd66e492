/*
 * Stand-in for LibVLC, VideoLAN's player library, whose native renderer cannot run here.
 * It holds the options a player is built with; MediaPlayer opens media for real but decodes nothing.
 * Only the members that the launcher's PlaybackActivity calls.
 */
package org.videolan.libvlc;

import android.content.Context;

import java.util.ArrayList;
import java.util.List;

public class LibVLC {
    final List<String> options;

    public LibVLC(Context context, List<String> options) {
        this.options = new ArrayList<String>(options);
    }

    /** -vvv: the stand-in then logs what it opens, as a verbose player does. */
    boolean verbose() {
        return options.contains("-vvv");
    }

    /**
     * Empty here; LibVLC's release frees the native instance.
     */
    public void release() {
    }
}
