/*
 * Renders report counts per weather condition as rows. Each StatisticsItem's condition code picks
 * a localized label and a large map icon, and its report count is shown beside them. The Context
 * is kept so the label strings can be resolved, and each call inflates a new statistics_item row.
 */
package com.jallenia.weddar.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.jallenia.weddar.R;
import com.jallenia.weddar.Utils.Constants;
import com.jallenia.weddar.Utils.StatisticsItem;

import java.util.ArrayList;

/*
*
* This class is an adapter class for every statistics item on stats list
*
*/


public class StatisticsAdapter extends BaseAdapter {
	// Variables
	private Context ctx = null;
	private LayoutInflater mInflater;
	private ArrayList<StatisticsItem> siItems = null;

	
	//Constructor
	public StatisticsAdapter( Context c, ArrayList<StatisticsItem> si_Items ) {
			ctx = c;
			siItems = si_Items;
			mInflater = LayoutInflater.from( ctx );
	}

	
	@Override
	public int getCount() {
		return siItems.size();
	}

	@Override
	public Object getItem( int position ) {
		return position;
	}

	@Override
	public long getItemId( int position ) {
		return position;
	}

	/**
	 * @param position of the object in adapter
	 */
	@Override
	public View getView( int position, View convertView, ViewGroup parent ) {

		// A fresh row per call means convertView is never reused, so each row's icon starts from
		// the layout's default before the switch sets it.
		convertView = mInflater.inflate( R.layout.statistics_item, null, false);
		ViewHolder  holder = new ViewHolder();
		 
		// Get components from statistics_item.xml
		holder.conditionName = ( TextView ) convertView.findViewById( R.id.tv_si_condition_name );
		holder.numReports = ( TextView ) convertView.findViewById( R.id.tv_si_num_reports );
	    		  
		convertView.setTag( holder );
	    	 
	    // Fill in components with data
		String condAux = "";
			// Case labels must be compile-time constants, so the CONDITION_ values have to stay
			// constant expressions of the type getCondition returns. Each matching case sets the
			// label text and puts its icon at the left of the condition name; the three zeros
			// leave the top, right and bottom drawables empty.
			switch( siItems.get( position ).getCondition() ) {
				case Constants.CONDITION_HELL:
					condAux = ctx.getString( R.string.hell);
					holder.conditionName.setCompoundDrawablesWithIntrinsicBounds(R.drawable.map_hell_big, 0,0,0);
					break;
				case Constants.CONDITION_HOT:
					condAux = ctx.getString( R.string.hot);
					holder.conditionName.setCompoundDrawablesWithIntrinsicBounds(R.drawable.map_hot_big, 0,0,0);
					break;
				case Constants.CONDITION_PERFECT:
					condAux = ctx.getString( R.string.perfect);
					holder.conditionName.setCompoundDrawablesWithIntrinsicBounds(R.drawable.map_perfect_big, 0,0,0);
					break;
				case Constants.CONDITION_GREAT:
					condAux = ctx.getString( R.string.great);
					holder.conditionName.setCompoundDrawablesWithIntrinsicBounds(R.drawable.map_great_big, 0,0,0);
					break;
				case Constants.CONDITION_GOOD:
					condAux = ctx.getString( R.string.good);
					holder.conditionName.setCompoundDrawablesWithIntrinsicBounds(R.drawable.map_good_big, 0,0,0);
					break;
				case Constants.CONDITION_OK:
					condAux = ctx.getString( R.string.ok );
					holder.conditionName.setCompoundDrawablesWithIntrinsicBounds(R.drawable.map_ok_big, 0,0,0);
					break;
				case Constants.CONDITION_COOL:
					condAux = ctx.getString( R.string.cool );
					// COOL is paired with the map_fresh_big icon.
					holder.conditionName.setCompoundDrawablesWithIntrinsicBounds(R.drawable.map_fresh_big, 0,0,0);
					break;
				case Constants.CONDITION_COLD:
					condAux = ctx.getString( R.string.cold );
					holder.conditionName.setCompoundDrawablesWithIntrinsicBounds(R.drawable.map_cold_big, 0,0,0);
					break;
				case Constants.CONDITION_FREEZING:
					condAux = ctx.getString( R.string.freezing );
					holder.conditionName.setCompoundDrawablesWithIntrinsicBounds(R.drawable.map_freezing_big, 0,0,0);
					break;
			}
			
			// Depending on condition set text
			holder.conditionName.setText( condAux );
			
			// Holding the count as an Integer lets toString make its text; passing a plain int to
			// setText would be read as a string resource id instead.
			Integer numReportsAux = siItems.get( position ).getNumReports();
			holder.numReports.setText( numReportsAux.toString() );

	    return convertView;
	}
	
	
	/**
	 * Holder for matching data items with main components
	 *
	 */
	class ViewHolder {
		TextView conditionName;
		TextView numReports;
	}
	

}
