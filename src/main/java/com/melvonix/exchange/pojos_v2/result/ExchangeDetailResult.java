/*
 * Exchange detail reply: an exchange record created up front, post id bounds as strings, and a
 * count.
 */
package com.melvonix.exchange.pojos_v2.result;

import com.melvonix.exchange.info.ExchangeInfo;

/**
 * 交换详细信息接口结果.
 */
public class ExchangeDetailResult extends AbstractResult {

    public ExchangeInfo exchangeInfo = new ExchangeInfo();
    
    public String min_post_id;
    public String max_post_id;
    public int count;
    
}
