/*
 * Page of swap messages with total, count and a mark_read string.
 */
package com.melvonix.exchange.result;

import com.melvonix.exchange.pojos.SwapInfo;

import java.util.ArrayList;

public class MessageExchangeResult extends AbstractResult
{
    public ArrayList<SwapInfo> swaps = new ArrayList<SwapInfo>();

    public int total;

    /**
     * Starting at -1 makes isRefresh true until a positive id is set; 0 also counts as a refresh.
     */
    public long exchange_id = -1;

    public String mark_read;

    public int count;

    public boolean isRefresh()
    {
        return exchange_id <= 0;
    }
}
