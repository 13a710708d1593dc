/*
 * Holds an x/y integer pair whose toString prints, for example, "x: 3, y: 4".
 */
package com.melvonix.exchange.pojos;

public class XmlDemo {
	public int x;
	public int y;
	@Override
	public String toString() {
		return "x: "+x+", y: "+y;
	}
}
