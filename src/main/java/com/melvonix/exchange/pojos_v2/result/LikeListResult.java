/*
 * Like list reply holding a page number, a count and media entries in a list that starts empty.
 */
package com.melvonix.exchange.pojos_v2.result;

import com.melvonix.exchange.pojos.MediaInfo;

import java.util.ArrayList;
import java.util.List;

/**
 * 点赞列表接口的结果.
 */
public class LikeListResult extends AbstractResult {

    // return fields
    public int page;
    public int count;
    
    public List<MediaInfo> medias = new ArrayList<MediaInfo>();
    
}
