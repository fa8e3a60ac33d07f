// Stand-in for libvlc's LibVLC, whose served build carries only Android native code: it keeps the
// context that the players hand their streams to android.media.MediaPlayer with.
package org.videolan.libvlc;

import android.content.Context;

public class LibVLC {
    final Context context;

    public LibVLC(Context context) {
        this.context = context;
    }
}
