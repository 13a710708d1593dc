package com.melvonix.exchange.pojos_v2.result;

/**
 * 举报回复接口.
 */
public class ReportCommentResult extends AbstractResult {
    
}
