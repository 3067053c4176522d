// Stand-in for the Marmalade engine's LoaderActivity: the engine is not rebuilt here.
package com.ideaworks3d.marmalade;

import android.app.Activity;

/**
 * The body is empty: unlike Marmalade's LoaderActivity, it loads and starts no native engine.
 */
public class LoaderActivity extends Activity {
}
