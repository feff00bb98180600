/*
 * Runnable that shows track info for an AudioItem using only its title and description. It clears
 * the pending request, blanks the other fields on Audio470777, then removes dialog 3 and shows
 * dialog 2.
 */
package com.bramemex.rhomairamamp3;

final class ShowTrackTask implements Runnable
{
	final Audio470777 outer;
	final AudioItem item;

	ShowTrackTask(final Audio470777 argOuter, final AudioItem argItem)
	{
		this.outer = argOuter;
		this.item = argItem;
	}

	@Override
	public final void run()
	{
		outer.removeDialog(3);
		outer.trackInfoTask = null;
		outer.pendingTrackInfoItem = null;

		outer.trackInfoTitle = this.item.title;
		outer.trackInfoArtist = "";
		outer.trackInfoAlbum = "";
		outer.trackInfoYear = "";
		outer.trackInfoShoutcast = "";
		outer.trackInfoDescription = this.item.description;
		outer.trackInfoScrollY = 0;
		outer.showingTrackInfo = true;
		outer.showDialog(2);
	}
}
