/*
 * One user's media list, with the highest media id, album relation type and a parser-filled
 * AlbumInfo.
 */
package com.melvonix.exchange.result;

import com.melvonix.exchange.pojos.AlbumInfo;

public class UserMediasResult extends AbstractResult
{
    public String uid;

    public AlbumInfo info = new AlbumInfo();

    public long max_media_id;

    public int type; // 相册关系 0非同一区域相册 1同一区域相册
}
