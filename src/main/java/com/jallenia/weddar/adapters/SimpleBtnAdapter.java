/*
 * Turns a list of strings into rows of the simple_btn_elem layout, one label per row. The adapter
 * works on its own copy of the names and inflates a new row on every call.
 */
package com.jallenia.weddar.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.jallenia.weddar.R;

import java.util.ArrayList;

/*
 *
 * This class is an adapter class for every button item on a simple button list
 *
 */

public class SimpleBtnAdapter extends BaseAdapter {
	
	private LayoutInflater mInflater;
	private ArrayList <String> btnNames = null;
	
	//Constructor
	public SimpleBtnAdapter( Context c, ArrayList<String> btnNames ) {
		
			// clone makes a shallow copy, so adding or removing names in the caller's list
			// afterwards does not change what this adapter shows; the cast is unchecked.
			this.btnNames = ( ArrayList<String> ) btnNames.clone();
			mInflater = LayoutInflater.from( c );
	}
	
	@Override
	public int getCount() {
		return btnNames.size();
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
		
		convertView = mInflater.inflate( R.layout.simple_btn_elem, null, false);

	    ViewHolder  holder = new ViewHolder();
   
	    holder.name =  ( TextView ) convertView.findViewById( R.id.tv_simple_btn_text );
	    // The arrow image is looked up and kept in the holder, but nothing is set on it here, so
	    // it shows whatever the layout defines.
	    holder.arrowimg =  ( ImageView ) convertView.findViewById( R.id.btn_simple_btn_button );

	    convertView.setTag(holder);
	    holder.name.setText( btnNames.get(position) );

	    return convertView;
	}
	
	
	/**
	 * Holder for matching data items with main components
	 *
	 */
	class ViewHolder {
		TextView name;
		ImageView arrowimg; 
	}
}
