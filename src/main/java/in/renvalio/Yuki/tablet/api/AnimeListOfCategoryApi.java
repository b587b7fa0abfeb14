/*
 * Fetches one page of anime in a category. call fills the category into the path, adds limit and
 * offset, and hands the request to ApiUtils, which signs the URL, runs it and parses an Anime
 * array. The category is not a constructor argument, so it must be set with setCategoryId before
 * call.
 */
package in.renvalio.Yuki.tablet.api;

import android.content.Context;

import in.renvalio.Yuki.tablet.data.Anime;
import in.renvalio.peterson.api.AbsListApi;
import in.renvalio.peterson.api.ApiCallResponse;
import in.renvalio.peterson.network.HttpRequest;

import java.util.TreeMap;

public class AnimeListOfCategoryApi extends AbsListApi<Anime>
{ 
    private static final long serialVersionUID = 1L;

    private static final String URL = ApiUtils.API_BASE_URL + "category/:categoryId/anime";
    
    public static final int DEFAULT_OFFSET = 0;
    public static final int DEFAULT_LIMIT  = 20;
    
    private String categoryId;
        
    public AnimeListOfCategoryApi() 
    {
        // The default page is offset 0 with 20 items; offset and limit are fields inherited from
        // AbsListApi.
        this(DEFAULT_OFFSET, DEFAULT_LIMIT);
    }
    
    public AnimeListOfCategoryApi(int offset) 
    {
        this(offset, DEFAULT_LIMIT);
    }
    
    public AnimeListOfCategoryApi(int offset, int limit) 
    {
        this.offset = offset;
        this.limit = limit;
    }

    @Override
    public ApiCallResponse<Anime[]> call(Context context) 
    {
        // String.replace throws NullPointerException if categoryId was never set.
        String apiUrl = URL.replace(":categoryId", categoryId);
        
        TreeMap<String,String> params=new TreeMap<String,String>();
        
        params.put("limit", String.valueOf(limit));
        params.put("offset", String.valueOf(offset));
        
        HttpRequest request = new HttpRequest(ApiUtils.getApiUrl(context, apiUrl, params));
        
        return ApiUtils.getApiCallResponseByHttpRequest(context, this, request, Anime[].class);
    }

    public String getCategoryId() 
    {
        return categoryId;
    }

    public void setCategoryId(String categoryId) 
    {
        this.categoryId = categoryId;
    }    
}
