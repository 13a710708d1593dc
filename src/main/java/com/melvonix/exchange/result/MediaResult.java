/*
 * Reply wrapping one MediaInfo, which stays null until assigned.
 */
package com.melvonix.exchange.result;

import com.melvonix.exchange.pojos.MediaInfo;

public class MediaResult extends AbstractResult
{
    public MediaInfo info;
}
