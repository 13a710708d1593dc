/*
 * Appraise reply holding a value and an action as raw strings.
 */
package com.melvonix.exchange.result;

public class AppraiseResult extends AbstractResult
{
    public String value; // 数值

    public String action; // 动作
}
