/*
 * Contract for an ad extension that sets up, shows, hides and moves ads and reports their display
 * size, on top of the shared lifecycle callbacks.
 */
package com.zenlevio.dawnofcivilization;

/**
 * Ad extension interface
 *
 */
public interface IAdExt extends IExtensionBase {

    public void setup();

    public void enable(int adOffset , int _posX, int _posY);

    public void disable(int adOffset);
    public void move(int adOffset, int posX, int posY);
    public void event(String eventID);
    public int getAdDisplayWidth(int adOffset);
    public int getAdDisplayHeight(int adOffset);
}
