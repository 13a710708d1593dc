/*
 * Parses the reply to posting a public comment into a CommentResult holding the new comment id and
 * the numeric result code, stopping at the closing comment element or the end of the document.
 */
package com.melvonix.exchange.pojos_v2.provider;

import com.melvonix.exchange.pojos_v2.result.CommentResult;
import com.melvonix.exchange.utils.Log;

import org.jivesoftware.smack.packet.IQ;
import org.xmlpull.v1.XmlPullParser;

/**
 * 公开评论
 * 
 *
 */
public class CommentProvider extends AbstractProvider {

    private static final String RESULT = "result";
    private static final String ID = "id";

    @Override
    public IQ parseIQ(XmlPullParser parser) throws Exception {
        String tag;
        CommentResult result = new CommentResult();
        int eventType = parser.getEventType();
        boolean done = false;
        while (!done) {
            eventType = parser.next();
            if (eventType == XmlPullParser.END_DOCUMENT) {
                break;
            }
            tag = parser.getName();
            // Logs every event's tag name, including null for text events.
            Log.d("tag--- " + tag);
            switch (eventType) {
                case XmlPullParser.START_TAG:
                    // parseString turns each <br> in the id text into a newline, and the result
                    // falls back to -1 when it is not numeric.
                    if (ID.equals(tag)) {
                        result.id = parseString(parser.nextText());
                    } else if (RESULT.equals(tag)) {
                        result.result = parseInt(parser.nextText());
                        Log.d("result:" + result.result);
                    }
                    break;
                case XmlPullParser.END_TAG:
                    if ("comment".equals(tag)) {
                        done = true;
                    }
                    break;
            }
        }
        return result;
    }
}
