/*
 * Exchange reply with swap id, lastCount, the isAuto_heterodyne flag and a MediaInfo created up
 * front.
 */
package com.melvonix.exchange.result;

import com.melvonix.exchange.pojos.MediaInfo;

public class ExchangeResult extends AbstractResult
{
    public boolean isAuto_heterodyne;

    public long swap_id; // 交换id

    public int lastCount;

    public MediaInfo image = new MediaInfo();
}
