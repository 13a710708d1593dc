/*
 * Comment list reply for one media id. It carries a total, the highest comment id and a comment
 * list that starts empty.
 */
package com.melvonix.exchange.pojos_v2.result;

import com.melvonix.exchange.pojos.MessageInfo;

import java.util.ArrayList;

/**
 * 评论列表接口的结果.
 */
public class CommentListResult extends AbstractResult {

    // return fields
    public String media_id;
    public int total;
    public long max_comment_id;
    
    public ArrayList<MessageInfo> info = new ArrayList<MessageInfo>();
    
}
