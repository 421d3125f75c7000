/*
 * With one constant, every stored or sent value decodes to STREAM.
 */
package com.jalterix.meditasimusikaudio;

/** Player mode preference. STREAM stays first: the PLAYER_TYPE extra is its ordinal, always 0. */
public enum PlayerType {
	STREAM
}
