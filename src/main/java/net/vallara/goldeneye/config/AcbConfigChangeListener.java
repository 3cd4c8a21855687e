/*
 * A no-argument callback that IAcbConfig sources accept and drop.
 */
package net.vallara.goldeneye.config;

public interface AcbConfigChangeListener {
    void onChanged();
}
