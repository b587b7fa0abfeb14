// Stand-in for Qiniu's JSONObjectRet: the outcome of an upload, delivered on the main thread.
package com.qiniu.auth;

import org.json.JSONObject;

public abstract class JSONObjectRet {
    public abstract void onSuccess(JSONObject resp);

    public abstract void onFailure(Exception ex);
}
