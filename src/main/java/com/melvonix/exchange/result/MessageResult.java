/*
 * Page of messages with total, count and a mark_read string.
 */
package com.melvonix.exchange.result;

import com.melvonix.exchange.pojos.MessageInfo;

import java.util.ArrayList;

public class MessageResult extends AbstractResult
{
    public ArrayList<MessageInfo> info = new ArrayList<MessageInfo>();

    public int total;

    public int count;

    /**
     * Starting at -1 makes isRefresh true until a positive id is set; 0 also counts as a refresh.
     */
    public long comment_id = -1;

    public String mark_read;

    public boolean isRefresh()
    {
        return comment_id <= 0;
    }
}
