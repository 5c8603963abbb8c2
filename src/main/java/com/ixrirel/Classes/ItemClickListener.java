/*
 * Callback an adapter uses to report the position of the tapped row.
 */
package com.ixrirel.Classes;

public interface ItemClickListener {
    void onItemClick(int pos);
}
