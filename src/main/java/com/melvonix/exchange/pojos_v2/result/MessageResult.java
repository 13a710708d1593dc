/*
 * Comment and reply list reply: the before and after timestamps are -1 while unset, next to a
 * total, a count and an entry list that starts empty.
 */
package com.melvonix.exchange.pojos_v2.result;

import com.melvonix.exchange.pojos.MessageInfo;

import java.util.ArrayList;

/**
 * 评论和回复列表接口.
 */
public class MessageResult extends AbstractResult {


    public long before_timestamp = -1;
    public long after_timestamp = -1;
    public int total;
    public int count;
    
    public ArrayList<MessageInfo> info = new ArrayList<MessageInfo>();
}
