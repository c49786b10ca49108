/*
 * Checks through Robolectric that binding a CustomCheckboxPreference lifts the line limit only on
 * a text view carrying the framework title id. Each test builds a one-view layout, binds a fresh
 * preference to it through a test view holder, and reads back that view's max lines.
 */
package com.bridedex.elking;

import static org.junit.Assert.assertEquals;

import android.content.Context;
import android.support.v7.preference.PreferenceViewHolder;
import android.widget.LinearLayout;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class CustomCheckboxPreferenceTest {

  private final Context context = RuntimeEnvironment.getApplication();

  /** Binds a preference to a layout holding one single-line text view with the given id. */
  private TextView bindWithTextView(int id) {
    LinearLayout layout = new LinearLayout(context);
    TextView text = new TextView(context);
    text.setId(id);
    // The view starts at one line, so any other max-lines value afterwards shows that the bind
    // changed it.
    text.setSingleLine(true);
    layout.addView(text);
    new CustomCheckboxPreference(context)
        .onBindViewHolder(PreferenceViewHolder.createInstanceForTests(layout));
    return text;
  }

  @Test
  public void titleWrapsOntoSeveralLines() {
    // Integer.MAX_VALUE is the TextView value for no line limit, so the title may wrap freely.
    assertEquals(Integer.MAX_VALUE, bindWithTextView(android.R.id.title).getMaxLines());
  }

  @Test
  public void layoutWithoutTitleIsLeftAsItWas() {
    // A view with the summary id keeps its single line, so the bind is expected to touch the title
    // id only.
    assertEquals(1, bindWithTextView(android.R.id.summary).getMaxLines());
  }
}
