// Stand-in for the overlay library's MarkerRenderer (the library is not served here): gives the
// drawable to show for an item, or null for the overlay's default marker.
package de.android1.overlaymanager;

import android.graphics.drawable.Drawable;

public interface MarkerRenderer {
	Drawable render(ManagedOverlayItem item, Drawable defaultMarker, int bitState);
}
