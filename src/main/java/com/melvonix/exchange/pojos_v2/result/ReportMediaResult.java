package com.melvonix.exchange.pojos_v2.result;

/**
 * 举报媒体接口.
 */
public class ReportMediaResult extends AbstractResult {
    
}
