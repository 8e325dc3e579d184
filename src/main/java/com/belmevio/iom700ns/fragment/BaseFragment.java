package com.belmevio.iom700ns.fragment;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.util.Log;

import com.actionbarsherlock.app.SherlockFragment;
import com.belmevio.iom700ns.R;

/**
 * Base of the fragments shown in MainIOM700's R.id.main container.
 */
public class BaseFragment extends SherlockFragment {

	/**
	 * Puts a new instance of c into R.id.main, the way MainIOM700.showDetails does.
	 */
	protected void startFragment(FragmentManager fm, Class<? extends Fragment> c) {
		Fragment f;
		try {
			f = c.newInstance();
		} catch (java.lang.InstantiationException | IllegalAccessException e) {
			// java.lang's: Fragment declares its own InstantiationException.
			Log.e("BaseFragment", "startFragment: " + e.getMessage());
			return;
		}
		FragmentTransaction ft = fm.beginTransaction();
		ft.replace(R.id.main, f);
		ft.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_FADE);
		ft.commit();
	}
}
