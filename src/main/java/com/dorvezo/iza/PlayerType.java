/*
 * Names the playback mode; STREAM is its only value.
 */
package com.dorvezo.iza;

/**
 * How audio is played. STREAM plays through AudioService.
 */
public enum PlayerType {
    STREAM
}
