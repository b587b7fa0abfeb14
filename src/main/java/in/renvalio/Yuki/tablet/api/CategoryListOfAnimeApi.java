/*
 * Fetches the categories an anime belongs to, with the anime id filled into the path and the reply
 * parsed as a Category array.
 */
package in.renvalio.Yuki.tablet.api;

import android.content.Context;

import in.renvalio.Yuki.tablet.data.Category;
import in.renvalio.peterson.api.AbsListApi;
import in.renvalio.peterson.api.ApiCallResponse;
import in.renvalio.peterson.network.HttpRequest;

import java.util.TreeMap;

public class CategoryListOfAnimeApi extends AbsListApi<Category>
{
    private static final long serialVersionUID = 1L;

    private static final String URL = ApiUtils.API_BASE_URL + "anime/:animeId/category";

    private String animeId;

    public CategoryListOfAnimeApi(String animeId)
    {
        this.animeId = animeId;
    }

    @Override
    public ApiCallResponse<Category[]> call(Context context)
    {
        String apiUrl = URL.replace(":animeId", animeId);

        // Left empty, so only the common parameters and signatures added by getApiUrl are sent.
        TreeMap<String, String> params = new TreeMap<String, String>();

        HttpRequest request = new HttpRequest(ApiUtils.getApiUrl(context, apiUrl, params));

        return ApiUtils.getApiCallResponseByHttpRequest(context, this, request, Category[].class);
    }
}
