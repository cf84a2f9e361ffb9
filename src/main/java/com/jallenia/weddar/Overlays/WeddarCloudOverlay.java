/*
 * Draws one weather report as a cloud icon on a Google map, faded by the report's age, and toggles
 * a dark info box above it when a tap lands near the point. Construction fixes the position, the
 * icons and the fade; the add methods for modifiers then raise numModifiers, which widens the box.
 * onTap decides a hit with a zoom-dependent tolerance and flips drawClickBox, and draw reads that
 * flag on the next map redraw. Coordinates are stored already in microdegrees and are only
 * truncated with intValue, never scaled.
 */
package com.jallenia.weddar.Overlays;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.RectF;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;

import com.google.android.maps.GeoPoint;
import com.google.android.maps.MapView;
import com.google.android.maps.Overlay;
import com.google.android.maps.Projection;

import de.android1.overlaymanager.OverlayManager;

import java.util.Date;

public class WeddarCloudOverlay extends Overlay{
    /**
     * Held in microdegrees, unlike the decimal degrees that the other overlays take.
     */
    Double latitude, longitude; 
    
    Drawable cloudIcon, extraStatusIcon, arrowIcon;
	Drawable cloudyIcon, rainyIcon, snowyIcon, windyIcon;
	OverlayManager overlayManager;

    
	/**
	 * Set only when an extra status icon is supplied; taps toggle the box only then.
	 */
	boolean hasExtraStatus = false; 
	long timestamp = 0;
	int transparency = 255;
	
    private final int mRadius;
    boolean drawClickBox = false;
    
    // Extra modifiers 
	boolean hasCloudyMod = false;
	boolean hasRainyMod = false;
	boolean hasSnowyMod = false;
	boolean hasWindyMod = false;
	/**
	 * Raised by one on every add call for a modifier, so calling the same one twice counts twice;
	 * draw uses it to size the box.
	 */
	int numModifiers = 0;
	
    public WeddarCloudOverlay(Double latitude, Double longitude, Drawable cloudIcon, long timestamp, OverlayManager overlayManager){
    	this.mRadius = 5;
    	this.latitude = latitude;
    	this.longitude = longitude;
    	this.cloudIcon = cloudIcon;
    	this.timestamp = timestamp;
    	this.overlayManager = overlayManager;

    	calculateCloudTransparency();    	    
    }
    
    public WeddarCloudOverlay(Double latitude, Double longitude, Drawable cloudIcon, Drawable extraStatusIcon, Drawable arrowIcon, long timestamp, OverlayManager overlayManager){
    	this.mRadius = 5;
    	this.latitude = latitude;
    	this.longitude = longitude;
    	this.cloudIcon = cloudIcon;
    	this.extraStatusIcon = extraStatusIcon;
    	this.arrowIcon = arrowIcon;
    	this.timestamp = timestamp;
    	this.hasExtraStatus = true;
    	this.overlayManager = overlayManager;
    	
    	calculateCloudTransparency();
    }
    
    /**
     * The timestamp is in seconds. The report's age is counted in whole hours, across midnight
     * and days. An age of 1 to 4 hours lowers alpha by 51 per hour. An age under 1 hour or of 5+
     * hours stays at 255. The value is computed only at construction.
     */
    private void calculateCloudTransparency(){
    	Date date1 = new Date(timestamp*1000);
		Date now = new Date();
		transparency = 255;
		// Integer division truncates, so a report 1 h 59 min old gives 1 and alpha 204. Math.abs
		// makes a timestamp in the future fade the same as one in the past.
		int time_diff = (int) Math.abs((now.getTime() - date1.getTime()) / 3600000);
		
		switch(time_diff)
		{
		case 1:
			transparency = 204;
			break;
		case 2:
			transparency = 153;
			break;
		case 3:
			transparency = 102;
			break;
		case 4:
			transparency = 51;
			break;
		default:
			break;
		}
    }
    
    public boolean isHasExtraStatus() {
		return hasExtraStatus;
	}

	public void addCloudyMod(Drawable icon){
		this.cloudyIcon = icon;
		this.hasCloudyMod = true;
		numModifiers++;
	}
	public void addRainyMod(Drawable icon){
		this.rainyIcon = icon;
		this.hasRainyMod = true;
		numModifiers++;
	}
	public void addWindyMod(Drawable icon){
		this.windyIcon = icon;
		this.hasWindyMod = true;
		numModifiers++;
	}
	public void addSnowyMod(Drawable icon){
		this.snowyIcon = icon;
		this.hasSnowyMod = true;
		numModifiers++;
	}
	public void addCloudDrawable(Drawable icon){
		this.cloudIcon = icon;
	}
	public void addExtraStatusDrawable(Drawable icon){
		this.extraStatusIcon = icon;
		this.hasExtraStatus = true;
	}
	/**
	 * New values must be in microdegrees, because onTap and draw use them without scaling.
	 */
	public void setLocation(Double lat, Double longitude)
	{
		this.latitude = lat;
		this.longitude = longitude;
	}

