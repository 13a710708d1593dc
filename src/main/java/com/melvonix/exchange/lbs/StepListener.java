/*
 * Callback pair for step events and passing a value on.
 */
package com.melvonix.exchange.lbs;

public interface StepListener {
	public void onStep();

	public void passValue();
}
