/*
 * Turns per-condition report counts passed as intent extras into StatisticsItem entries and lists
 * them, highest count first. Only conditions whose extra is present get a row; a missing condition
 * is left out rather than shown as zero. The list is sorted ascending with ConditionsComparator
 * and then reversed, and then handed to StatisticsAdapter.
 */
package com.jallenia.weddar.Screens;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Typeface;
import android.os.Bundle;
import android.widget.ListView;
import android.widget.TextView;

import com.jallenia.weddar.R;
import com.jallenia.weddar.Utils.Constants;
import com.jallenia.weddar.Utils.StatisticsItem;
import com.jallenia.weddar.adapters.StatisticsAdapter;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;

public class StatisticsScreen extends Activity {

	@Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        
        setContentView(R.layout.statistics);
        
        setTitle(getString(R.string.titlebar_weddar) + " - "+ getString(R.string.titlebar_statistics));

        ListView statistics_list = (ListView) findViewById(R.id.statistics_ss_list);

        ArrayList<StatisticsItem> siItems = new ArrayList<StatisticsItem>();
        Intent thisIntent = getIntent();

        // The 0 default is used only if the key holds a value that is not an int, because hasExtra
        // has already confirmed the key is there.
        if(thisIntent.hasExtra(Constants.EXTRA_STATS_COLD)){
        	siItems.add(new StatisticsItem(Constants.CONDITION_COLD, thisIntent.getIntExtra(Constants.EXTRA_STATS_COLD, 0)));
        }

        if(thisIntent.hasExtra(Constants.EXTRA_STATS_COOL)){
        	siItems.add(new StatisticsItem(Constants.CONDITION_COOL, thisIntent.getIntExtra(Constants.EXTRA_STATS_COOL, 0)));
        }
        
        if(thisIntent.hasExtra(Constants.EXTRA_STATS_FREEZING)){
        	siItems.add(new StatisticsItem(Constants.CONDITION_FREEZING, thisIntent.getIntExtra(Constants.EXTRA_STATS_FREEZING, 0)));
        }
        
        if(thisIntent.hasExtra(Constants.EXTRA_STATS_GOOD)){
        	siItems.add(new StatisticsItem(Constants.CONDITION_GOOD, thisIntent.getIntExtra(Constants.EXTRA_STATS_GOOD, 0)));
        }
        
        if(thisIntent.hasExtra(Constants.EXTRA_STATS_GREAT)){
        	siItems.add(new StatisticsItem(Constants.CONDITION_GREAT, thisIntent.getIntExtra(Constants.EXTRA_STATS_GREAT, 0)));
        }
        
        if(thisIntent.hasExtra(Constants.EXTRA_STATS_HELL)){
        	siItems.add(new StatisticsItem(Constants.CONDITION_HELL, thisIntent.getIntExtra(Constants.EXTRA_STATS_HELL, 0)));
        }
        
        if(thisIntent.hasExtra(Constants.EXTRA_STATS_HOT)){
        	siItems.add(new StatisticsItem(Constants.CONDITION_HOT, thisIntent.getIntExtra(Constants.EXTRA_STATS_HOT, 0)));
        }
        
        if(thisIntent.hasExtra(Constants.EXTRA_STATS_OK)){
        	siItems.add(new StatisticsItem(Constants.CONDITION_OK, thisIntent.getIntExtra(Constants.EXTRA_STATS_OK, 0)));
        }
        
        if(thisIntent.hasExtra(Constants.EXTRA_STATS_PERFECT)){
        	siItems.add(new StatisticsItem(Constants.CONDITION_PERFECT, thisIntent.getIntExtra(Constants.EXTRA_STATS_PERFECT, 0)));
        }
        
        // Sorting the StatisticsItem list according to 'numReports' in each item
        Collections.sort(siItems, new ConditionsComparator());
        // Reversing the stable ascending sort puts ties in reverse insertion order. For example,
        // COLD 3, HOT 7 and OK 3 sort to COLD 3, OK 3, HOT 7, which reverses to HOT 7, OK 3, COLD
        // 3.
        Collections.reverse(siItems);

        statistics_list.setAdapter(new StatisticsAdapter(this, siItems));        	    	

    	Typeface font1 = Typeface.createFromAsset(getAssets(), Constants.FONT_WEDDAR);
    	TextView tv_title = (TextView) findViewById(R.id.tv_ss_title);
    	tv_title.setTypeface(font1);        	          
        
	}
    
    /**
     * Orders items ascending by their report count, delegating to the compareTo of the value that
     * getNumReports returns.
     */
    private static class ConditionsComparator implements Comparator<StatisticsItem>{
    	
    	public int compare(StatisticsItem o1, StatisticsItem o2){
    		return o1.getNumReports().compareTo(o2.getNumReports());    		
    	}    	
    }    
}
