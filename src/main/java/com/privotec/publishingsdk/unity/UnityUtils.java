/*
 * Delivers Java-side events to a Unity game object through UnityPlayer.UnitySendMessage. The
 * two-argument overload buffers (method, parameter) pairs in a shared static list while no
 * listener name is set. Once registerPsdkEventSystemGameObjectListener stores a name, the buffer
 * is replayed in arrival order, and later messages go straight to that object. The three-argument
 * overload calls Unity directly on the main looper thread. Otherwise it posts to the activity's UI
 * thread, finding the activity by reflection on UnityPlayer.currentActivity when _mainActivity is
 * unset.
 */
package com.privotec.publishingsdk.unity;

import android.app.Activity;
import android.os.Looper;
import android.util.Log;
import android.util.Pair;

import com.unity3d.player.UnityPlayer;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

public class UnityUtils {
    private static final String TAG = "UnityUtils";
    /**
     * Used only for runOnUiThread when a send comes from a background thread; filled lazily by
     * reflection if still null.
     */
    @SuppressWarnings("WeakerAccess")
    public static Activity _mainActivity;

    /**
     * While null, every message is queued; once set, messages bypass the queue.
     */
    private static String _unityGameObjectListnerName = null;
    private static List<Pair<String, String>> _waitingMsgs = null;

    // Queues messages until a listener game object is registered; a null method name flushes the queue.
    public static synchronized void psdkUnitySendMessage(final String unityMethodName, final String unityMethodParameters){

        if (_waitingMsgs == null){
            _waitingMsgs = new ArrayList<>();
        }

        if (_unityGameObjectListnerName == null){
            // With no listener, a null method name is ignored, so an early flush request leaves
            // the queue intact.
            if (unityMethodName != null) {
                _waitingMsgs.add(new Pair<>(unityMethodName, unityMethodParameters));
            }
        }
        else{
            if (unityMethodName == null){
                // Replays in insertion order, before the current message, through the
                // three-argument overload rather than this method.
                for (Pair<String, String> msg: _waitingMsgs){
                    psdkUnitySendMessage(_unityGameObjectListnerName, msg.first, msg.second);
                }
                _waitingMsgs.clear();
            }
            // A null method name only flushes and sends nothing itself.
            if (unityMethodName != null) psdkUnitySendMessage(_unityGameObjectListnerName, unityMethodName, unityMethodParameters);

        }
    }


    public static void psdkUnitySendMessage(final String gameObject, final String unityMethodName, final String unityMethodParameters){
        // On the main thread Unity is called synchronously; any other thread's message is posted
        // and delivered later.
        if(Looper.getMainLooper().getThread() == Thread.currentThread())
        {

            UnityPlayer.UnitySendMessage(gameObject, unityMethodName, unityMethodParameters);
        }
        else {
            if (_mainActivity == null) {
                try {
                    // Reads the public static field UnityPlayer.currentActivity; any lookup
                    // failure is logged and the message is dropped.
                    Field currentActivity = Class.forName("com.unity3d.player.UnityPlayer").getField("currentActivity");
                    _mainActivity = (Activity) currentActivity.get(null);

                } catch (IllegalAccessException e) {
                    Log.e(TAG, e.toString());
                    return;
                } catch (NoSuchFieldException e){
                    Log.e(TAG, e.toString());
                    return;
                } catch (ClassNotFoundException e){
                    Log.e(TAG, e.toString());
                    return;
                }
            }

            // The field can exist yet hold null, in which case the message is logged and lost.
            if (_mainActivity == null){
                Log.e(TAG, "main activity is null !");
            }
            else {
                _mainActivity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        UnityPlayer.UnitySendMessage(gameObject, unityMethodName, unityMethodParameters);
                    }
                });
            }
        }
    }

    /**
     * Shares the class lock with the queueing overload, so no message can be queued between
     * setting the name and the flush that follows.
     */
    public static synchronized void registerPsdkEventSystemGameObjectListener(String gameObjectName){
        _unityGameObjectListnerName = gameObjectName;
        psdkUnitySendMessage(null, null);
    }

    /**
     * Sends an empty-parameter "BlockTouches" or "UnblockTouches" message, which is queued like
     * any other if no listener exists yet.
     */
    public static void blockTouches(boolean shouldBlock){
        if (shouldBlock){
            psdkUnitySendMessage("BlockTouches", "");
        }
        else {
            psdkUnitySendMessage("UnblockTouches", "");
        }
    }
}
