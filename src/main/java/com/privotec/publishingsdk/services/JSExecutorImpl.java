/*
 * Evaluates the given script, calls one named function with the given arguments, and parses its
 * result into a JSONObject; any failure is logged and answered as null.
 */
package com.privotec.publishingsdk.services;

import android.util.Log;

import org.json.JSONObject;
import org.mozilla.javascript.Context;
import org.mozilla.javascript.Function;
import org.mozilla.javascript.NativeJSON;
import org.mozilla.javascript.Scriptable;

/**
 * Runs scripts with Rhino, interpreted, in a fresh scope each time.
 */
public class JSExecutorImpl implements JSExecutor {
    private static final String TAG = JSExecutorImpl.class.getSimpleName();

    @Override
    public JSONObject execJSON(String jsCode, String functionName, Object[] args) {
        // Context.enter binds a context to the current thread; the finally block exits it on every
        // path, including the early return.
        Context context = Context.enter();
        try {
            // Level -1 runs the interpreter, because Android cannot load the JVM bytecode that
            // Rhino would otherwise generate.
            context.setOptimizationLevel(-1);
            Scriptable scope = context.initStandardObjects();
            // Evaluating the script defines its top-level functions in the scope, where the next
            // line looks them up.
            context.evaluateString(scope, jsCode, "script", 1, null);
            Object function = scope.get(functionName, scope);
            if (!(function instanceof Function)) {
                Log.e(TAG, "the script has no function " + functionName);
                return null;
            }
            Object result = ((Function) function).call(context, scope, scope, args);
            // A string result is taken as JSON text as it is; any other value is serialized first,
            // e.g. {a: 1} becomes {"a":1}. An array result fails to parse and ends as null.
            Object json = result instanceof CharSequence ? result : NativeJSON.stringify(context, scope, result, null, null);
            return new JSONObject(json.toString());
        } catch (Exception e) {
            Log.e(TAG, "failed to run " + functionName + ", exception: " + e.getMessage());
            return null;
        } finally {
            Context.exit();
        }
    }
}
