/*
 * Parses the reply to deleting a post into an ExchangeDeletePostResult that carries only the
 * numeric result code.
 */
package com.melvonix.exchange.pojos_v2.provider;

import com.melvonix.exchange.pojos_v2.result.ExchangeDeletePostResult;
import com.melvonix.exchange.utils.Log;

import org.jivesoftware.smack.packet.IQ;
import org.xmlpull.v1.XmlPullParser;

/**
 * 删除广播
 * 
 * 
 */
public class ExchangeDeletePostProvider extends AbstractProvider {

    private static final String RESULT = "result";

    @Override
    public IQ parseIQ(XmlPullParser parser) throws Exception {
        String tag;
        ExchangeDeletePostResult result = new ExchangeDeletePostResult();
        int eventType = parser.getEventType();
        boolean done = false;
        // Stops at the closing delete element, the same name AvatarDeleteProvider waits for, or at
        // the end of the document.
        while (!done) {
            eventType = parser.next();
            if (eventType == XmlPullParser.END_DOCUMENT) {
                break;
            }
            tag = parser.getName();
            Log.d("tag--- " + tag);
            switch (eventType) {
                case XmlPullParser.START_TAG:
                    if (RESULT.equals(tag)) {
                        // Non-numeric or missing text becomes -1.
                        result.result = parseInt(parser.nextText());
                    }
                    break;
                case XmlPullParser.END_TAG:
                    if ("delete".equals(tag)) {
                        done = true;
                    }
                    break;
            }
        }
        // If no result element was seen, the code keeps whatever value ExchangeDeletePostResult
        // starts with.
        return result;
    }
}
