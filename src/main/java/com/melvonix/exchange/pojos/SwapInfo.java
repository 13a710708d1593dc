/*
 * Serializable record of one swap between a start media and an end media.
 */
package com.melvonix.exchange.pojos;

import com.melvonix.exchange.utils.Utils;

import java.io.Serializable;

public class SwapInfo implements Serializable {
	private static final long serialVersionUID = 1L;
	public String id;
	public MediaInfo start_media = new MediaInfo();
	public MediaInfo end_media = new MediaInfo();
	public long date;

	/**
	 * Parses id when Utils.IsNumeric accepts it, so "42" gives 42; otherwise returns -1.
	 */
	public long getId() {
		return Utils.IsNumeric(id)?Long.parseLong(id):-1;
	}
}
