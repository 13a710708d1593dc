/*
 * Holds a service call's result code and message. isSucceed is true only when the code is 1, so
 * the defaults of 0 and "" count as failure until parsing sets them.
 */
package com.melvonix.exchange.xml;

import java.io.Serializable;

/**
 * 接口返回结果，Result 为 1 表示成功
 */
public class Result implements Serializable {
	private static final long serialVersionUID = 1L;
	public final static int SUCCEED_CODE = 1;
	public int Result = 0;
	public String Resultmsg = "";

	public boolean isSucceed() {
		return SUCCEED_CODE == Result;
	}
}
