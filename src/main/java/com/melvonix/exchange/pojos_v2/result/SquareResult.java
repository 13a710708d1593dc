package com.melvonix.exchange.pojos_v2.result;

import com.melvonix.exchange.pojos.MediaInfo;

import java.util.ArrayList;
import java.util.List;

/**
 * 广场接口的结果.
 */
public class SquareResult extends AbstractResult {

    // return fields
    public List<MediaInfo> medias = new ArrayList<MediaInfo>();
    
}
