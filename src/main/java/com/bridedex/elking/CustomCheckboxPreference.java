/*
 * Checkbox preference that, after the standard binding, lets its title wrap over several lines
 * instead of being held to one; the four constructors only pass their arguments to the superclass.
 */
package com.bridedex.elking;

import android.content.Context;
import android.support.v7.preference.CheckBoxPreference;
import android.support.v7.preference.PreferenceViewHolder;
import android.util.AttributeSet;
import android.widget.TextView;

public class CustomCheckboxPreference extends CheckBoxPreference {
  public CustomCheckboxPreference(Context context) {
    super(context);
  }

  public CustomCheckboxPreference(Context context, AttributeSet attrs) {
    super(context, attrs);
  }

  public CustomCheckboxPreference(Context context, AttributeSet attrs, int defStyleAttr) {
    super(context, attrs, defStyleAttr);
  }

  public CustomCheckboxPreference(Context context, AttributeSet attrs, int defStyleAttr,
      int defStyleRes) {
    super(context, attrs, defStyleAttr, defStyleRes);
  }

  @Override
  public final void onBindViewHolder(PreferenceViewHolder holder) {
    // The superclass binding runs first, and the title change is applied on top of it.
    super.onBindViewHolder(holder);

    // The title is looked up by the platform id; a layout without that view is left as bound.
    final TextView titleView = (TextView) holder.findViewById(android.R.id.title);
    if (titleView != null) {
      titleView.setSingleLine(false);
    }
  }
}
