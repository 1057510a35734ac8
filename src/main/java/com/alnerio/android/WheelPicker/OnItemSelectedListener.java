package com.alnerio.android.WheelPicker;

/**
 * Has a single abstract method, so a lambda or method reference can implement it.
 */
public interface OnItemSelectedListener {
    /**
     * Triggered when an item was selected
     * @param position  index of the selected item
     */
    void onItemSelected(int position);
}
