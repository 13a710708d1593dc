/*
 * Shared parsing for post lists: callers pass each start tag to startTag and each end tag to
 * endTag, and the media field holds the post being built between those calls. A post element opens
 * a new MediaInfo, and its child elements fill its fields. The closing post element decides
 * whether the post goes into the result list, then clears the field, so child tags seen while no
 * post is open are ignored.
 */
package com.melvonix.exchange.pojos_v2.provider;

import com.melvonix.exchange.app.App;
import com.melvonix.exchange.pojos.MediaInfo;
import com.melvonix.exchange.utils.PersistenceDataUtil;
import com.melvonix.exchange.utils.Utils;

import java.io.IOException;
import java.util.List;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public abstract class AbstractMediaProvider extends AbstractProvider {

    protected static final String MEDIA = "post";

    private static final String ID = "id";
    private static final String TIMESTAMP = "timestamp";
    private static final String CONTENT = "content";
    private static final String UID = "uid";
    private static final String LOCATION = "location";
    private static final String INSTANT = "is_instant";
    private static final String PRAISED = "is_praised";
    private static final String SEX = "sex";
    private static final String LIKE_COUNT = "like_count";
    private static final String COMMENT_COUNT = "comment_count";
    private static final String PATH = "path";
    private static final String LON = "lon";
    private static final String LAT = "lat";

    /**
     * The post currently open; it is null outside a post element, which makes startTag skip stray
     * child tags.
     */
    protected MediaInfo media;

    protected void startTag(String tag, XmlPullParser parser)
            throws XmlPullParserException, IOException {
        if (MEDIA.equals(tag)) {
            media = new MediaInfo();
            // like_timestamp is read only when the post element carries at least one attribute;
            // otherwise it keeps its MediaInfo default.
            if (parser.getAttributeCount() > 0) {
                media.like_timestamp = parseLong(parser.getAttributeValue(null,
                        "like_timestamp"));
            }
        } else {
            startTag(media, tag, parser);
        }
    }

    private void startTag(MediaInfo info, String tag, XmlPullParser parser)
            throws XmlPullParserException, IOException {
        if (info == null)
            return;
        if (ID.equals(tag)) {
            info.id = parseString(parser.nextText());
        } else if (TIMESTAMP.equals(tag)) {
            info.date = parseLong(parser.nextText());
        } else if (CONTENT.equals(tag)) {
            info.setContent(parseString(parser.nextText()));
        } else if (UID.equals(tag)) {
            info.uid = parseString(parser.nextText());
        } else if (LOCATION.equals(tag)) {
            info.address = parseString(parser.nextText());
        } else if (INSTANT.equals(tag)) {
            // Any text other than exactly true, including True or 1, reads as false.
            info.instant = "true".equals(parser.nextText());
        } else if (PRAISED.equals(tag)) {
            info.is_praised = "true".equals(parser.nextText());
        } else if (SEX.equals(tag)) {
            info.sex = parseInt(parser.nextText());
        } else if (LIKE_COUNT.equals(tag)) {
            info.like_count = parseInt(parser.nextText());
        } else if (LON.equals(tag)) {
            info.lon = parseDouble(parser.nextText());
        } else if (LAT.equals(tag)) {
            info.lat = parseDouble(parser.nextText());
        } else if (PATH.equals(tag)) {
            // A path element holds comma-separated file names, with a url attribute used as their
            // prefix, and the suffix picks the field. For example, url U and text a.jpg,b.mp4 give
            // path Ua.jpg and path_video Ub.mp4. Names with other suffixes are dropped, and a
            // later name of the same kind overwrites an earlier one.
            String url = parser.getAttributeValue("", "url");
            String paths = parseString(parser.nextText());
            if (!Utils.isEmpty(paths)) {
                String[] array = paths.split(",");
                for (String str : array) {
                    if (str.endsWith("mp4")) {
                        info.path_video = url + str;
                    } else if (str.endsWith("amr")) {
                        info.path_voice = url + str;
                    } else if (str.endsWith("jpg")) {
                        info.path = url + str;
                    }
                }
            }
        }
    }

    protected void endTag(List<MediaInfo> result, String tag) {
        if (MEDIA.equals(tag)) {
            // Posts whose id isShieldMedias reports for the app are dropped before any
            // classification.
            if (media != null
                    && !PersistenceDataUtil.isShieldMedias(App.getInstance(),
                            media.id)) {
                // derive the media type from the available paths
                if (media.media_type == 0) {
                    if (!Utils.isEmpty(media.path_video)) {
                        media.media_type = 2;
                    } else if (!Utils.isEmpty(media.path)) {
                        media.media_type = 1;
                    } else if (!Utils.isEmpty(media.path_voice)) {
                        media.media_type = 3;
                    } else if (!Utils.isEmpty(media.desc)) {
                        media.media_type = 7;
                    }
                }
                // A post still at type 0, with no video, image, voice or description, never
                // reaches the result.
                if (media.media_type != 0) {
                    result.add(media);
                }
            }
            // Cleared at every post end, whether the post was kept or not, so the next post starts
            // fresh.
            media = null;
        }
    }
}
