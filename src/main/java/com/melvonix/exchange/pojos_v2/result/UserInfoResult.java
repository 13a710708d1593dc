/*
 * User detail reply whose user info object is created at construction rather than left null.
 */
package com.melvonix.exchange.pojos_v2.result;

import com.melvonix.exchange.pojos.UserInfo;

/**
 * 用户详细信息接口的结果.
 */
public class UserInfoResult extends AbstractResult {

    public UserInfo userInfo = new UserInfo();
    
}
