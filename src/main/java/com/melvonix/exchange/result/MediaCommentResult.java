/*
 * Comments for one media id, with total, the highest comment id and a MessageInfo list that starts
 * empty.
 */
package com.melvonix.exchange.result;

import com.melvonix.exchange.pojos.MessageInfo;

import java.util.ArrayList;

public class MediaCommentResult extends AbstractResult
{
    public ArrayList<MessageInfo> info = new ArrayList<MessageInfo>();

    public long max_comment_id; // 最大的评论id

    public int total;

    public String media_id;
}
