// Stand-in for the Unity player's activity (Unity can't be had here): a plain Activity that the
// plug-in's notifications open.
package com.unity3d.player;

import android.app.Activity;

/**
 * Empty here; Unity's class starts its player activity and finishes.
 */
public class UnityPlayerProxyActivity extends Activity {
}
