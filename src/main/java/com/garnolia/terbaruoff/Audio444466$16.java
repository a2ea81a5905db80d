package com.garnolia.terbaruoff;

final class Audio444466$16 implements HtmlInfoTask.TrackLoadListener {
    
    final Audio444466 outer;
    final AudioItem item;
    
    Audio444466$16(Audio444466 audio, AudioItem audioitem) {
		super();
		
        outer = audio;
        item = audioitem;
	}

    /**
     * Receives the outcome of an HtmlInfoTask for one item and passes it on to the activity.
     */
    @Override
    public final void onTrackLoaded(TrackInfo trackinfo) {
        outer.showTrackInfo(item, trackinfo);
    }

    @Override
    public final void onError(String html, int errorCode) {
        // Only codes -3 and -1 keep the html in lastBadHtml; other error codes are dropped.
        if (errorCode == -3 || errorCode == -1) {
        	outer.lastBadHtml = html;
        }
    }
}
