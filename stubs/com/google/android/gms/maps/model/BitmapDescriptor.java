// Stand-in for Google Maps' BitmapDescriptor (play-services-maps): a drawable resource id or a bitmap.
package com.google.android.gms.maps.model;

import android.graphics.Bitmap;
import android.widget.ImageView;

public final class BitmapDescriptor {
    private final int resourceId;
    private final Bitmap bitmap;

    BitmapDescriptor(int resourceId, Bitmap bitmap) {
        this.resourceId = resourceId;
        this.bitmap = bitmap;
    }

    /** Not in the served API: shows the image in a marker's view. */
    public void applyTo(ImageView view) {
        if (bitmap != null)
            view.setImageBitmap(bitmap);
        else
            view.setImageResource(resourceId);
    }
}
