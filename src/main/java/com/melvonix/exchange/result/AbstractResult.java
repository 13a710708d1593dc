/*
 * Base for reply IQs carrying a numeric result code, where only 1 means success.
 */
package com.melvonix.exchange.result;

import org.jivesoftware.smack.packet.IQ;

public abstract class AbstractResult extends IQ
{
    public int result;

    @Override
    public String getChildElementXML()
    {
        return null;
    }

    public boolean isSucceed()
    {
        return result == 1;
    }
}
