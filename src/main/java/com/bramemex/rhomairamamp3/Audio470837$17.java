package com.bramemex.rhomairamamp3;

      final class Audio470837$17 implements DialogCallback {
    final /* synthetic */ Audio470837 this$0;
    final /* synthetic */ AudioItem val$item;

    Audio470837$17(Audio470837 audio470837, AudioItem audioItem) {
      this.this$0 = audio470837;
      this.val$item = audioItem;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackInfo) {
      // Dialog 3 is removed first. All info fields are filled before dialog 2 is shown last.
      this.this$0.removeDialog(3);
      Audio470837.access$5300(this.this$0);
      this.this$0.infoTitle = this.val$item.title;
      // A null trackInfo clears artist, album and year, so values from an earlier track never
      // show.
      if (trackInfo != null) {
        this.this$0.infoArtist = trackInfo.artist;
        this.this$0.infoAlbum = trackInfo.album;
        this.this$0.infoYear = trackInfo.year;
      } else {
        this.this$0.infoArtist = "";
        this.this$0.infoAlbum = "";
        this.this$0.infoYear = "";
      }
      this.this$0.infoComment = "";
      this.this$0.infoUrl = this.val$item.url;
      Audio470837.access$5100(this.this$0);
      // Set before showDialog(2).
      this.this$0.trackInfoPending = true;
      Audio470837.access$5500(this.this$0);
      this.this$0.showDialog(2);
    }
 }
