// Stand-in for the Aviary photo editor SDK (com.aviary.android.feather.headless.utils.MegaPixels):
// output sizes; a constant's ordinal is its number of megapixels.
package com.aviary.android.feather.headless.utils;

public enum MegaPixels {
	Mp0, Mp1, Mp2, Mp3
}
