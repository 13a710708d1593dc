/*
 * Builds the body of the user info request and always writes the uid and the type selector,
 * whatever their values.
 */
package com.melvonix.exchange.pojos_v2.params;

import com.melvonix.exchange.pojos_v2.AbstractParams;

/**
 * 用户信息
 * 
 * 
 */
public class UserInfoParams extends AbstractParams {

    public static final String NAMESPACE = "exchange2.user.info";
    public static final String ELEMENT_NAME = "info";

    public static final int TYPE_LOCATION = 1;// 地址
    public static final int TYPE_USER_INFO = 2;// 用户信息
    public static final int TYPE_ALL = 3;// 全部

    public String uid;
    public int type = TYPE_ALL;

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
        // Both elements are always present here, unlike the optional fields of the other params,
        // and the uid goes inside a name element.
        builder.append("<name>").append(uid).append("</name>")
                .append("<type>").append(type).append("</type>");
        return builder.toString();
    }
}
