/*
 * Callbacks that Map sends on layout, touch down, move, release and two-finger rotation.
 */
package com.valrenia.outfrontfree.view.component.map;

public interface MapListener
{
    void mapReady();
    void mapMoved();
    void mapReleased();
    void mapTouched();
    void orientationChanged(Map map);
}
