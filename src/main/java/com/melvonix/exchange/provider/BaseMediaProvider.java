/*
 * Shared media-element parsing for providers whose replies carry media records. A subclass's parse
 * loop passes each start tag to startTag with an AlbumInfo, which opens a new MediaInfo in the
 * media field on a media tag and hands any other tag to the MediaInfo overload that fills that
 * record. endTag then appends the finished record to the album's list and clears the field. The
 * media field is the state carried between these calls, so one instance must not run two parses at
 * once.
 */
package com.melvonix.exchange.provider;

import com.melvonix.exchange.app.App;
import com.melvonix.exchange.pojos.AlbumInfo;
import com.melvonix.exchange.pojos.MediaInfo;
import com.melvonix.exchange.utils.DESUtil;

import java.io.IOException;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public abstract class BaseMediaProvider extends AbstractProvider {
	protected static final String MEDIA = "media";
	private static final String ID = "id";
	private static final String LOCATION = "location";
	private static final String INSTANT = "instant";
	private static final String UID = "uid";
	private static final String COMMENT_COUNT = "comment_count";
	private static final String LIKE_COUNT = "like_count";
	private static final String LON = "lon";
	private static final String LAT = "lat";
	private static final String APPRAISE = "appraise";
	private static final String SEX = "sex";
	private static final String DATE = "date";
	private static final String DESC = "desc";
	private static final String PATH = "path";
	private static final String TYPE = "type";
	/**
	 * Record under construction; while it is null, field tags are dropped by the null check in the
	 * MediaInfo overload.
	 */
	protected MediaInfo media;

	protected void startTag(AlbumInfo image, String elementName,
			XmlPullParser parser) throws XmlPullParserException, IOException {
		if (image == null)
			return;
		if (MEDIA.equals(elementName)) {
			media = new MediaInfo();
			// like_timestamp is read only when the tag carries attributes; an absent or
			// non-numeric value gives -1.
			if (parser.getAttributeCount() > 0) {
				media.like_timestamp = parseLong(parser.getAttributeValue(null,
						"like_timestamp"));
			}
		} else {
			startTag(media, elementName, parser);
		}
	}

	protected void startTag(MediaInfo media, String elementName,
			XmlPullParser parser) throws XmlPullParserException, IOException {
		if (media == null)
			return;
		if (ID.equals(elementName)) {
			// Ids arrive encrypted and are decrypted with App's current session through DESUtil.
			media.id = DESUtil.decrypt(App.getInstance().session,
					parser.nextText());
		} else if (DATE.equals(elementName)) {
			media.date = parseLong(parser.nextText());
		} else if (DESC.equals(elementName)) {
			media.desc = parser.nextText();
		} else if (TYPE.equals(elementName)) {
			media.type = parseInt(parser.nextText());
		} else if (UID.equals(elementName)) {
			media.uid = parser.nextText();
		} else if (LOCATION.equals(elementName)) {
			media.address = parser.nextText();
		} else if (INSTANT.equals(elementName)) {
			// Only the exact text true sets instant, and only like sets appraise; anything else,
			// including empty text, gives false.
			media.instant = "true".equals(parser.nextText());
		} else if (APPRAISE.equals(elementName)) {
			media.appraise = "like".equals(parser.nextText());
		} else if (SEX.equals(elementName)) {
			media.sex = parseInt(parser.nextText());
		} else if (LIKE_COUNT.equals(elementName)) {
			media.like_count = parseInt(parser.nextText());
		} else if (COMMENT_COUNT.equals(elementName)) {
			media.comment_count = parseInt(parser.nextText());
		} else if (LON.equals(elementName)) {
			media.lon = parseDouble(parser.nextText());
		} else if (LAT.equals(elementName)) {
			media.lat = parseDouble(parser.nextText());
		} else if (PATH.equals(elementName)) {
			media.path = parser.nextText();
		}
	}

	protected void endTag(AlbumInfo images, String elementName) {
		if (images == null)
			return;
		if (MEDIA.equals(elementName)) {
			// A media end tag with no open record, or an album whose list is null, adds nothing,
			// but the field is still cleared.
			if (images.medias != null && media != null) {
				images.medias.add(media);
			}
			media = null;
		}
	}
}
