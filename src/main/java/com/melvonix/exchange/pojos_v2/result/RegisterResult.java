/*
 * Registration reply carrying a string id next to the result code.
 */
package com.melvonix.exchange.pojos_v2.result;

/**
 * 注册接口的结果.
 */
public class RegisterResult extends AbstractResult {

    public String id;
    
}
