package com.jalterix.meditasimusikaudio;

import android.app.Application;

/**
 * Stand-in for the push-notification SDK's Application base class, which cannot be had here.
 * It does nothing: AndromoApplication only extends it.
 */
public class AirBopApplication extends Application {
}
