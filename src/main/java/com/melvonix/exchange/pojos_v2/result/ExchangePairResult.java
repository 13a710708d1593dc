/*
 * Reply to the pair call, carrying an integer state beside the result code.
 */
package com.melvonix.exchange.pojos_v2.result;

/**
 * CC 配对接口.
 */
public class ExchangePairResult extends AbstractResult {

    public int state;
    
}
