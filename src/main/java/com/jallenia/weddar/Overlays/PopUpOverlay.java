/*
 * Builds a map overlay for one report whose marker is a bitmap composed when it is rendered. The
 * bitmap holds a background chosen by modifier count, then one icon for each active weather
 * modifier, or a details label when there is no cloudy modifier. The caller sets the report with
 * setRepItem and then calls drawPopup, which does nothing while no report is set. Each drawPopup
 * call creates another overlay through the overlay manager at the report's position. The renderer
 * reads the repItem field each time it runs, so replacing the report later changes what that
 * overlay draws.
 */
package com.jallenia.weddar.Overlays;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;

import com.google.android.maps.GeoPoint;
import com.google.android.maps.MapView;
import com.jallenia.weddar.R;
import com.jallenia.weddar.Utils.ReportItem;
import com.jallenia.weddar.Utils.Utils;

import de.android1.overlaymanager.ManagedOverlay;
import de.android1.overlaymanager.ManagedOverlayItem;
import de.android1.overlaymanager.MarkerRenderer;
import de.android1.overlaymanager.OverlayManager;

// Draws the details pop-up of a report item on the map.
public class PopUpOverlay {
	OverlayManager overlayManager;
	ReportItem repItem = null;
	Context ctx;
	MapView mapView;
	/**
	 * Extra pixels added to the composed bitmap's height, on top of the marker and pop-up heights.
	 */
	static final int VERT_SEP_POPUP=5;
	
	public PopUpOverlay(OverlayManager overlayManager, Context ctx, MapView mapView){
		this.overlayManager = overlayManager;
		this.ctx = ctx;
		this.mapView = mapView;
	}
	
	


	public ReportItem getRepItem() {
		return repItem;
	}


	public void setRepItem(ReportItem repItem) {
		this.repItem = repItem;
	}


	public void drawPopup(){
		if(repItem != null)
			drawPopUpOverlay();
	}
	
