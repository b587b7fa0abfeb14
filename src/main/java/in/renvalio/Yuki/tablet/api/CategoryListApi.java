/*
 * Fetches one page of categories by sending limit and offset with the common signed parameters and
 * parsing the reply as a Category array through ApiUtils.
 */
package in.renvalio.Yuki.tablet.api;

import android.content.Context;

import in.renvalio.Yuki.tablet.data.Category;
import in.renvalio.peterson.api.AbsListApi;
import in.renvalio.peterson.api.ApiCallResponse;
import in.renvalio.peterson.network.HttpRequest;

import java.util.TreeMap;

public class CategoryListApi extends AbsListApi<Category>
{ 
    private static final long serialVersionUID = 1L;

    private static final String URL = ApiUtils.API_BASE_URL + "category";
    
    public static final int DEFAULT_OFFSET = 0;
    /**
     * Pages hold 18 categories by default, unlike the 20 used by the anime lists. Both short
     * constructors fill in the defaults, so new CategoryListApi(36) asks for entries 36 to 53.
     */
    public static final int DEFAULT_LIMIT  = 18;
    
    public CategoryListApi() 
    {
        this(DEFAULT_OFFSET, DEFAULT_LIMIT);
    }
    
    public CategoryListApi(int offset) 
    {
        this(offset, DEFAULT_LIMIT);
    }
    
    public CategoryListApi(int offset, int limit) 
    {
        this.offset = offset;
        this.limit = limit;
    }

    @Override
    public ApiCallResponse<Category[]> call(Context context) 
    {
        TreeMap<String,String> params=new TreeMap<String,String>();
        
        params.put("limit", String.valueOf(limit));
        params.put("offset", String.valueOf(offset));
        
        HttpRequest request = new HttpRequest(ApiUtils.getApiUrl(context, URL, params));
        
        return ApiUtils.getApiCallResponseByHttpRequest(context, this, request, Category[].class);
    }
}
