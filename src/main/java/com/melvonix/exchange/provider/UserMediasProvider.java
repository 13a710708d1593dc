/*
 * Parses a user media list into a UserMediasResult. The result text and the attributes of the
 * medias element fill the top-level fields. Every other start and end tag is handed to the
 * inherited startTag and endTag helpers together with the shared AlbumInfo. When user_medias
 * closes, the collected medias are sorted newest first; if the document ends before that tag, no
 * sort happens.
 */
package com.melvonix.exchange.provider;

import com.melvonix.exchange.pojos.MediaInfo;
import com.melvonix.exchange.result.UserMediasResult;

import java.util.Collections;
import java.util.Comparator;

import org.jivesoftware.smack.packet.IQ;
import org.xmlpull.v1.XmlPullParser;

public class UserMediasProvider extends BaseMediaProvider
{
    private static final String RESULT = "result"; // 结果

    private static final String UID = "uid";

    @Override
    public IQ parseIQ(XmlPullParser parser) throws Exception
    {
        UserMediasResult result = new UserMediasResult();
        int eventType = parser.getEventType();
        boolean done = false;
        while (!done)
        {
            eventType = parser.next();
            if (eventType == XmlPullParser.END_DOCUMENT)
            {
                break;
            }
            String tag = parser.getName();
            switch (eventType)
            {
                case XmlPullParser.START_TAG:
                {
                    if (RESULT.equals(tag))
                    {
                        result.result = parseInt(parser.nextText());
                    }
                    else if ("medias".equals(tag))
                    {
                        // These attributes are read while the parser still sits on the medias
                        // start tag. The album attribute fills type, and uid comes from the
                        // attribute named by the UID constant.
                        result.max_media_id = parseLong(parser.getAttributeValue(null, "max_media_id"));
                        result.type = parseInt(parser.getAttributeValue(null, "album"));
                        result.uid = parser.getAttributeValue(null, UID);
                    }
                    else
                    {
                        // Every other start tag, including unknown ones, goes to startTag with
                        // result.info, which accumulates state across these calls.
                        startTag(result.info, tag, parser);
                    }
                    break;
                }
                case XmlPullParser.END_TAG:
                {
                    if ("user_medias".equals(tag))
                    {
                        done = true;
                        // 按日期从新到旧排序
                        Comparator<MediaInfo> comparator = new Comparator<MediaInfo>()
                        {
                            @Override
                            public int compare(MediaInfo s1, MediaInfo s2)
                            {
                                // Descending by date: with dates 5 and 9, compare(5, 9) returns 1,
                                // so the item dated 9 comes first. Collections.sort is stable, so
                                // equal dates keep their parse order.
                                return s1.date < s2.date ? 1 : (s1.date > s2.date ? -1 : 0);
                            }
                        };
                        Collections.sort(result.info.medias, comparator);
                    }
                    else
                    {
                        endTag(result.info, tag);
                    }
                    break;
                }
            }
        }
        return result;
    }
}
