/*
 * Find reply with page, type and an AlbumInfo created eagerly.
 */
package com.melvonix.exchange.result;

import com.melvonix.exchange.pojos.AlbumInfo;

public class FindResult extends AbstractResult
{
    public AlbumInfo info = new AlbumInfo();

    public int page; // 页码

    public String type;
}
