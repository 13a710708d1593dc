package com.melvonix.exchange.pojos_v2.result;

/**
 * 点赞接口的结果.
 */
public class MediaLikeResult extends AbstractResult {
}
