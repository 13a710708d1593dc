package com.melvonix.exchange.pojos_v2.result;

/**
 * 删除头像接口的结果.
 */
public class AvatarDeleteResult extends AbstractResult {
}
