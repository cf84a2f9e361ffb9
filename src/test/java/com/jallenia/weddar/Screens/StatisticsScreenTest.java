/*
 * Starts StatisticsScreen with a report count per condition in the intent extras and reads its
 * list through the adapter: one row per condition, each with its label, its big map icon as the
 * left compound drawable, and its count, sorted from most reports to fewest. With Cold 2, Hell 7
 * and Perfect 4 the rows must come out Hell 7, Perfect 4, Cold 2, so keeping the extras' order
 * would fail.
 */
package com.jallenia.weddar.Screens;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.ListView;
import android.widget.TextView;

import com.jallenia.weddar.R;
import com.jallenia.weddar.Utils.Constants;
import com.jallenia.weddar.WeddarTestRunner;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

@RunWith(WeddarTestRunner.class)
public class StatisticsScreenTest {

	@Test
	public void oneRowPerConditionWithLabelAndIconMostReportsFirst() {
		Intent counts = new Intent(RuntimeEnvironment.getApplication(), StatisticsScreen.class)
				.putExtra(Constants.EXTRA_STATS_COLD, 2)
				.putExtra(Constants.EXTRA_STATS_HELL, 7)
				.putExtra(Constants.EXTRA_STATS_PERFECT, 4);
		StatisticsScreen screen = Robolectric.buildActivity(StatisticsScreen.class, counts).setup().get();
		ListView list = (ListView) screen.findViewById(R.id.statistics_ss_list);

		String[] labels = {"Hell", "Perfect", "Cold"};
		String[] numbers = {"7", "4", "2"};
		int[] icons = {R.drawable.map_hell_big, R.drawable.map_perfect_big, R.drawable.map_cold_big};
		assertEquals(3, list.getAdapter().getCount());
		for (int i = 0; i < 3; i++) {
			android.view.View row = list.getAdapter().getView(i, null, list);
			TextView name = (TextView) row.findViewById(R.id.tv_si_condition_name);
			assertEquals(labels[i], name.getText().toString());
			// getCompoundDrawables()[0] is the left drawable; its shadow remembers the resource id
			// it was loaded from.
			assertEquals(icons[i], shadowOf(name.getCompoundDrawables()[0]).getCreatedFromResId());
			assertEquals(numbers[i], ((TextView) row.findViewById(R.id.tv_si_num_reports)).getText().toString());
		}
	}
}
