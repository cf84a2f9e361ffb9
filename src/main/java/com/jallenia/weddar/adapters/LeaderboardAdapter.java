/*
 * Turns a list of LeaderboardItem scores into leaderboard rows for an Android list view. getView
 * reuses a recycled row when the list offers one and finds its widgets through a ViewHolder stored
 * as the row's tag. It then writes the username, a 1-based place and the score, and hands the
 * photo URL to one DrawableManager shared by every row.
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
import com.jallenia.weddar.Utils.DrawableManager;
import com.jallenia.weddar.Utils.LeaderboardItem;

import java.util.ArrayList;

/*
*
* This class is an adapter class for every game score on the leaderboard
*
*/


public class LeaderboardAdapter extends BaseAdapter {
	// Variables
	private Context ctx = null;
	private LayoutInflater mInflater;
	/**
	 * Kept by reference, not copied, so the count and rows follow whatever the caller's list holds
	 * when the list view asks.
	 */
	private ArrayList<LeaderboardItem> lbItems = null;
	
	//Class for Drawable Manager
	DrawableManager dm = new DrawableManager();
	
	//Constructor
	public LeaderboardAdapter( Context c, ArrayList<LeaderboardItem> ld_Items ) {
			ctx = c;
			lbItems = ld_Items;
			mInflater = LayoutInflater.from( ctx );
	}

	
	@Override
	public int getCount() {
		return lbItems.size();
	}

	@Override
	public Object getItem( int position ) {
		// Returns the position index itself, boxed as an Integer, rather than the LeaderboardItem
		// stored there.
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
	     ViewHolder holder;
	      
	     // A null convertView means no recycled row is available, so a fresh row is inflated and
	     // its widgets are looked up once; a recycled row already carries its ViewHolder in its
	     // tag.
	     if( convertView == null ) {
	    		 convertView = mInflater.inflate( R.layout.leaderboard_item, null, false);
	    		 
	    		// Get components from leaderboard_item.xml
	    		 holder = new ViewHolder();
	    		 holder.username = ( TextView ) convertView.findViewById( R.id.lb_tv_username );
	    		 holder.position = ( TextView ) convertView.findViewById( R.id.lb_tv_position );
	    		 holder.score = ( TextView ) convertView.findViewById( R.id.lb_tv_score );
	    		 holder.photo = ( ImageView ) convertView.findViewById( R.id.lb_iv_photo );
	    	 
	    	 convertView.setTag( holder );
	     }
	     else {
	         holder = (ViewHolder) convertView.getTag();
	     }

	     // Fill in components with data
	     String pScore = Integer.toString(lbItems.get(position).getScore());
	    
	     holder.username.setText(lbItems.get(position).getUsername());
	     // Places are 1-based: the item at position 0 shows "1", and position 4 shows "5".
	     holder.position.setText( Integer.toString(position+1) );
	     holder.score.setText(pScore);
	     // Runs on every bind, recycled rows included, so the ImageView is handed the current
	     // item's photo URL each time.
	     dm.fetchDrawableOnThread(lbItems.get(position).getPhoto_url(), holder.photo);
	    
	     return convertView;
	}
	
	
	/**
	 * Holder for matching data items with main components
	 *
	 */
	class ViewHolder {
		TextView username;
		TextView position;
		TextView score;
		ImageView photo;
	}
	
}
