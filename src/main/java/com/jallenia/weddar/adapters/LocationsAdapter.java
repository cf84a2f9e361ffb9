/*
 * Binds LocationItem names into list rows and gives the first row its own layout so it can look
 * different from the rest. Each call inflates a new row and fills its single name text view.
 */
package com.jallenia.weddar.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.jallenia.weddar.R;
import com.jallenia.weddar.Utils.LocationItem;

import java.util.ArrayList;

/*
 *
 * This class is an adapter class for every location item on the locations list
 *
 */

public class LocationsAdapter extends BaseAdapter {
	
	private LayoutInflater mInflater;
	private ArrayList<LocationItem> liItems = null;
	
	//Constructor
	public LocationsAdapter( Context c, ArrayList<LocationItem> li_Items ) {
		
			liItems = li_Items;
			mInflater = LayoutInflater.from( c );
	}
	
	@Override
	public int getCount() {
		return liItems.size();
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
		
		 // A new row is inflated on every call instead of reusing convertView, so a first-row
		 // layout is never handed to a later position, and the reverse never happens either.
		 if( position == 0) {
			 
			 convertView = mInflater.inflate( R.layout.location_item_first_elem, null, false);
		 }
		 else {
			 convertView = mInflater.inflate( R.layout.location_item, null, false);
		 }
		
	     ViewHolder  holder = new ViewHolder();
	      
	     holder.name =  ( TextView ) convertView.findViewById( R.id.tv_li_location_name );

	     convertView.setTag(holder);
	     
		 // liItems must hold an item at this position; the list is the caller's own and is read at
		 // bind time.
		 holder.name.setText( liItems.get( position ).getName() );

	     return convertView;
	}
	
	
	/**
	 * Holder for matching data items with main components
	 *
	 */
	class ViewHolder {
		TextView name;
	}
}
