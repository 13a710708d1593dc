/*
 * Smack IQ base for every reply here: it builds no child XML, and an integer result code marks
 * success.
 */
package com.melvonix.exchange.pojos_v2.result;

import org.jivesoftware.smack.packet.IQ;

/**
 * 结果公共JavaBean.
 */
public abstract class AbstractResult extends IQ {

    public int result;

    @Override
    public String getChildElementXML() {
        return null;
    }

    /**
     * 判断是否成功
     */
    public boolean isSucceed() {
        // The default 0, and any code other than 1, counts as failure.
        return result == 1;
    }

}
