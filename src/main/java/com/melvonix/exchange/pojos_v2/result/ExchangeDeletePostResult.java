package com.melvonix.exchange.pojos_v2.result;

/**
 * 删除交换TAG的媒体结果
 */
public class ExchangeDeletePostResult extends AbstractResult {
    
}
