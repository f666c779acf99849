/*
 * Wheel adapter with exactly three items showing 2, 7 and 31.
 */
package com.mimerex.pickerview.adapters;

import android.content.Context;

public class LiteNumericWheelAdapter extends NumericWheelAdapter {

    /**
     * Constructor
     * @param context the current context
     */

    public LiteNumericWheelAdapter(Context context) {
        super(context);
    }


    /**
     * Index 0 gives "2", 1 gives "7" and 2 gives "31"; any other index gives an empty string, and
     * the count is fixed at 3 whatever the superclass holds.
     */
    @Override
    public CharSequence getItemText(int index) {
        String itemText = "";
        switch (index) {
            case 0:
                itemText = "" + 2;
                break;
            case 1:
                itemText = "" + 7;
                break;
            case 2:
                itemText = "" + 31;
                break;
        }
        return itemText;
    }
    @Override
    public int getItemsCount() {
        return 3;
    }
}
