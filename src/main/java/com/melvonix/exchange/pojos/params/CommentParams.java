/*
 * Builds the comment_media request. action and media_id are always written; content, reply_to and
 * comment_id are added only when non-empty. Content goes in a CDATA section after its line breaks
 * become <br>.
 */
package com.melvonix.exchange.pojos.params;

import com.melvonix.exchange.pojos.AbstractParams;
import com.melvonix.exchange.utils.Utils;

public class CommentParams extends AbstractParams {
	public static final String ELEMENT_NAME = "comment_media";
	public static final String NAMESPACE = "melvonix:iq:comment_media";
	
	public String action;
	public String media_id;
	public String content;
	public String reply_to;
	public String comment_id;
	
 	@Override
	public String getElementName() {
		return ELEMENT_NAME;
	}

	@Override
	public String getNamespace() {
		return NAMESPACE;
	}

	@Override
	public String getContent() {
		StringBuilder sBuilder = new StringBuilder();
		sBuilder.append("<action>").append(action).append("</action>")
				.append("<media_id>").append(media_id).append("</media_id>")
				;
		if(!Utils.isEmpty(content)) {
			// \n and \r are replaced separately, so \r\n yields <br><br>. The field itself is
			// rewritten, and a repeat call finds no breaks left and gives the same XML.
			content = content.replace("\n", "<br>");
			content = content.replace("\r", "<br>");
			sBuilder.append("<content><![CDATA[").append(cdata(content)).append("]]></content>");
		}
		
		if(!Utils.isEmpty(reply_to)) {
			sBuilder.append("<reply_to>").append(reply_to).append("</reply_to>");
		}
		if(!Utils.isEmpty(comment_id)) {
			sBuilder.append("<comment_id>").append(comment_id).append("</comment_id>");
		}
		
		return sBuilder.toString();
	}

	/**
	 * Splits any ]]> so that only the closing marker ends the CDATA section. For example, "a]]>b"
	 * becomes "a]]]]><![CDATA[>b", which a parser reads back as a]]>b.
	 */
	private static String cdata(String str) {
		return str.replace("]]>", "]]]]><![CDATA[>");
	}
}
