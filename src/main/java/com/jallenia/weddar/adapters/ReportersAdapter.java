/*
 * Shows a list of reporters mixed with letter header rows, and each entry picks its layout through
 * isTitle. Header entries show one title letter. Reporter entries show the username, a rank label
 * worked out by comparing the points total with thresholds from Constants, and a photo passed to a
 * shared DrawableManager. Every call inflates a fresh row, since a recycled view could have either
 * layout.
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
import com.jallenia.weddar.Utils.Constants;
import com.jallenia.weddar.Utils.DrawableManager;
import com.jallenia.weddar.Utils.ReporterItem;

import java.util.ArrayList;

/*
*
* This class is an adapter class for every user on reporters list
*
*/


public class ReportersAdapter extends BaseAdapter {
	// Variables
	private LayoutInflater mInflater;
	private ArrayList<ReporterItem> riItems = null;
		
	//Class for Drawable Manager
	DrawableManager dm = new DrawableManager();
	
	//Constructor
	public ReportersAdapter( Context c, ArrayList<ReporterItem> ri_Items ) {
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

	/**
	 * @param position of the object in adapter
	 */
	@Override
	public View getView( int position, View convertView, ViewGroup parent ) {
	     ViewHolderTitle holderTitle;
	     ViewHolder holder;
	      
	     // The item itself decides the layout, so headers and reporters share one list and one
	     // position index, and a header takes up a position like any other row.
	     if( riItems.get( position ).isTitle() ) {
	    	 convertView = mInflater.inflate( R.layout.reporters_header, null, false );
	    		 
	    	 // Get components from reporters_header.xml
	    	 holderTitle = new ViewHolderTitle();
	    	 holderTitle.letter = ( TextView ) convertView.findViewById( R.id.tv_rh_letter );
	    		  
	    	 convertView.setTag( holderTitle );
	    	 
	    	 // Fill in components with data
		     holderTitle.letter.setText( riItems.get( position ).getTitleLetter() );		     
	     }
	     else {
	    	 convertView = mInflater.inflate( R.layout.reporters_item, null, false);
	    		 
	    	 // Get components from reporters_item.xml
	    	 holder = new ViewHolder();
	    	 holder.username = ( TextView ) convertView.findViewById( R.id.tv_ri_username );
	    	 holder.rank = ( TextView ) convertView.findViewById( R.id.tv_ri_rank );
	    	 holder.photo = ( ImageView ) convertView.findViewById( R.id.iv_ri_avatar );
	    	
	    	 convertView.setTag( holder );
	    	 
	    	 // Fill in components with data
		     holder.username.setText( riItems.get( position ).getUsername() );
		     
		     // The thresholds are tested from the lowest up and the first match wins. Points below
		     // RANK_WEDDAR_REPORTER show rookie. Points equal to RANK_WEDDAR_REPORTER fail that
		     // test and show reporter. Anything at or above RANK_WEDDAR_GOD shows god.
		     int points = riItems.get( position ).getPoints();
		     
		     if(points < Constants.RANK_WEDDAR_REPORTER) {
		    	 holder.rank.setText( R.string.ranking_rookie );
		     }
		     else if(points < Constants.RANK_WEDDAR_SPECIALIST) {
		    	 holder.rank.setText( R.string.ranking_reporter );
		     }
		     else if(points < Constants.RANK_WEDDAR_MAKER) {
		    	 holder.rank.setText( R.string.ranking_specialist );
		     }
		     else if(points < Constants.RANK_WEDDAR_GOD) {
		    	 holder.rank.setText( R.string.ranking_maker );
		     }
		     else if(points >= Constants.RANK_WEDDAR_GOD) {
		    	 holder.rank.setText( R.string.ranking_god );
		     }
		     else
		    	 holder.rank.setText( R.string.ranking_rookie );

		     // Only reporter rows load a photo; header rows have no image view.
		     dm.fetchDrawableOnThread(riItems.get(position).getPhoto_url(), holder.photo);
	     }

	     return convertView;
	}
	
	
	/**
	 * Holder for matching data items with main components
	 *
	 */
	class ViewHolderTitle {
		TextView letter;
	}
	
	/**
	 * Holder for matching data items with main components
	 *
	 */
	class ViewHolder {
		TextView username;
		TextView rank;
		ImageView photo;
	}
	

}
