/*
 * Media management reply that adds only an action string.
 */
package com.melvonix.exchange.result;

public class MediaManageResult extends AbstractResult
{
    public String action;
}
