/*
 * Swap record page: the page number and a SwapInfo list that starts empty rather than null.
 */
package com.melvonix.exchange.result;

import com.melvonix.exchange.pojos.SwapInfo;

import java.util.ArrayList;
import java.util.List;

public class RecordSwapResult extends AbstractResult
{
    public List<SwapInfo> swaps = new ArrayList<SwapInfo>();

    public int page;
}
