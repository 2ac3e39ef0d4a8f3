// Stand-in for Unity's UnityPlayer, for the tests and the example only; a game brings the real one.
package com.unity3d.player;

import android.app.Activity;

public class UnityPlayer {
    public static Activity currentActivity;
}
