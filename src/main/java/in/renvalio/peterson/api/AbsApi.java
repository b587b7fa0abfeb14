package in.renvalio.peterson.api;

import android.content.Context;

import java.io.Serializable;

/**
 * One server call. NetworkMgr.startSync runs call on a worker thread; call may return null, and
 * then nobody is told. Responses are matched to their api by identity, so equals stays Object's.
 */
public abstract class AbsApi<T> implements Serializable {

    private static final long serialVersionUID = 1L;

    public abstract ApiCallResponse<T> call(Context context);

    public ApiCallResponse<T> getEmptyApiCallResponse() {
        return new ApiCallResponse<T>(this);
    }
}