	@Override
   public boolean onTap(GeoPoint p, MapView mapView){
		
		GeoPoint pt = null;
		boolean res = true;
		// Stored values are used as microdegrees directly; intValue drops any fraction.
		pt = new GeoPoint(this.latitude.intValue(), this.longitude.intValue());
		
		int long_diff = Math.abs(pt.getLongitudeE6() - p.getLongitudeE6());
		int lat_diff = Math.abs(pt.getLatitudeE6() - p.getLatitudeE6());
		// Used for zoom levels that have no case below, such as 1, 2 or anything above 22.
		int tapTolerance = 4000000;
		
		// Tap tolerance (in E6 degrees) for the current zoom level
		switch(mapView.getZoomLevel())
		{
		case 3:
			tapTolerance = 2900000;
			break;
		case 4:
			tapTolerance = 400000;
			break;
		case 5:
			tapTolerance = 280000;
			break;			
		case 6:
			tapTolerance = 244000;
			break;			
		case 7:
			tapTolerance = 140000;
			break;			
		case 8:
			tapTolerance = 120000;
			break;			
		case 9:
			tapTolerance = 115000;
			break;			
		case 10:
			tapTolerance = 110000;
			break;			
		case 11:
			tapTolerance = 300000;
			break;	
		case 12:
			tapTolerance = 100000;
			break;			
		case 13:
			tapTolerance = 50000;
			break;			
		case 14:
			tapTolerance = 15000;
			break;			
		// Example: at zoom 15 the tap must fall within 9000 microdegrees, or 0.009 degrees, on
		// each axis.
		case 15:
			tapTolerance = 9000;
			break;			
		case 16:
			tapTolerance = 3000;
			break;			
		case 17:
			tapTolerance = 2000;
			break;			
		case 18:
			tapTolerance = 1100;
			break;			
		case 19:
			tapTolerance = 600;
			break;			
		case 20:
			tapTolerance = 400;
			break;			
		case 21:
			tapTolerance = 250;
			break;			
		case 22:
			tapTolerance = 150;
			break;			
		default:
			break;					
		}
				
		// The tap must fall inside a square of half-width tapTolerance on both axes. A hit is
		// consumed even without extra status. A miss returns false.
		if ((lat_diff < tapTolerance) && (long_diff < tapTolerance)){	
			if(hasExtraStatus)					
				drawClickBox = !drawClickBox;
		}		
		else 
		{
			res = false;
		}		
		return res;
	}
	
    @Override
    public void draw(Canvas canvas, MapView mapView, boolean shadow){
		GeoPoint pt = null;
        Projection projection = mapView.getProjection();
        Point device_point;
        // Draw the cloud icon, more transparent the older the report is.
        if (shadow == false) {
                    	
        	pt = new GeoPoint(this.latitude.intValue(), this.longitude.intValue());
        	device_point = new Point();
    	
        	// Convert from geopoint in the drawing area ( non-logical ones)
        	projection.toPixels(pt, device_point);
    	
        	Paint paint = new Paint();
        	Bitmap bitmapCloud;
        	// The cloud and the extra status icon are both drawn with this paint, so both take the
        	// age-based alpha.
        	paint.setARGB(transparency,50,50,50);
        	    	
        	bitmapCloud = ((BitmapDrawable)cloudIcon).getBitmap();	
        	// Puts the icon's bottom centre on the point: a 48x48 icon at pixel (200,300) is drawn
        	// from (176,252).
        	canvas.drawBitmap(bitmapCloud, device_point.x - bitmapCloud.getWidth()/2, device_point.y - bitmapCloud.getHeight(), paint);
        		        	
        	if(hasExtraStatus){
        		Bitmap extraStatusBitmap = ((BitmapDrawable)extraStatusIcon).getBitmap();
        		// The offset uses the cloud's size, so the status icon shares the cloud's top-left
        		// corner.
        		canvas.drawBitmap(extraStatusBitmap, device_point.x - bitmapCloud.getWidth()/2, device_point.y - bitmapCloud.getHeight(), paint);
        	}
        	
        	if(drawClickBox == true){
            	// Set only after both icons are drawn, so the near-opaque box colour does not
            	// change how the icons look.
            	paint.setARGB(235, 10, 10, 10);

            	// The box's half-width grows by 16 px for each modifier
            	int rectSize = bitmapCloud.getWidth()/2 + (numModifiers + 1) * 16; 
				// The box runs from 40 px to 4 px above the icon's top, so it is 36 px tall.
				// Example: a 48 px icon with 2 modifiers gives rectSize 24 + 48 = 72, which makes
				// a box 144 px wide.
				RectF rectF = new RectF(
        				device_point.x - rectSize,
        				device_point.y - (bitmapCloud.getHeight() + 40),
        				device_point.x + rectSize,
        				device_point.y - (bitmapCloud.getHeight() + 4)
        				);
        		canvas.drawRoundRect(rectF, 4, 4, paint);
        		
        		// A cloud made without an arrow icon draws its box without the arrow.
        		if(arrowIcon != null){
        			Paint arrowPaint = new Paint();
        			Bitmap arrowBitmap = ((BitmapDrawable)arrowIcon).getBitmap();
        			// The arrow's top-left sits 39 px in from the box's right edge and 39 px above
        			// the icon top, near the box's right end.
        			canvas.drawBitmap(arrowBitmap, device_point.x + rectSize - 39, device_point.y - bitmapCloud.getHeight() - 39, arrowPaint); 
        		}
        	}
        		        	
        }                
        // Runs for both shadow passes, but only the non-shadow pass draws the cloud.
        super.draw(canvas, mapView, shadow);
    }

}
