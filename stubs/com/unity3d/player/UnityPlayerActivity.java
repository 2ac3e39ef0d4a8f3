// Stand-in for Unity's UnityPlayerActivity, for the tests and the example only; a game brings the
// real one. UnitySendMessage logs what it is given instead of reaching a game object.
package com.unity3d.player;

import android.app.Activity;
import android.util.Log;

public class UnityPlayerActivity extends Activity {
    public void UnitySendMessage(String gameObject, String methodName, String message) {
        Log.i("Unity", "UnitySendMessage " + gameObject + "." + methodName + ": " + message);
    }
}
