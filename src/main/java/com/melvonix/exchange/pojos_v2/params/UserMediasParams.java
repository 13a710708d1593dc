/*
 * Builds the body of the list_user request for one user's posts, appending each optional field
 * only when it is set.
 */
package com.melvonix.exchange.pojos_v2.params;

import com.melvonix.exchange.pojos_v2.AbstractParams;
import com.melvonix.exchange.utils.Utils;

/**
 * 个人获约
 * 
 * 
 */
public class UserMediasParams extends AbstractParams {

    public static final String NAMESPACE = "exchange2.post.list_user";
    public static final String ELEMENT_NAME = "list_user";

    /**
     * Paging cursor: when Utils.isEmpty reports it empty, no max_post_id element is sent, and the
     * same check governs uid.
     */
    public String max_post_id;
    public String uid;
    /**
     * -1 leaves the count element out of the request.
     */
    public int count = -1;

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
        StringBuilder builder = new StringBuilder();
        if (!Utils.isEmpty(max_post_id))
            builder.append("<max_post_id>").append(max_post_id)
                    .append("</max_post_id>");
        if (!Utils.isEmpty(uid))
            builder.append("<uid>").append(uid).append("</uid>");
        if (count != -1)
            builder.append("<count>").append(count).append("</count>");
        return builder.toString();
    }
}
