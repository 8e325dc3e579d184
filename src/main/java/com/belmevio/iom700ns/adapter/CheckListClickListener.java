/*
 * Called with a row's position after its check box toggles.
 */
package com.belmevio.iom700ns.adapter;

public interface CheckListClickListener {
	void onCheck(int position);
}
