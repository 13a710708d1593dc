/*
 * Declares an activity that adds no behaviour beyond BaseActivity.
 */
package com.melvonix.exchange.ui;

public class SwapActivity extends BaseActivity {
	
}
