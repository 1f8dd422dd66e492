/*
 * Stand-in for LibVLC's Media (see LibVLC.java): a URI with its per-media options and decoder choice.
 */
package org.videolan.libvlc;

import android.net.Uri;

import org.videolan.libvlc.interfaces.IMedia;

import java.util.ArrayList;
import java.util.List;

public class Media implements IMedia {
    final Uri uri;
    final List<String> options = new ArrayList<String>();
    boolean hwDecoder = true;

    public Media(LibVLC libVLC, Uri uri) {
        this.uri = uri;
    }

    /**
     * Ignores force; in LibVLC force leaves out the software fallback.
     */
    public void setHWDecoderEnabled(boolean enabled, boolean force) {
        hwDecoder = enabled;
    }

    public void addOption(String option) {
        options.add(option);
    }
}
