/*
 * Report reply with no fields of its own; ReportProvider fills only result.
 */
package com.melvonix.exchange.result;

public class ReportResult extends AbstractResult
{
}
