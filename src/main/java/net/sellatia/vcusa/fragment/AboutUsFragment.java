/*
 * Shows an about screen with five tappable rows, each handing off to another app through
 * EmailUtils: one composes a support email and the other four open web or store pages. newInstance
 * stores the fragment's simple class name under "name_fragment" in its arguments. createView
 * inflates the layout, and initViews, which needs rootView to exist already, sends every row's
 * clicks to the single onClick switch.
 */
package net.sellatia.vcusa.fragment;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import net.sellatia.vcusa.R;
import net.sellatia.vcusa.abtractclass.fragment.DBFragment;

import unnamed.EmailUtils;

public class AboutUsFragment extends DBFragment implements View.OnClickListener
{
	public static final String fragmentName = AboutUsFragment.class.getSimpleName();

	public static AboutUsFragment newInstance()
	{
		AboutUsFragment fragment = new AboutUsFragment();

		Bundle args = new Bundle();
		args.putString("name_fragment", fragmentName);
		fragment.setArguments(args);

		return fragment;
	}

	@Override
	public View createView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		return inflater.inflate(R.layout.fragment_about_us, container, false);
	}

	@Override
	public void initViews()
	{
		rootView.findViewById(R.id.layout_mail).setOnClickListener(this);
		rootView.findViewById(R.id.layout_facebook).setOnClickListener(this);
		rootView.findViewById(R.id.layout_website).setOnClickListener(this);
		rootView.findViewById(R.id.layout_rate_me).setOnClickListener(this);
		rootView.findViewById(R.id.layout_other).setOnClickListener(this);
	}

	@Override
	public void onClick(View v)
	{
		switch (v.getId())
		{
			case R.id.layout_mail:
				EmailUtils.sendEmail(getActivity(), "support@voicechanger.example", "", "");
				break;

			case R.id.layout_website:
				EmailUtils.openUrl(getActivity(), "http://www.voicechanger.example");
				break;

			case R.id.layout_facebook:
				EmailUtils.openUrl(getActivity(), "https://www.facebook.com/voicechanger");
				break;

			case R.id.layout_rate_me:
				// The store link is built from the running package name, so it follows whatever
				// application id this build is installed under.
				EmailUtils.openUrl(getActivity(), "https://play.google.com/store/apps/details?id=" + getActivity().getPackageName());
				break;

			case R.id.layout_other:
				EmailUtils.openUrl(getActivity(), "https://play.google.com/store/apps/developer?id=Example+Developer");
				break;
		}
	}
}
