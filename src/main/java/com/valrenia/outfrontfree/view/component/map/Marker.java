/*
 * Map marker that is centred on its position by default and carries a data object that callers can
 * read back.
 */
package com.valrenia.outfrontfree.view.component.map;

import org.osmdroid.views.MapView;

public class Marker extends org.osmdroid.views.overlay.Marker
{
    Object data;

    public Marker(MapView mapView, Object data)
    {
        super(mapView);

        this.data=data;
        setAnchor(0.5F,0.5F);
    }

    public Object getData()
    {
        return data;
    }
}
