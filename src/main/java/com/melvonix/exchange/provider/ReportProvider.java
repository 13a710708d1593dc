/*
 * Parses a report reply into a ReportResult. It walks the parser event by event and stores the
 * integer text of a result element. It stops at the closing report_media tag or at the end of the
 * document.
 */
package com.melvonix.exchange.provider;

import com.melvonix.exchange.result.ReportResult;

import org.jivesoftware.smack.packet.IQ;
import org.xmlpull.v1.XmlPullParser;

public class ReportProvider extends BaseMediaProvider
{
    private static final String RESULT = "result"; // 结果

    @Override
    public IQ parseIQ(XmlPullParser parser) throws Exception
    {
        ReportResult result = new ReportResult();
        int eventType = parser.getEventType();
        boolean done = false;
        while (!done)
        {
            // The parser advances before any event is examined, so the event it sits on at entry
            // is never handled. If report_media never closes, the loop ends only on END_DOCUMENT.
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
                    break;
                }
                case XmlPullParser.END_TAG:
                {
                    if ("report_media".equals(tag))
                    {
                        done = true;
                    }
                    break;
                }
            }
        }
        return result;
    }
}
