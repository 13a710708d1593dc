/*
 * Base for response models: reads an integer result tag into Result and leaves getSize to each
 * subclass. A subclass that overrides StartTag keeps this behaviour only by calling super, as
 * BllUpload_v2 does.
 */
package com.melvonix.exchange.xml;

import java.io.Serializable;

/**
 * 所有模型对象都集成此类
 * 
 * 
 */
public abstract class BllXmlPull extends XmlPull implements Serializable {
	private static final long serialVersionUID = 1L;
	public Result Result = new Result();

	public void SetStartTag() throws Exception {
	}

	@Override
	public void StartTag() throws Exception {
		if (isName("result"))
			Result.Result = getTextInt();
	}

	public abstract int getSize();
}
