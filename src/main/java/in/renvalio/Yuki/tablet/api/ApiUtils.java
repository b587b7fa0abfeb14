/*
 * Builds signed request URLs for the service API, runs them and turns each HTTP reply into an
 * ApiCallResponse. Each API class builds its own parameters and calls getApiUrl, which merges them
 * with device, app and time values plus MD5 signatures from decorateAPIParams and URL-encodes them
 * into a query string. It then calls getApiCallResponseByHttpRequest, which times callForApi and
 * sends the duration as an analytics event. callForApi deserialises a 200 body into the requested
 * type with the shared Jackson mapper, and any other reply into an error message.
 */
package in.renvalio.Yuki.tablet.api;

import android.content.Context;
import android.util.Log;

import com.fasterxml.jackson.core.JsonParseException;
import com.fasterxml.jackson.databind.JsonMappingException;
import com.google.analytics.tracking.android.EasyTracker;
import com.google.analytics.tracking.android.MapBuilder;

import in.renvalio.Yuki.tablet.R;
import in.renvalio.Yuki.tablet.data.ApiErrorMessage;
import in.renvalio.Yuki.tablet.data.DataReader;
import in.renvalio.Yuki.tablet.data.Device;
import in.renvalio.Yuki.tablet.data.User;
import in.renvalio.Yuki.tablet.data.deserializer.DeserializerUtils;
import in.renvalio.peterson.api.AbsApi;
import in.renvalio.peterson.api.ApiCallResponse;
import in.renvalio.peterson.misc.DeviceUtils;
import in.renvalio.peterson.network.HttpRequest;
import in.renvalio.peterson.network.NetworkUtils;

import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Iterator;
import java.util.Map;
import java.util.SortedMap;
import java.util.TreeMap;

import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.ClientProtocolException;

public final class ApiUtils 
{
	private static final String TAG = ApiUtils.class.getName();

    /**
     * Every API path in this package is appended to this base, so "category" gives
     * …/api/v1/category.
     */
    public static final String API_BASE_URL = "http://service.example/api/v1/";

	public static <T> ApiCallResponse<T> callForApi(AbsApi<T> api, HttpRequest httpQuery,
			Class<T> entityClass) 
	{
		// Starts from the API's own empty response so the result stays tied to that API;
		// getApiCallResponseByHttpRequest later reads getApi() from it.
		ApiCallResponse<T> apiCallResponse = api.getEmptyApiCallResponse();

		HttpResponse response = null;
		// Stays 0 when the request throws, so the log line shows status 0 for network failures.
		int resultCode = 0;
		
		boolean succeeded = true;

		try
		{
			response = NetworkUtils.httpQuery(httpQuery);
			resultCode = response.getStatusLine().getStatusCode();
		}
		catch (ClientProtocolException e)
		{
			e.printStackTrace();
			succeeded = false;
		}
		catch (IOException e)
		{
			e.printStackTrace();
			succeeded = false;
		}

		Log.d(TAG, "Got result with http status code: " + resultCode);

		InputStream inputStream = null;
		// Parse response data for successful call
		if (succeeded) 
		{
			// Only 200 counts as success; any other status, 201 or 204 included, takes the error
			// path below.
			if (resultCode == HttpStatus.SC_OK) 
			{
				try
				{
					inputStream = response.getEntity().getContent();
					if (inputStream != null) 
					{
						// A 200 whose body is missing or fails to parse leaves data null without
						// marking the call failed, so callers must check data as well as the
						// success flag.
						apiCallResponse.setData(DeserializerUtils.DEFAULT_OBJECT_MAPPER.readValue(inputStream, entityClass));
					}
				}
				catch (JsonParseException e)
				{
					e.printStackTrace();
					apiCallResponse.setData(null);
				}
				catch (JsonMappingException e)
				{
					e.printStackTrace();
					apiCallResponse.setData(null);
				}
				catch (IOException e)
				{
					e.printStackTrace();
					apiCallResponse.setData(null);
				}
			}
			else
			{
				succeeded = false;
			}
		}
		
		if (!succeeded)
		{
		    apiCallResponse.setSucceeded(false);
		    
		    // response is null when the request itself threw, so there is no body to read. A
		    // non-200 reply has its body parsed as an ApiErrorMessage, and a body that does not
		    // parse leaves no error message.
		    if (response != null)
		    {
                try
                {
                    inputStream = response.getEntity().getContent();
                    if (inputStream != null) 
                    {
                        apiCallResponse.setErrorMessage(DeserializerUtils.DEFAULT_OBJECT_MAPPER.readValue(inputStream, ApiErrorMessage.class));
                    }
                }
                catch (JsonParseException e)
                {
                    e.printStackTrace();
                }
                catch (JsonMappingException e)
                {
                    e.printStackTrace();
                }
                catch (IOException e)
                {
                    e.printStackTrace();
                }
		    }
		}

		return apiCallResponse;
	}

