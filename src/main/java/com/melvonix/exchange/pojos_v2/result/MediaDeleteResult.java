package com.melvonix.exchange.pojos_v2.result;

/**
 * 删除媒体接口的结果.
 */
public class MediaDeleteResult extends AbstractResult {
    
}
