/*
 * Reply to the express call, carrying an integer state beside the result code.
 */
package com.melvonix.exchange.pojos_v2.result;

/**
 * CC 表态接口.
 */
public class ExchangeExpressResult extends AbstractResult {

    public int state;
    
}
