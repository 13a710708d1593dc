package com.melvonix.exchange.pojos_v2.result;

/**
 * CC 将自己取消订阅（匹配）
 */
public class ExchangeCancelPairResult extends AbstractResult {
    
}
