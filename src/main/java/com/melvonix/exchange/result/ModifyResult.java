/*
 * Modify reply with no fields of its own beyond the inherited result code.
 */
package com.melvonix.exchange.result;

public class ModifyResult extends AbstractResult
{
}
