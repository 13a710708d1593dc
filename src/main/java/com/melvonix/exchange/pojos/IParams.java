package com.melvonix.exchange.pojos;

import org.jivesoftware.smack.packet.IQ;

/**
 * Contract for objects that can produce an IQ packet and state its type.
 */
public interface IParams {
	public IQ.Type getType();
	public IQ getIQ();
}
