/*
 * Comment record page: a MessageInfo list starting empty, the total and the highest comment id.
 */
package com.melvonix.exchange.result;

import com.melvonix.exchange.pojos.MessageInfo;

import java.util.ArrayList;

public class RecordCommentResult extends AbstractResult
{
    public ArrayList<MessageInfo> info = new ArrayList<MessageInfo>();

    public int total;

    public long max_comment_id;
}
