/*
 * Comment reply carrying the action and comment id as strings.
 */
package com.melvonix.exchange.result;

public class CommentResult extends AbstractResult
{
    public String action;

    public String comment_id;
}
