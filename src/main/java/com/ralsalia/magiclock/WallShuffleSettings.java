/*
 * Settings screen that puts the main_prefs preference list inside the settings_main layout, under
 * a switch bar. The switch bar shows either the preference list or the empty tips and stores its
 * state through SettingPref. onResume reads that state back into the bar. Turning the wifi_only
 * switch off is routed through a confirmation dialog, and the grayscale switch writes its value to
 * a preference, to a static field of BootCompletedService and to the gray config table. mContent
 * and mTips are only set in onCreateView, so initView works only after that call.
 */
package com.ralsalia.magiclock;

import android.app.Dialog;
import android.content.ContentValues;
import android.os.Bundle;
import android.preference.Preference;
import android.preference.PreferenceFragment;
import android.preference.SwitchPreference;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;

import com.ralsalia.magiclock.db.MagiclockProvider;
import com.ralsalia.magiclock.service.BootCompletedService;
import com.ralsalia.magiclock.utils.SettingPref;
import com.ralsalia.magiclock.utils.SwitchBarHolder;

public class WallShuffleSettings extends PreferenceFragment implements Preference.OnPreferenceChangeListener{


    private SwitchPreference mToggleWifi;
    private SwitchPreference mGrayScale;

    private ViewGroup mContainer;
    private View mContent;

    private View mTips;
    private SwitchBarHolder mSwitch;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Load the preferences from an XML resource
        addPreferencesFromResource(R.xml.main_prefs);

        // When main_prefs defines wifi_only its changes come to onPreferenceChange; otherwise
        // mToggleWifi stays null and the wifi branch there is not reached.
        Preference pref = findPreference("wifi_only");
        if ( pref != null ) {
            mToggleWifi = (SwitchPreference)pref;
            mToggleWifi.setOnPreferenceChangeListener(this);
        }

        // main_prefs must define a SwitchPreference keyed GrayScale, because the result is cast
        // and used without a null check.
        mGrayScale = (SwitchPreference) findPreference("GrayScale");
        mGrayScale.setOnPreferenceChangeListener(this);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        mContainer = (ViewGroup) inflater.inflate(
                R.layout.settings_main, container, false);

        // The superclass's preference list is nested inside the settings_main container, so
        // initView can hide it while the switch bar and tips in that container stay in place.
        mContent = super.onCreateView(inflater, mContainer, savedInstanceState);
        mContainer.addView(mContent);

        mTips = mContainer.findViewById(R.id.empty_tips);
        final View settingBar = mContainer.findViewById(R.id.switch_bar);
        mSwitch = new SwitchBarHolder(settingBar);
        // The toggle changes the visibility and stores the new state, so the next onResume starts
        // from the same value.
        mSwitch.setOnCheckedChangeListener(
                checked -> {
                    initView(checked);
                    SettingPref.setMagicOn(getContext(), checked);
                }
        );
        return mContainer;
    }
    @Override
    public void onResume() {
        super.onResume();
        getActivity().setTitle(R.string.magiclock_unlock_title);

        Log.d("ab_onresume","there are some changes");
        boolean isMagicOn = SettingPref.isMagicOn(getContext());
        mSwitch.setChecked(isMagicOn);
        // Only the off state makes this method call initView; when the stored state is on, this
        // method leaves visibility as it is.
        if(!isMagicOn){
            initView(false);
        }

    }

    @Override
    public boolean onPreferenceChange(Preference preference, Object objValue) {

        if(preference == mToggleWifi){
            // The dialog appears only when the switch is being turned off and the off_wifi_tip
            // flag is true, which is its default when unset.
            if (!(boolean)objValue && SettingPref.getBoolean(getContext(), "off_wifi_tip", true)) {
                final Dialog dialog = new Dialog(getActivity());
                dialog.setTitle(R.string.magiclock_dialog_title);
                dialog.setContentView(R.layout.dialog_wifi);
                dialog.show();

                View btnEnter = dialog.findViewById(R.id.btn_positive);
                btnEnter.setOnClickListener(view -> {
                    CheckBox notRemind = (CheckBox) dialog.findViewById(R.id.not_remind);
                    // Ticking the not-remind box stores false, so later switch-offs skip the
                    // dialog and are accepted at once.
                    SettingPref.putBoolean(getContext(), "off_wifi_tip", !notRemind.isChecked());
                    // setChecked on the preference does not go through the change listener, so
                    // turning the switch off here does not reopen the dialog.
                    mToggleWifi.setChecked(false);
                    dialog.dismiss();
                });

                View btnCancel = dialog.findViewById(R.id.btn_cancel);
                btnCancel.setOnClickListener(view -> dialog.dismiss());

                // Rejecting the change keeps the switch on until the user confirms. Cancel only
                // dismisses the dialog, so the switch stays on.
                return false;
            }
        } else if(preference == mGrayScale) {
            // The value is stored under on_grayscale_tip, which BannerActivity reads to decide
            // whether to gray the current picture.
            SettingPref.putBoolean(getContext(), "on_grayscale_tip", (boolean) objValue);
            updateGrayConfig((boolean) objValue);
        }

        return true;
    }

    /**
     * On shows the preference list and hides the tips; off does the reverse.
     */
    private void initView(boolean isMagicOn) {
        mContent.setVisibility(isMagicOn ? View.VISIBLE : View.GONE);
        mTips.setVisibility(isMagicOn ? View.GONE : View.VISIBLE);
        Log.e("test","MAGICLOCK_OFFUSER_STA:" +  ( isMagicOn ?  "ON" : "OFF" ));
    }

    private void updateGrayConfig(boolean isGray) {
        BootCompletedService.mGray = isGray;
         //Gray config table
        ContentValues values = new ContentValues();
        values.put("gray", isGray);
        // No selection is passed, so which rows change is left to the provider for this URI.
        getContext().getContentResolver().update(MagiclockProvider.GrayConfig.CONTENT_URI, values, null, null);
    }
}
