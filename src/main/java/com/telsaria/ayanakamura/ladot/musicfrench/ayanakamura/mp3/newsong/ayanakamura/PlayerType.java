/*
 * One constant, STREAM, the single handoff kind.
 */
package com.telsaria.ayanakamura.ladot.musicfrench.ayanakamura.mp3.newsong.ayanakamura;

/** How the screens hand tracks to the player; streaming is the only kind they use. */
public enum PlayerType {
    STREAM
}
