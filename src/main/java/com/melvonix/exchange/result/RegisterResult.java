/*
 * Registration reply carrying an id string beside the inherited result code.
 */
package com.melvonix.exchange.result;

public class RegisterResult extends AbstractResult
{
    public String id;
}
