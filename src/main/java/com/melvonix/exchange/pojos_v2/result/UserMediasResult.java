/*
 * Media list reply for one uid, with a count, the highest post id as a long and a media list that
 * starts empty.
 */
package com.melvonix.exchange.pojos_v2.result;

import com.melvonix.exchange.pojos.MediaInfo;

import java.util.ArrayList;

/**
 * 媒体列表接口的结果.
 */
public class UserMediasResult extends AbstractResult {

    // return fields
    public String uid;
    public int count;
    public long max_post_id;
    
    public ArrayList<MediaInfo> medias = new ArrayList<MediaInfo>();
    
}
