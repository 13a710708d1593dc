/*
 * Adds the Smack IQ type and IQ packet accessors to the v2 params contract.
 */
package com.melvonix.exchange.pojos;

import org.jivesoftware.smack.packet.IQ;

public interface IParams extends com.melvonix.exchange.pojos_v2.IParams {
	public IQ.Type getType();
	public IQ getIQ();
}
