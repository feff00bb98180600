package com.bramemex.rhomairamamp3;

    final class Audio470837$18 implements Runnable {
    final /* synthetic */ Audio470837 this$0;
    final /* synthetic */ AudioItem val$item;

    Audio470837$18(Audio470837 audio470837, AudioItem audioItem) {
      this.this$0 = audio470837;
      this.val$item = audioItem;
    }

    /**
     * Fallback without track info. Only title and url come from the item, and every other field is
     * cleared so an earlier track's values never show.
     */
    @Override
    public final void run() {
      this.this$0.removeDialog(3);
      Audio470837.access$5300(this.this$0);
      Audio470837.access$5500(this.this$0);
      this.this$0.infoTitle = this.val$item.title;
      this.this$0.infoArtist = "";
      this.this$0.infoAlbum = "";
      this.this$0.infoYear = "";
      this.this$0.infoComment = "";
      this.this$0.infoUrl = this.val$item.url;
      Audio470837.access$5100(this.this$0);
      this.this$0.trackInfoPending = true;
      this.this$0.showDialog(2);
    }
 }
