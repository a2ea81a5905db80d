package com.garnolia.terbaruoff;

final class Audio444466$18 implements Runnable {

    final Audio444466 outer;
    final AudioItem item;

    Audio444466$18(Audio444466 audio, AudioItem audioitem) {
        super();

        outer = audio;
        item = audioitem;
    }

    @Override
    public final void run() {
        // Same steps as the metadata listener with null metadata.
        outer.removeDialog(3);
        outer.dismissCurrentDialog();
        outer.trackInfoTitle = item.title;
        outer.trackInfoArtist = "";
        outer.trackInfoAlbum = "";
        outer.trackInfoYear = "";
        outer.trackInfoShoutcast = "";
        outer.trackInfoDescription = item.description;
        outer._createTrackInfoDialog();
        outer.showingTrackInfo = true;
        outer.updateTrackInfoState();
        outer.showDialog(2);
    }
}
