/*
 * Paged exchange list reply with a count and a total, the lowest and highest exchange ids as
 * strings, and a list that starts empty.
 */
package com.melvonix.exchange.pojos_v2.result;

import com.melvonix.exchange.info.ExchangeInfo;

import java.util.ArrayList;

/**
 * 交换列表接口的结果.
 */
public class ExchangeListResult extends AbstractResult {

    // return fields
    public int count;
    public String min_exchange_id;
    public String max_exchange_id;
    public int total;
    
    public ArrayList<ExchangeInfo> infos = new ArrayList<ExchangeInfo>();

}
