/*
 * An osmdroid tile source that turns a tile index into a URL made of the base URL, the letter a,
 * the tile's quadkey, the file ending and a fixed query.
 */
package com.valrenia.outfrontfree.view.component.map;

import org.osmdroid.tileprovider.tilesource.OnlineTileSourceBase;
import org.osmdroid.util.MapTileIndex;

public class SatelliteTileSource extends OnlineTileSourceBase{

    public SatelliteTileSource(String aName, int aZoomMinLevel, int aZoomMaxLevel, int aTileSizePixels, String aImageFilenameEnding, String... aBaseUrl) {
        super(aName, aZoomMinLevel, aZoomMaxLevel, aTileSizePixels, aImageFilenameEnding, aBaseUrl);
    }

    @Override
    public String getTileURLString( long tile_id ){
        return  getBaseUrl() +     "a" + quadKeyForTileIndex(tile_id) + mImageFilenameEnding + "?g=15";
    }

    public String quadKeyForTileIndex( long tile_id ){

        final int zoom = MapTileIndex.getZoom( tile_id);
        final int tile_x = MapTileIndex.getX( tile_id);
        final int tile_y = MapTileIndex.getY( tile_id);
        final StringBuffer quad_key = new StringBuffer();

        // Walks the zoom bits from the most significant down, one digit per level: x bit adds 1, y
        // bit adds 2. Zoom 3, x=3, y=5 gives 2, 1, 3, so "213"; zoom 0 yields an empty key.
        for (int i = zoom; i > 0; i--) {
            int digit = 0;
            int mask = 1 << ( i -1);

            if ( (tile_x & mask) != 0)
                digit++;

            if ( (tile_y & mask) != 0)
                digit += 2;

            quad_key.append(digit);
        }
        return quad_key.toString();
    }
}
