/*
 * Praise record page with an eagerly created AlbumInfo and the page number.
 */
package com.melvonix.exchange.result;

import com.melvonix.exchange.pojos.AlbumInfo;

public class RecordPraiseResult extends AbstractResult
{
    public AlbumInfo info = new AlbumInfo();

    public int page;
}