	public static SortedMap<String,String> decorateAPIParams(final Context context, SortedMap<String,String> paramsMap, boolean includeCurrentUser) 
	{
		SortedMap<String,String> decoratedParamsMap = null;
		
		if (paramsMap != null)
		{
			// The caller's map is copied and never modified. The common keys put below overwrite
			// any caller entry with the same name.
			decoratedParamsMap = new TreeMap<String,String>(paramsMap);
		} else 
		{
			decoratedParamsMap = new TreeMap<String,String>();
		}
		
		decoratedParamsMap.put("apiKey", context.getString(R.string.AppKey));
		decoratedParamsMap.put("deviceKey", DeviceUtils.getDeviceId(context));
		decoratedParamsMap.put("version", context.getString(R.string.AppVersion));
		decoratedParamsMap.put("brand", DeviceUtils.getBrand());
		decoratedParamsMap.put("model", DeviceUtils.getModel());
		decoratedParamsMap.put("osv", DeviceUtils.getOSVersion());
        decoratedParamsMap.put("os", "Android");
        decoratedParamsMap.put("cpuArch", DeviceUtils.getCPUArch());
		decoratedParamsMap.put("channelId", context.getString(R.string.Channel));
		// Unix time in seconds, so 1234567 ms gives "1234". The same string is hashed into both
		// signatures.
		decoratedParamsMap.put("timestamp", String.valueOf(System.currentTimeMillis()/1000));
		
		// auth1 is the MD5 hex of the app secret followed by the timestamp. If MD5 is unavailable,
		// the key is left out.
		String auth1Str = md5Digest(context.getString(R.string.AppSecret) + decoratedParamsMap.get("timestamp"));
		if (auth1Str != null) 
		{
			decoratedParamsMap.put("auth1", auth1Str);
		}
		
		User currentUser = DataReader.getInstance().getCurrentUser(); 
        // currentUserId and auth2 are added only when the caller asks for the user and someone is
        // signed in. auth2 hashes the user's token with the same timestamp.
        if (includeCurrentUser && currentUser != null) 
        {
        	decoratedParamsMap.put("currentUserId", currentUser.get_id());
        
        	String auth2Str = md5Digest(currentUser.getToken() + decoratedParamsMap.get("timestamp"));
        	if (auth2Str != null) 
        	{
        		decoratedParamsMap.put("auth2", auth2Str);
        	}
        }
		
		return decoratedParamsMap;
	}

    /**
     * Returns the 32-character lowercase hex MD5 of the text's bytes in the platform default
     * charset, or null when the MD5 algorithm is not available.
     */
    private static String md5Digest(String text)
    {
        MessageDigest digest;
        String result = null;
        try
        {
            digest = MessageDigest.getInstance("MD5");
            
            digest.update(text.getBytes());

            byte[] messageDigest = digest.digest();
            
            // Create Hex String
            StringBuffer hexString = new StringBuffer();
            for (int i=0; i<messageDigest.length; i++)
            {                
                // Masking with 0xFF keeps negative bytes from sign-extending, so byte -1 gives
                // "ff", not "ffffffff".
                String h = Integer.toHexString(0xFF & messageDigest[i]);
                
                // Pads single digits so each byte takes two characters, turning 0x0a into "0a".
                while(h.length() < 2)
                    h = "0" + h;
                
                hexString.append(h);
            }
            
            result = hexString.toString();
            
        }
        catch (NoSuchAlgorithmException e)
        {
            e.printStackTrace();
        }
        
        return result;
    }

