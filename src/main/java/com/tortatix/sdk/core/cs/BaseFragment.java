package com.tortatix.sdk.core.cs;

import android.app.Activity;
import android.app.Fragment;
import android.os.Bundle;

/**
 * Base of the SDK's fragments: keeps the hosting activity and finds resources by name.
 */
public abstract class BaseFragment extends Fragment {
	protected Activity activity;

	public abstract Bundle getSavedState();

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		this.activity = activity;
	}

	protected String getStringRes(String name) {
		return activity.getString(activity.getResources().getIdentifier(name, "string", activity.getPackageName()));
	}

	protected void closeFragment() {
		getFragmentManager().beginTransaction().remove(this).commit();
	}
}
