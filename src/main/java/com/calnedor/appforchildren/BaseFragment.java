/*
 * Abstract fragment base that holds its parent activity through a weak reference, so
 * getParentActivity returns null before attachParentActivity is called or once the activity is
 * collected.
 */
package com.calnedor.appforchildren;

import android.view.View;

import androidx.fragment.app.Fragment;

import java.lang.ref.WeakReference;

public abstract class BaseFragment extends Fragment implements
		WindowFocusListener
{
    private WeakReference<ParentActivity> parentActivityRef;

	public abstract View createContentView();

	protected ParentActivity getParentActivity() {
		return parentActivityRef != null ? parentActivityRef.get() : null;
	}

    public void attachParentActivity(ParentActivity parentActivity) {
		parentActivityRef = new WeakReference<ParentActivity>(parentActivity);
	}

}
