/*
 * Asks the user for a birth year once, stores it in preferences, and then tells the host activity
 * to continue. checkAge reads the stored year. If there is none, it posts a runnable to the main
 * looper that shows a fullscreen dialog the user cannot cancel; otherwise it calls finishAgeCheck
 * at once. In the dialog, a year picker maps each position to a year around a "----" placeholder,
 * and the confirm button is enabled only when a real year is picked. Confirming saves the year and
 * calls finishAgeCheck. The static years are shared by checkAge, the picker listener and isAdult,
 * which returns false while either is unset.
 */
package unnamed;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.NumberPicker;
import android.widget.TextView;

import com.bririmex.panda.R;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

public class AgeGateDialog extends Dialog
{
	/**
	 * -1 means unknown. The picker listener resets userBirthYear to -1 whenever the placeholder is
	 * selected.
	 */
	static public int userBirthYear = -1;
	static public int currentYear = -1;

	/**
	 * When false, checkAge skips the dialog and isAdult returns true.
	 */
	static public boolean ageCheckEnabled = true;

	/**
	 * When true, checkAge also skips the dialog, but isAdult returns false.
	 */
	static public boolean ageCheckOverridden = false;

	/**
	 * Position of the "----" entry, set in onCreate. The listener shifts positions after it down
	 * by one.
	 */
	public int separatorIndex = 0;

	/**
	 * The listener ignores changes while this is still null.
	 */
	public Button confirmButton = null;

	public AgeGateDialog(Context context)
	{
		super(context, android.R.style.Theme_DeviceDefault_Light_NoActionBar_Fullscreen);
		this.getWindow().setBackgroundDrawableResource(android.R.color.transparent);
	}

	static public void finishAgeCheck()
	{
		EngineCore.instance.activity.notifyDone();
	}

	static public void checkAge()
	{
		// A disabled or overridden check skips the preference read and goes straight to
		// finishAgeCheck.
		if( ageCheckEnabled && !ageCheckOverridden) {
			userBirthYear = EngineCore.instance.getPrefInt("as_core_user_age", -1);

			currentYear = 2020;

			// In monkey mode a fixed birth year is forced, so the dialog branch below is skipped.
			if( EngineCore.isMonkeyMode()) {
				userBirthYear = 2000;
			}

			try {
				currentYear = Calendar.getInstance().get(Calendar.YEAR);
			} catch (Exception e) {
				currentYear = 2050;
				EngineCore.logInfo("ASAge", "can not find current year");
			}

			// The dialog must be built on the UI thread. finishAgeCheck then comes from the
			// confirm button instead, so this returns without calling it.
			if( userBirthYear == -1) {
				Handler mainHandler = new Handler(EngineCore.instance.getActivity().getMainLooper());

				Runnable myRunnable = new Runnable() {
					@Override
					public void run() {
						// Avoids showing a dialog on an activity that is going away.
						if(!EngineCore.instance.getActivity().isFinishing()) {
							Dialog dialog = new AgeGateDialog(EngineCore.instance.getActivity());
							dialog.setTitle("Age");
							dialog.requestWindowFeature(android.view.Window.FEATURE_NO_TITLE);
							// The user cannot dismiss it without confirming a year.
							dialog.setCancelable(false);
							dialog.show();
						}
					}
				};
				mainHandler.post(myRunnable);
				return;
			}

			finishAgeCheck();
			return;
		}

		finishAgeCheck();
	}

	static public boolean isAdult()
	{
		if( ageCheckOverridden) {
			return(false);
		}

		if( !ageCheckEnabled) {
			return(true);
		}

		if( userBirthYear == -1) {
			return(false);
		}

		if( currentYear == -1) {
			return(false);
		}

		// Example: currentYear 2024 and birth year 2005 give 2024-2005-1 = 18, so not adult; birth
		// year 2004 gives 19, so adult.
		int age = currentYear - userBirthYear - 1;

		if( age <= 18) {
			return(false);
		} return(true);
	}

