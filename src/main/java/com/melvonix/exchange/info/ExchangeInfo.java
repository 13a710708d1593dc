/*
 * Serializable record of an exchange between two users: an id, a state from the STATE_ constants,
 * both users' info, a media list, begin and end timestamps, and per-user farewell text with
 * farewell and handclasp timestamps; the TYPE_ constants name the handclasp and farewell kinds.
 */
package com.melvonix.exchange.info;

import com.melvonix.exchange.pojos.MediaInfo;
import com.melvonix.exchange.pojos.UserInfo;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * 通信配置
 *
 */
public class ExchangeInfo implements Serializable {

	private static final long serialVersionUID = 1L;
	public final static int TYPE_HANDCLASP = 1;
	public final static int TYPE_FAREWELL = 2;

	public final static int STATE_EXCHANGING=0;
	public final static int STATE_OVER=1;
	public final static int STATE_IDLE=2;
	public final static int STATE_WAIT=3;
	public final static int STATE_UNLAWFUL=4;
	
	/**
	 * -1 matches none of the STATE_ constants, so it marks a state not yet set.
	 */
	public int state=-1;
	public String id;
	
	public int total;
	
	public UserInfo user_info01=new UserInfo();
	public UserInfo user_info02=new UserInfo();
	public List<MediaInfo> medias=new ArrayList<MediaInfo>();
	
	public long begin_timestamp;
	public long end_timestamp;
	
	public String user1_farewell;
	public String user2_farewell;
	public long user1_farewell_timestamp;
	public long user2_farewell_timestamp;
	
	public long user1_handclasp_timestamp;
	public long user2_handclasp_timestamp;

}
