/*
 * Contract for objects that can produce an IQ packet and report its type.
 */
package com.melvonix.exchange.pojos_v2;

import org.jivesoftware.smack.packet.IQ;

public interface IParams {
	IQ.Type getType();
	IQ getIQ();
}
