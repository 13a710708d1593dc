/*
 * Reply to a comment or reply call, carrying its media and id.
 */
package com.melvonix.exchange.pojos_v2.result;

/**
 * 评论或回复评论接口的结果.
 */
public class CommentResult extends AbstractResult {

    // return fields
    public String comment_media;
    public String id;
    
}
