// Stand-in for Play services' CameraUpdate (maps): a camera move, turned into a CameraPosition against the map's
// current position and view size.
package com.google.android.gms.maps;

import com.google.android.gms.maps.model.CameraPosition;

public final class CameraUpdate {

    interface Move {
        CameraPosition from(CameraPosition current, int width, int height);
    }

    private final Move move;

    CameraUpdate(Move move) {
        this.move = move;
    }

    CameraPosition apply(CameraPosition current, int width, int height) {
        return move.from(current, width, height);
    }
}
