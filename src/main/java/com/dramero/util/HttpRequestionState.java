/*
 * HTTPUtil.post fills this holder in place. The defaults (false, an empty object, empty text) stay
 * until a request sets them, so even a failed request returns fields that are never null.
 */
package com.dramero.util;

import org.json.JSONObject;

/**
 * Answer of one HTTPUtil request: state is true when the server answered errno 0, jsonObject is
 * the whole JSON answer (payload under "data" or "obj"), errInfo the reason of a failure.
 */
public class HttpRequestionState implements ResultState {

    public boolean state = false;

    public JSONObject jsonObject = new JSONObject();

    public String errInfo = "";

    @Override
    public boolean getState() {
        return state;
    }

    @Override
    public String getErrInfo() {
        return errInfo;
    }

    public JSONObject resultData() {
        return jsonObject;
    }
}
