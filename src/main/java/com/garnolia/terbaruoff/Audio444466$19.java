package com.garnolia.terbaruoff;

import android.widget.Toast;

final class Audio444466$19 implements Runnable {

    final Audio444466 outer;

    Audio444466$19(Audio444466 audio) {
        super();
        outer = audio;
    }

    @Override
    public final void run() {
        // Removes dialog 3 as the success paths do, then shows only a toast.
        outer.removeDialog(3);
        Toast.makeText(outer, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