	public static <T> ApiCallResponse<T> getApiCallResponseByHttpRequest(final Context context, AbsApi<T> api, 
			HttpRequest httpRequest, Class<T> cls) 
	{        
        long timestamp = System.currentTimeMillis();
        ApiCallResponse<T> apiCallResponse = callForApi(api, httpRequest, cls);
        long elapse = System.currentTimeMillis() - timestamp;
        
        StringBuilder comment = new StringBuilder();
        // Buckets the elapsed milliseconds into a 10 ms range label, so 237 ms gives "230-239" and
        // 5 ms gives "0-9".
        comment.append(elapse/10*10).append("-")
        .append((elapse/10+1)*10-1);
        
        // The event uses the API class name as action, the range as label and the exact
        // milliseconds as value.
        EasyTracker.getInstance(context).send(MapBuilder
                .createEvent("api_calling_time",   
                        apiCallResponse.getApi().getClass().getName(),
                        comment.toString(),
                        elapse)
                .build()
        );
        
        return apiCallResponse;
	}

	public static String getApiUrl(Context context, String apiUrl, SortedMap<String,String> paramsMap) 
	{
		// The shorter overloads default to an empty non-encoded map and, where it is not given, to
		// including the current user.
		return getApiUrl(context, apiUrl, paramsMap, new TreeMap<String,String>(), true);
	}
	
    public static String getApiUrl(Context context, String apiUrl, SortedMap<String,String> paramsMap, boolean includeCurrentUser) 
    {
        return getApiUrl(context, apiUrl, paramsMap, new TreeMap<String,String>(), includeCurrentUser);
    }
    
    public static String getApiUrl(Context context, String apiUrl, SortedMap<String,String> paramsMap, SortedMap<String,String> nonEncodedParamsMap) 
    {
        return getApiUrl(context, apiUrl, paramsMap, nonEncodedParamsMap, true);
    }

	public static String getApiUrl(Context context, String apiUrl, SortedMap<String,String> paramsMap, SortedMap<String,String> nonEncodedParamsMap, 
			boolean includeCurrentUser) 
	{
		final SortedMap<String,String> props=decorateAPIParams(context, paramsMap,includeCurrentUser);
        
        StringBuilder stringBuilder=new StringBuilder(apiUrl);
        
        // The query always starts with ? and every pair ends with &, so each URL built here ends
        // in &. Keys come out in sorted order, for example
        // "…/category?apiKey=…&auth1=…&brand=…&…&version=…&".
        stringBuilder.append("?");

        Iterator<Map.Entry<String, String>> it = props.entrySet().iterator();
        while (it.hasNext()) 
        {
            Map.Entry<String,String> entry = it.next();
            
            // Entries with null values are dropped, which keeps unset optional parameters out of
            // the URL.
            if (entry.getValue() != null) 
            {
                String key = entry.getKey();
                String value = entry.getValue();
                                
                try
                {
                    // Keys and values are form-encoded as UTF-8, so a space becomes + and
                    // non-ASCII text becomes percent escapes.
                    stringBuilder.append(URLEncoder.encode(key, "UTF-8")).append("=").append(URLEncoder.encode(value, "UTF-8")).append("&");
                } 
                catch (UnsupportedEncodingException e)
                {
                    e.printStackTrace();
                }
            }
        }
        
        String url=stringBuilder.toString();
        
        Log.d(TAG, "Encoded API URL: " + url);
        
        return url;
	}
    
    public static Device updateDeviceWithApiCall(Context context) 
    {
        return null;
    }
}