	private void drawPopUpOverlay(){
		
		Utils.debugFunc("drawPopUpOverlay called");
		
		Drawable popupDrawable = ctx.getResources().getDrawable(R.drawable.map_good);
		ManagedOverlay popupOverlay = overlayManager.createOverlay(popupDrawable);
		// Report coordinates are decimal degrees scaled to microdegrees, and the cast truncates
		// toward zero.
		popupOverlay.createItem(
				new GeoPoint((int)(repItem.getLatitude() * 1000000), (int)(repItem.getLongitude() * 1000000)));

		// The marker is replaced by the pop-up background with the modifier icons drawn on it.
		popupOverlay.setCustomMarkerRenderer(new MarkerRenderer(){

			@Override
			public Drawable render(ManagedOverlayItem item,
					Drawable defaultMarker, int bitState) {

				BitmapDrawable d = (BitmapDrawable)defaultMarker;
				Drawable popup = null;
				
				// Counts 1 to 4 each pick a background sized for that many icons; 0 or any larger
				// count falls to the plain details background.
				switch(repItem.getNumModifiers()){
				case 1:
					popup=ctx.getResources().getDrawable(R.drawable.popup1);
					break;
				case 2:
					popup=ctx.getResources().getDrawable(R.drawable.popup2);
					break;
				case 3:
					popup=ctx.getResources().getDrawable(R.drawable.popup3);
					break;
				case 4:
					popup=ctx.getResources().getDrawable(R.drawable.popup4);
					break;
				default:
					popup=ctx.getResources().getDrawable(R.drawable.popup_details);					
				}
				
				int sizeW = 0, sizeH = 0, middleHorizontal = 0;
				int modifierGap = 8;
				
				// Only the marker's height is kept; its width is overwritten by the pop-up width
				// next, so the bitmap is exactly as wide as the background.
				sizeW = d.getMinimumWidth();
				sizeH = d.getMinimumHeight();
				BitmapDrawable popupB = (BitmapDrawable)popup;
				sizeW = popupB.getMinimumWidth();
				// Example: a 30 px marker and a 60 px pop-up give sizeH = 30 + 60 + 5 = 95. The
				// pop-up is drawn at the top, which leaves the lower 35 px of the new bitmap
				// transparent so the pop-up sits above the point.
				sizeH += popupB.getMinimumHeight() + VERT_SEP_POPUP;
				middleHorizontal = sizeW/2;
				
				Bitmap bOverlayed = Bitmap.createBitmap(sizeW, sizeH, Bitmap.Config.ARGB_8888);			
				
				Paint normalPaint = new Paint();
				// Opaque white, used both for the bitmaps and for the label text.
				normalPaint.setARGB(255,255,255,255);
				
				// Setup our canvas from this bitmap that will be returned. 
				Bitmap bitmapPopUp = popupB.getBitmap();
				Canvas canvas = new Canvas(bOverlayed);
				
				// Draw popup
				canvas.drawBitmap(bitmapPopUp,0,0,normalPaint);
				
				// Draw first condition.
				int posMod = 25;
				// Draw elements
				if(repItem.getCloudy_modifier() > 0){
					switch(repItem.getCloudy_modifier()){
					case 1:
						bitmapPopUp = ((BitmapDrawable)ctx.getResources().getDrawable(R.drawable.map_cloudy_1)).getBitmap();
						break;
					case 2:
						bitmapPopUp = ((BitmapDrawable)ctx.getResources().getDrawable(R.drawable.map_cloudy_2)).getBitmap();
						break;
					case 3:
						bitmapPopUp = ((BitmapDrawable)ctx.getResources().getDrawable(R.drawable.map_cloudy_3)).getBitmap();
						break;
					}
					// Icons run left to right from x=25. Each one advances posMod by its width
					// plus modifierGap, e.g. 25, then 73 after a 40 px icon.
					canvas.drawBitmap(bitmapPopUp,posMod,10,normalPaint);
					posMod += bitmapPopUp.getWidth()+modifierGap;
				}
				else{
					// With no cloudy icon, the first slot holds the white 28 px label with its
					// baseline at y=38, and posMod is not advanced.
					String detailsText = ctx.getString(R.string.details);
					normalPaint.setAntiAlias(true);
					normalPaint.setTextSize(28);
					canvas.drawText(detailsText, posMod, 38, normalPaint);
				}
				
				// Rainy, snowy and windy follow in that order, each drawn at the current posMod,
				// 10 px from the top.
				if(repItem.getRainy_modifier() > 0){
					switch(repItem.getRainy_modifier()){
					case 1:
						bitmapPopUp = ((BitmapDrawable)ctx.getResources().getDrawable(R.drawable.map_rainy_1)).getBitmap();
						break;
					case 2:
						bitmapPopUp = ((BitmapDrawable)ctx.getResources().getDrawable(R.drawable.map_rainy_2)).getBitmap();
						break;
					case 3:
						bitmapPopUp = ((BitmapDrawable)ctx.getResources().getDrawable(R.drawable.map_rainy_3)).getBitmap();
						break;
					}
					canvas.drawBitmap(bitmapPopUp,posMod,10,normalPaint);
					posMod += bitmapPopUp.getWidth()+modifierGap;
				}
				if(repItem.getSnowy_modifier() > 0){
					switch(repItem.getSnowy_modifier()){
					case 1:
						bitmapPopUp = ((BitmapDrawable)ctx.getResources().getDrawable(R.drawable.map_snowy_1)).getBitmap();
						break;
					case 2:
						bitmapPopUp = ((BitmapDrawable)ctx.getResources().getDrawable(R.drawable.map_snowy_2)).getBitmap();
						break;
					case 3:
						bitmapPopUp = ((BitmapDrawable)ctx.getResources().getDrawable(R.drawable.map_snowy_3)).getBitmap();
						break;
					}
					canvas.drawBitmap(bitmapPopUp,posMod,10,normalPaint);
					posMod += bitmapPopUp.getWidth()+modifierGap;
				}
				if(repItem.getWindy_modifier() > 0){
					switch(repItem.getWindy_modifier()){
					case 1:
						bitmapPopUp = ((BitmapDrawable)ctx.getResources().getDrawable(R.drawable.map_windy_1)).getBitmap();
						break;
					case 2:
						bitmapPopUp = ((BitmapDrawable)ctx.getResources().getDrawable(R.drawable.map_windy_2)).getBitmap();
						break;
					case 3:
						bitmapPopUp = ((BitmapDrawable)ctx.getResources().getDrawable(R.drawable.map_windy_3)).getBitmap();
						break;
					}
					canvas.drawBitmap(bitmapPopUp,posMod,10,normalPaint);
					posMod += bitmapPopUp.getWidth()+modifierGap;
				}
				
				BitmapDrawable bd = new BitmapDrawable(bOverlayed);
				// Centres the bitmap horizontally on the item and puts its bottom edge on the
				// point: a 120 px wide, 95 px tall bitmap spans x from -60 to 60 and y from -95 to
				// 0.
				bd.setBounds(-sizeW/2, -sizeH, middleHorizontal, 0);
				
				return bd;
			}
		});
	}

}
