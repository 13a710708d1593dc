package com.melvonix.exchange.pojos_v2.result;

/**
 * 修改接口的结果.
 */
public class ModifyResult extends AbstractResult {
}
