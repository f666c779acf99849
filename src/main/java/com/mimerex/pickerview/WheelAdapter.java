/*
 * Supplies wheel item text by index, the item count and a maximum length.
 */
package com.mimerex.pickerview;

public interface WheelAdapter {
	String getItem(int index);
	int getItemsCount();

	int getMaximumLength();
}
