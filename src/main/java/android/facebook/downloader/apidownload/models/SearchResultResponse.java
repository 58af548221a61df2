package android.facebook.downloader.apidownload.models;

import java.util.List;

/**
 * One page of search results and the URL of the next; null means there is none.
 */
public class SearchResultResponse {
    private List<SearchResult> results;
    private String loadMoreUrl;

    public SearchResultResponse(List<SearchResult> results, String loadMoreUrl) {
        this.results = results;
        this.loadMoreUrl = loadMoreUrl;
    }

    public List<SearchResult> getResults() {
        return results;
    }

    public String getLoadMoreUrl() {
        return loadMoreUrl;
    }
}
