package in.renvalio.peterson.api;

/**
 * The outcome of an api call: succeeded unless set otherwise, the parsed data, and on failure the
 * server's error body (the app's ApiErrorMessage).
 */
public class ApiCallResponse<T> {

    private final AbsApi<T> api;
    private T data;
    private boolean succeeded = true;
    private Object errorMessage;

    ApiCallResponse(AbsApi<T> api) {
        this.api = api;
    }

    public AbsApi<T> getApi() {
        return api;
    }

    public T getData() {
        return data;
    }

    public void setData(T data) {
        this.data = data;
    }

    public boolean isSucceeded() {
        return succeeded;
    }

    public void setSucceeded(boolean succeeded) {
        this.succeeded = succeeded;
    }

    public Object getErrorMessage() {
        return errorMessage;
    }

    public void setErrorMessage(Object errorMessage) {
        this.errorMessage = errorMessage;
    }
}
