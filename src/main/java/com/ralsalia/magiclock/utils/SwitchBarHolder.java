package com.ralsalia.magiclock.utils;

import android.view.View;
import android.widget.Switch;

import com.ralsalia.magiclock.R;

/**
 * Holds the Switch inside a switch bar; a tap on the bar toggles it too.
 */
public class SwitchBarHolder {
    private final Switch mSwitch;

    public SwitchBarHolder(View bar) {
        mSwitch = (Switch) bar.findViewById(R.id.switch_widget);
        bar.setOnClickListener(v -> mSwitch.toggle());
    }

    public void setChecked(boolean checked) {
        mSwitch.setChecked(checked);
    }

    public void setOnCheckedChangeListener(OnCheckedChangeListener listener) {
        mSwitch.setOnCheckedChangeListener((button, checked) -> listener.onCheckedChanged(checked));
    }

    public interface OnCheckedChangeListener {
        void onCheckedChanged(boolean checked);
    }
}
