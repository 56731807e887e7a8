package com.mivorio.dev603083.app646781;

import android.app.Application;

/**
 * The app's base Application; MivorioApplication builds its start on it.
 */
public class AirBopApplication extends Application {
}
