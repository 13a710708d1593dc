/*
 * Holds the list of media items in one album.
 */
package com.melvonix.exchange.pojos;

import java.util.ArrayList;
import java.util.List;

public class AlbumInfo {
	public List<MediaInfo> medias = new ArrayList<MediaInfo>();
}
