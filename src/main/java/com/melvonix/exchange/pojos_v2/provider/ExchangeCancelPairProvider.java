/*
 * Parses the reply to cancelling a pair into an ExchangeCancelPairResult that carries only the
 * result code.
 */
package com.melvonix.exchange.pojos_v2.provider;

import com.melvonix.exchange.pojos_v2.result.ExchangeCancelPairResult;
import com.melvonix.exchange.utils.Log;

import org.jivesoftware.smack.packet.IQ;
import org.xmlpull.v1.XmlPullParser;

/**
 * 撤销配对
 * 
 * 
 */
public class ExchangeCancelPairProvider extends AbstractProvider {

    private static final String RESULT = "result";

    @Override
    public IQ parseIQ(XmlPullParser parser) throws Exception {
        // Returned even when no result element arrives, in which case its code keeps the
        // ExchangeCancelPairResult default.
        ExchangeCancelPairResult result = new ExchangeCancelPairResult();
        String tag;
        int eventType = parser.getEventType();
        boolean done = false;
        // Reading stops at the closing cancel_pair element or the end of the document; elements
        // other than result are passed over.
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
                        // Text that parseInt cannot read leaves the code at -1, which is then
                        // logged.
                        result.result = parseInt(parser.nextText());
                        Log.d("result: " + result.result);
                    }
                    break;
                case XmlPullParser.END_TAG:
                    if ("cancel_pair".equals(tag)) {
                        done = true;
                    }
                    break;
            }
        }
        return result;
    }
}
