/*
 * Holds a parsed user profile and derives extra values from it. The comma-separated home text is
 * split lazily into stature, physique, face and like when a getter finds its value unset. The
 * first portrait path serves as the default portrait, the head id and the thumbnail source.
 */
package com.melvonix.exchange.result;

import com.melvonix.exchange.utils.Utils;

import java.io.Serializable;

public class UserInfoResult extends AbstractResult implements Serializable
{
    private static final long serialVersionUID = 1L;

    public int type; // 1 自己
                     // 2 好友
                     // 3 陌生人

    public String uid = ""; // uid

    public int sex; // 性别 1 男 2 女 附加属性

    public int age; // 年龄 附加属性

    public String nick; // 昵称 附加属性

    public double lon; // 所在经度 附加属性

    public double lat; // 所在纬度 附加属性

    public String address; // 地址 附加属性

    public String job; // 工作 附加属性

    public String home; // 自定义描述 逗号分隔：身高,体型,模样,最爱

    public String star; // 星座 附加属性

    public String[] portrait_path; // 头像地址

    public String[] album_path; // 相册

    public int praise;

    public int trample;

    public String sign;

    public String intro; // 自我介绍

    // 自定义字段
    private String like;

    /**
     * -1 marks a value not yet parsed. A part that fails to parse keeps the marker, so every later
     * getter call reparses home.
     */
    private int stature = -1;

    private int physique = -1;

    private int face = -1;

    /**
     * 获取身高
     * 
     * @return
     */
    public int getStature()
    {
        if (stature == -1)
        {
            analyze();
        }
        return stature;
    }

    /**
     * 获取体型
     * 
     * @return
     */
    public int getPhysique()
    {
        if (physique == -1)
        {
            analyze();
        }
        return physique;
    }

    /**
     * 获取模样
     * 
     * @return
     */
    public int getFace()
    {
        if (face == -1)
        {
            analyze();
        }
        return face;
    }

    /**
     * 最爱
     * 
     * @return
     */
    public String getLike()
    {
        // While like stays unset, for instance when home has no fourth part, each call reparses
        // home.
        if (Utils.isEmpty(like))
        {
            analyze();
        }
        return like;
    }

    public String getHeadId()
    {
        String headPath = getPortraitDefault();
        return !Utils.isEmpty(headPath) ? Utils.getNameByUrl(headPath) : "";
    }

    /**
     * 默认头像地址
     * 
     * @return
     */
    public String getPortraitDefault()
    {
        return portrait_path == null || portrait_path.length == 0 ? null : portrait_path[0];
    }

    /**
     * 缩略图头像URL
     * 
     * @return
     */
    public String getPortraitThumbnail()
    {
        String defaultPortrait = getPortraitDefault();
        return Utils.getThumbnailByUrl(defaultPortrait);
    }

    /**
     * 解析 home，逗号分隔：身高,体型,模样,最爱
     */
    private void analyze()
    {
        if (!Utils.isEmpty(home))
        {
            try
            {
                // 身高
                int start = home.indexOf(",");
                try
                {
                    // Example: for "170,2,3,music" the first comma is at 3, so stature is 170.
                    // Then physique is 2 from 4..5, face is 3 from 6..7, and like is "music".
                    stature = Integer.parseInt(home.substring(0, start));
                }
                catch (Exception e)
                {
                    e.printStackTrace();
                }
                // 体型
                start++;
                int end = home.indexOf(",", start);
                try
                {
                    physique = Integer.parseInt(home.substring(start, end));
                }
                catch (Exception e)
                {
                    e.printStackTrace();
                }
                start = end;
                // 模样
                start++;
                end = home.indexOf(",", start);
                // start is 0 only when the second comma was missing. Moving start and end to the
                // end of home makes face parse an empty string and stay -1; with "170,2" only
                // stature is set.
                if (start == 0)
                {
                    start = home.length();
                    end = start;
                }
                else if (end == -1)
                {
                    // With no third comma, face runs to the end: "170,2,3" gives face 3 and leaves
                    // like unset.
                    end = home.length();
                }
                try
                {
                    face = Integer.parseInt(home.substring(start, end));
                }
                catch (Exception e)
                {
                    e.printStackTrace();
                }
                // 喜欢
                end++;
                // end steps past the comma after face, and like takes the whole rest, which may
                // itself contain commas.
                if (home.length() > end)
                {
                    like = home.substring(end);
                }
            }
            catch (Exception e)
            {
                e.printStackTrace();
            }
        }
    }
}