	/**
	 * Any failure to start the viewer, such as no app handling the intent, is passed to
	 * EngineCore.report instead of being thrown.
	 */
	public void openImpressum(String mark)
	{
		String url = "https://studio.example/index.php?page=impressum#" + mark;

		try {
			Intent i = new Intent(Intent.ACTION_VIEW);
			i.setData(Uri.parse(url));
			i.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP |
					   Intent.FLAG_ACTIVITY_FORWARD_RESULT);
			EngineCore.instance.getActivity().startActivity(i);
		} catch (Exception e) {
			EngineCore.report(e);
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		PackageManager pm = EngineCore.instance.getActivity().getPackageManager();

		setContentView(R.layout.age_dialog);

		Button confirm = (Button)findViewById(R.id.confirmAgeButton);

		confirm.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View view)
			{
				// The button is enabled only while userBirthYear is not -1, so the stored value is
				// a real year.
				EngineCore.instance.putPrefInt("as_core_user_age", userBirthYear);

				dismiss();

				finishAgeCheck();
			}
		});

		confirm.setEnabled(false);

		confirmButton = confirm;

		Button privacyPolicyBtn = (Button)findViewById(R.id.privacyPolicyButton);

		privacyPolicyBtn.setOnClickListener(new View.OnClickListener()
		{
		    @Override
		    public void onClick(View v)
		    {
		    	openImpressum("PrivacyPolicy");

		    	EngineCore.instance.sendEvent(3, 13);
		    }
		});

		// Fallback when the label lookup throws or yields an empty name.
		String appLabel = "About this App";

		TextView title = (TextView)findViewById(R.id.appName);

		try {
			ApplicationInfo appInfo = pm.getApplicationInfo(EngineCore.instance.getActivity().getApplicationInfo().packageName, 0);

			if( appInfo != null) {
				String name = pm.getApplicationLabel(appInfo).toString();

				if( name.length() > 0) {
					appLabel = name;
				}
			}
		} catch (Exception e)
		{
		}

		title.setText(appLabel);

		try {
			ImageView image = (ImageView)findViewById(R.id.appIcon);

			image.setImageDrawable(EngineCore.instance.getActivity().getPackageManager().getApplicationIcon(EngineCore.instance.getActivity().getApplicationContext().getPackageName()));

		} catch(Exception e)
		{

		}

		// Relies on checkAge having set currentYear. Example for 2024: positions 0..99 are
		// 1900..1999, position 100 is "----", and 101..125 are 2000..2024, so separatorIndex is
		// 100.
		List<String> displayValues = new ArrayList<String>();

		// years from 1900 on, with a "----" entry after 1999 as the initial selection
		for (int year = 1900; year <= currentYear; year++) {
		    displayValues.add(String.valueOf(year));

		    if( year == 1999) {
		    	displayValues.add("----");
		    	separatorIndex = displayValues.size() - 1;
		    }
		}

		NumberPicker picker = (NumberPicker) findViewById(R.id.yearPicker);

		picker.setMinValue(0);
		picker.setMaxValue(displayValues.size() - 1);
		picker.setDisplayedValues(displayValues.toArray(new String[0]));
		picker.setWrapSelectorWheel(false); // Disable wrapping
		// With state saving off, the picker does not restore an earlier selection and starts on
		// the placeholder.
		picker.setSaveFromParentEnabled(false);
		picker.setSaveEnabled(false);
		picker.setValue(separatorIndex);

		picker.setOnValueChangedListener(new NumberPicker.OnValueChangeListener()
		{
			@Override
			public void onValueChange(NumberPicker numberPicker, int oldVal, int newVal)
			{
				if( confirmButton != null) {
					userBirthYear = -1;

					// Example: newVal 50 gives 1950. newVal 101 is past the separator, so
					// 101-1+1900 = 2000.
					if( newVal == separatorIndex) {
						// selected the separator and has no value
					} else {
						if( newVal > separatorIndex) {
							userBirthYear = newVal - 1;
						} else {
							userBirthYear = newVal;
						}

						userBirthYear += 1900;
					}

					if( userBirthYear != -1) {
						confirmButton.setEnabled( true);
					} else {
						confirmButton.setEnabled( false);
					}
				}
			}
		});
	}
}
