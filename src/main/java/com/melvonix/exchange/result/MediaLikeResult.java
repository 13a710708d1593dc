/*
 * Likes for one media id, with page, count and a MessageInfo list that starts empty.
 */
package com.melvonix.exchange.result;

import com.melvonix.exchange.pojos.MessageInfo;

import java.util.ArrayList;

public class MediaLikeResult extends AbstractResult
{
    public ArrayList<MessageInfo> info = new ArrayList<MessageInfo>();

    public String media_id;

    public int page;

    public int count;
}
