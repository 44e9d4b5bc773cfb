/*
 * Manager state, Free or Syncing, as getManagerStatus reports it.
 */
package com.pridevan.plugin.ble.data;

public enum BTManagerStatus {
    Free,
    Syncing
}
