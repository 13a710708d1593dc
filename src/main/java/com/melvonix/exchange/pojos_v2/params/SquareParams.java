/*
 * Builds the body of the list_square query. getContent joins optional child elements built from
 * the public fields and writes only the ones that were set; the element name and namespace are
 * fixed constants.
 */
package com.melvonix.exchange.pojos_v2.params;

import com.melvonix.exchange.pojos_v2.AbstractParams;
import com.melvonix.exchange.utils.Utils;

/**
 * 广场
 * 
 * 
 */
public class SquareParams extends AbstractParams {

    public static final String NAMESPACE = "exchange2.post.list_square";
    public static final String ELEMENT_NAME = "list_square";

    public String min_post_id;
    public String max_post_id;
    /**
     * -1 means not set, and count, lon and lat are left out of the body while they hold it.
     */
    public int count = -1;
    public double lon = -1;
    public double lat = -1;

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
        if (!Utils.isEmpty(min_post_id))
            builder.append("<min_post_id>").append(min_post_id)
                    .append("</min_post_id>");
        if (!Utils.isEmpty(max_post_id))
            builder.append("<max_post_id>").append(max_post_id)
                    .append("</max_post_id>");
        // Location is sent only as a pair: if either coordinate is still -1, neither element is
        // written.
        if (lon != -1 && lat != -1)
            builder.append("<lon>").append(lon).append("</lon>")
                    .append("<lat>").append(lat).append("</lat>");
        if (count != -1)
            builder.append("<count>").append(count).append("</count>");
        return builder.toString();
    }
}
