package com.jallenia.weddar.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.jallenia.weddar.R;
import com.jallenia.weddar.Utils.RequestItem;

import java.util.ArrayList;

/*
 *
 * This class is an adapter class for every request item on the requests list
 *
 */

public class RequestsAdapter extends BaseAdapter {
	
	private LayoutInflater mInflater;
	private ArrayList <RequestItem> riItems = null;
	
	//Constructor
	public RequestsAdapter( Context c, ArrayList<RequestItem> ri_Items ) {
		
		riItems = ri_Items;
		mInflater = LayoutInflater.from( c );
	}
	
	@Override
	public int getCount() {
		return riItems.size();
	}

	@Override
	public Object getItem( int position ) {
		return position;
	}

	@Override
	public long getItemId( int position ) {
		return position;
	}

	@Override
	public View getView( int position, View convertView, ViewGroup parent ) {
		
		// Each row is inflated new and convertView is ignored, so no holder is carried over
		// between rows.
		convertView = mInflater.inflate( R.layout.request_item, null, false);

	    ViewHolder  holder = new ViewHolder();
  
	    holder.locationName =  ( TextView ) convertView.findViewById( R.id.ri_tv_location_name );
	  
	    convertView.setTag(holder);
	 
	    // Prefer the specific location name when it is long enough
	    if( riItems.get(position).getLocation_name_specific().length() > 2) {
		    // The specific name is used only when it is longer than two characters, e.g. "Pier"
		    // but not "N1". It must not be null, or length() throws.
		    holder.locationName.setText( riItems.get(position).getLocation_name_specific() );
	    }
	    else {
		    holder.locationName.setText( riItems.get(position).getLocation_name() );
	    }


	     return convertView;
	}
	
	
    // ----- Holder for matching data items with main components
	class ViewHolder {
		
		TextView locationName;
	}
}
