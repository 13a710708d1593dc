/*
 * Parses a comment list reply into a CommentListResult. The comments element gives paging data,
 * and each comment element opens a MessageInfo held in the info field; its child elements fill the
 * message, its author and the commented post until the closing comment adds it to result.info. The
 * local url carries the last base address seen from media_path, avatars or comment_path, and it
 * prefixes the file names of later path and avatar elements. Reply names are resolved through the
 * local user table as each reply_uid arrives, and parsing ends at the closing comments element.
 */
package com.melvonix.exchange.pojos_v2.provider;

import com.melvonix.exchange.app.App;
import com.melvonix.exchange.db.ImDao;
import com.melvonix.exchange.pojos.MediaInfo;
import com.melvonix.exchange.pojos.MessageInfo;
import com.melvonix.exchange.pojos.UserInfo;
import com.melvonix.exchange.pojos_v2.result.CommentListResult;
import com.melvonix.exchange.utils.Log;
import com.melvonix.exchange.utils.Utils;

import org.jivesoftware.smack.packet.IQ;
import org.xmlpull.v1.XmlPullParser;

/**
 * 评论列表
 * 
 * 
 */
public class CommentListProvider extends AbstractProvider {

    private static final String RESULT = "result";
    private static final String COMMENT = "comment";

    /**
     * The comment being built: set at each comment start and cleared at its end, while the child
     * tags write into it.
     */
    private MessageInfo info;

    @Override
    public IQ parseIQ(XmlPullParser parser) throws Exception {
        String tag;
        CommentListResult result = new CommentListResult();
        int eventType = parser.getEventType();
        boolean done = false;
        // Shared by all comments in one reply and not reset per comment.
        String url = null;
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
                        result.result = parseInt(parser.nextText());

                    } else if ("comments".equals(tag)) {
                        // max_comment_id and total fall back to -1 when missing or not numeric;
                        // post_id is kept as given.
                        result.max_comment_id = parseLong(parser
                                .getAttributeValue(null, "max_comment_id"));
                        result.media_id = parser.getAttributeValue(null,
                                "post_id");
                        result.total = parseInt(parser.getAttributeValue(null,
                                "total"));

                    } else if (COMMENT.equals(tag)) {
                        info = new MessageInfo();

                    } else if ("id".equals(tag)) {
                        info.id = parseString(parser.nextText());

                    } else if ("content".equals(tag)) {
                        info.content = parseString(parser.nextText());

                    } else if ("timestamp".equals(tag)) {
                        // The timestamp text goes through parseLong, so non-numeric text gives -1.
                        info.timestamp = parseLong(parser.nextText());

                    } else if ("nick".equals(tag)) {
                        info.user_info.nick = parseString(parser.nextText());

                    } else if ("sex".equals(tag)) {
                        info.user_info.sex = parseInt(parser.nextText());

                    } else if ("uid".equals(tag)) {
                        info.user_info.uid = parseString(parser.nextText());

                    } else if ("address".equals(tag)) {
                        info.user_info.address = parseString(parser.nextText());

                    } else if ("post_id".equals(tag)) {
                        info.media_info.id = parseString(parser.nextText());

                    } else if ("comment_path".equals(tag)) {
                        // A comment_path without a url reuses the previous one, which may come
                        // from an earlier media_path, avatars or comment_path element.
                        String comment_url = parser.getAttributeValue("", "url");
                        if (!Utils.isEmpty(comment_url)) {
                            url = comment_url;
                        }
                        String paths = parseString(parser.nextText());
                        if (!Utils.isEmpty(paths)) {
                            String[] array = paths.split(",");
                            for (String str : array) {
                                if (str.endsWith("mp4")) {
                                    // Video names are ignored for comments; only the voice and
                                    // image paths are kept.
                                    continue;
                                } else if (str.endsWith("amr")) {
                                    info.path_voice = url + str;
                                } else if (str.endsWith("jpg")) {
                                    info.path_img = url + str;
                                }
                            }
                        }

                    } else if ("media_path".equals(tag)) {
                        // media_path and avatars replace url unconditionally, even with null when
                        // the attribute is absent.
                        url = parser.getAttributeValue("", "url");
                        String paths = parseString(parser.nextText());
                        if (!Utils.isEmpty(paths)) {
                            String[] array = paths.split(",");
                            for (String str : array) {
                                if (str.endsWith("mp4")) {
                                    info.media_info.path_video = url + str;
                                } else if (str.endsWith("amr")) {
                                    info.media_info.path_voice = url + str;
                                } else if (str.endsWith("jpg")) {
                                    info.media_info.path = url + str;
                                }
                            }
                        }

                    } else if ("avatars".equals(tag)) {
                        url = parser.getAttributeValue("", "url");

                    } else if ("avatar".equals(tag)) {
                        // This local MediaInfo hides the field of the same name, hence this.info
                        // below for the current comment.
                        MediaInfo info = new MediaInfo();
                        info.id = parser.getAttributeValue(null, "id");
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
                        // An avatar is kept only when it has both an image path and an id, so a
                        // file list with only mp4 or amr names is discarded.
                        if (!Utils.isEmpty(info.path)
                                && !Utils.isEmpty(info.id)) {
                            // Appends to the author's avatar list in document order.
                            this.info.user_info.avatars.add(info);
                        }

                    } else if ("media_uid".equals(tag)) {
                        info.media_info.uid = parseString(parser.nextText());

                    } else if ("reply_uid".equals(tag)) {
                        info.reply_uid = parseString(parser.nextText());
                        // Looks up the reply target in the local store. The display name is 我 when
                        // it matches the logged-in user's uid; otherwise it is the stored nick,
                        // then the short form of the stored address, then empty. It is also empty
                        // when the user is unknown.
                        UserInfo user_info = ImDao.getInstance(App.getInstance())
                                .getUserInfo(info.reply_uid);
                        if (user_info != null) {
                            if (App.getInstance().myUserInfo.uid
                                    .equals(info.reply_uid)) {
                                info.reply_name = "我";
                            } else if (!Utils.isEmpty(user_info.nick)) {
                                info.reply_name = user_info.nick;
                            } else if (!Utils.isEmpty(user_info.address)
                                    && !Utils
                                    .isEmpty(Utils
                                            .analyzeAddressSimple(user_info
                                                    .address))) {
                                info.reply_name = Utils
                                        .analyzeAddressSimple(user_info.address);
                            } else {
                                info.reply_name = "";
                            }
                        } else {
                            info.reply_name = "";
                        }
                    }
                    break;
                case XmlPullParser.END_TAG:
                    // Only the closing comments element ends the loop; a closing comment only
                    // files the message.
                    if ("comments".equals(tag)) {
                        done = true;
                    } else if (COMMENT.equals(tag)) {
                        if (info != null) {
                            // A comment without an author uid gets the app's own user info object
                            // in place of the parsed one.
                            if (Utils.isEmpty(info.user_info.uid)) {
                                info.user_info = App.getInstance().myUserInfo;
                            }
                            result.info.add(info);
                        }
                        info = null;
                    }
                    break;
            }
        }
        return result;
    }
}
