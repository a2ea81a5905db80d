package com.garnolia.terbaruoff;

final class Audio444466$17 implements TrackInfoListener {

    final Audio444466 outer;
    final AudioItem item;

    Audio444466$17(Audio444466 audio, AudioItem audioitem) {
		super();
		
        outer = audio;
        item = audioitem;
	}

    @Override
    public final void onTrackInfo(TrackMetadata trackMetadata) {
        outer.removeDialog(3);
        outer.dismissCurrentDialog();
        outer.trackInfoTitle = item.title;
        // A null result still opens the dialog, with artist, album and year set to empty strings.
        if (trackMetadata != null) {
            outer.trackInfoArtist = trackMetadata.artist;
            outer.trackInfoAlbum = trackMetadata.album;
            outer.trackInfoYear = trackMetadata.year;
        }
        else {
            outer.trackInfoArtist = "";
            outer.trackInfoAlbum = "";
            outer.trackInfoYear = "";
        }
        outer.trackInfoShoutcast = "";
        outer.trackInfoDescription = item.description;
        outer._createTrackInfoDialog();
        outer.showingTrackInfo = true;
        outer.updateTrackInfoState();
        outer.showDialog(2);
    }
}
