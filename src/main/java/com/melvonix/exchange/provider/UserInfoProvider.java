/*
 * Reads a user info reply into a UserInfoResult. Each start tag whose name matches one of the
 * field constants has its text copied into the same-named field, either as a string or through the
 * inherited numeric parsers. Unrecognised tags are passed over without reading their text, and
 * parsing stops at the closing user_info tag or at the end of the document. Portrait paths are
 * split on commas, and relative ones are prefixed with the configured image URL.
 */
package com.melvonix.exchange.provider;

import com.melvonix.exchange.app.UriConfig;
import com.melvonix.exchange.result.UserInfoResult;
import com.melvonix.exchange.utils.Utils;

import org.jivesoftware.smack.packet.IQ;
import org.xmlpull.v1.XmlPullParser;

public class UserInfoProvider extends AbstractProvider
{
    private static final String RESULT = "result"; // 结果

    private static final String TYPE = "type"; // 1 自己
                                               // 2 好友
                                               // 3 陌生人

    private static final String UID = "uid"; // uid

    private static final String SEX = "sex"; // 性别 1 男 2 女 附加属性

    private static final String AGE = "age"; // 年龄 附加属性

    private static final String NICK = "nick"; // 昵称 附加属性

    private static final String LON = "lon"; // 所在经度 附加属性

    private static final String LAT = "lat"; // 所在纬度 附加属性

    private static final String ADDRESS = "address"; // 地址 附加属性

    private static final String JOB = "job"; // 工作 附加属性

    /**
     * The text is kept raw here; UserInfoResult splits it lazily when its stature, physique, face
     * or like getters are first called.
     */
    private static final String HOME = "home"; // 自定义描述 逗号分隔：身高,体型,模样,最爱

    private static final String STAR = "star"; // 星座 附加属性

    private static final String PORTRAIT = "portrait"; // 头像字符串id

    private static final String PORTRAIT_PATH = "portrait_path"; // 头像地址，逗号分割

    private static final String PRAISE = "praise"; // 赞

    private static final String TRAMPLE = "trample"; // 踩

    private static final String SIGN = "sign"; // 签名

    private static final String INTRO = "intro"; // 自我介绍

    @Override
    public IQ parseIQ(XmlPullParser parser) throws Exception
    {
        UserInfoResult result = new UserInfoResult();
        int eventType = parser.getEventType();
        boolean done = false;
        while (!done)
        {
            // Advancing before reading means the event the parser is on at entry is never handled.
            eventType = parser.next();
            if (eventType == XmlPullParser.END_DOCUMENT)
            {
                break;
            }
            // For text events getName is null, and no case matches those events, so they fall
            // through the switch.
            String tag = parser.getName();
            switch (eventType)
            {
                case XmlPullParser.START_TAG:
                {
                    // nextText leaves the parser on the element's own end tag, and the next call
                    // to next moves past it. So end tags of fields read here never reach the
                    // END_TAG case.
                    if (RESULT.equals(tag))
                    {
                        result.result = parseInt(parser.nextText());
                    }
                    else if (TYPE.equals(tag))
                    {
                        result.type = parseInt(parser.nextText());
                    }
                    else if (UID.equals(tag))
                    {
                        result.uid = parser.nextText();
                    }
                    else if (SEX.equals(tag))
                    {
                        result.sex = parseInt(parser.nextText());
                    }
                    else if (AGE.equals(tag))
                    {
                        result.age = parseInt(parser.nextText());
                    }
                    else if (NICK.equals(tag))
                    {
                        result.nick = parser.nextText();
                    }
                    else if (LON.equals(tag))
                    {
                        result.lon = parseDouble(parser.nextText());
                    }
                    else if (LAT.equals(tag))
                    {
                        result.lat = parseDouble(parser.nextText());
                    }
                    else if (ADDRESS.equals(tag))
                    {
                        result.address = parser.nextText();
                    }
                    else if (JOB.equals(tag))
                    {
                        result.job = parser.nextText();
                    }
                    else if (HOME.equals(tag))
                    {
                        result.home = parser.nextText();
                    }
                    else if (STAR.equals(tag))
                    {
                        result.star = parser.nextText();
                    }
                    else if (PORTRAIT.equals(tag))
                    {
                        // The portrait id text is consumed and dropped; only portrait_path fills
                        // the result.
                        parser.nextText();
                    }
                    else if (PORTRAIT_PATH.equals(tag))
                    {
                        String text = parser.nextText();
                        // When the text counts as empty, portrait_path keeps its current value,
                        // which is null on a fresh result, and getPortraitDefault then returns
                        // null.
                        if (!Utils.isEmpty(text))
                        {
                            String[] strs = text.split(",");
                            // split drops trailing empty strings, so a text of just "," yields a
                            // zero-length array, and portrait_path is then left unset.
                            if (strs.length > 0)
                            {
                                for (int i = 0; i < strs.length; i++)
                                {
                                    // Entries not starting with http are prefixed, so for
                                    // "a.jpg,b.jpg" both become the image URL followed by the
                                    // name. Entries are not trimmed, so one with a leading space
                                    // gets the prefix too.
                                    if (!strs[i].startsWith("http"))
                                    {
                                        // String.valueOf turns a null image URL into the text
                                        // "null" instead of throwing.
                                        strs[i] = new StringBuilder(String.valueOf(UriConfig.getImageUrl()))
                                                .append(strs[i]).toString();
                                    }
                                }
                                result.portrait_path = strs;
                            }
                        }
                    }
                    else if (PRAISE.equals(tag))
                    {
                        result.praise = parseInt(parser.nextText());
                    }
                    else if (TRAMPLE.equals(tag))
                    {
                        result.trample = parseInt(parser.nextText());
                    }
                    else if (SIGN.equals(tag))
                    {
                        result.sign = parser.nextText();
                    }
                    else if (INTRO.equals(tag))
                    {
                        result.intro = parser.nextText();
                    }
                    break;
                }
                case XmlPullParser.END_TAG:
                {
                    // Only the closing user_info tag ends the loop; end tags of unrecognised
                    // elements are ignored.
                    if ("user_info".equals(tag))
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
