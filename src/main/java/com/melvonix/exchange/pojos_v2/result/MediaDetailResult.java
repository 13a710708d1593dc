/*
 * Media detail reply; its single media info stays null until it is assigned.
 */
package com.melvonix.exchange.pojos_v2.result;

import com.melvonix.exchange.pojos.MediaInfo;

/**
 * 媒体详细信息接口的结果.
 */
public class MediaDetailResult extends AbstractResult {

    public MediaInfo info;
    
}
