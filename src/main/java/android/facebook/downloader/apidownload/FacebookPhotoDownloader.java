/*
 * Drives one signed-in Facebook session, reading its mobile and desktop pages and endpoints to
 * list photos, albums, videos, friends, pages, groups and search results, resolve media URLs, and
 * post links, messages and uploads. A constructor takes the session cookie and scrapes or receives
 * the request tokens, kept in fields and a default payload map. Public methods pass a payload to
 * an underscore request helper, which merges the defaults through generatePayload unless told not
 * to, sends it through one shared OkHttp client, and usually cuts a 9-character prefix before
 * parsing JSON. Jsoup and regular expressions read the returned HTML; paged methods return a
 * cursor, URL or tokens to pass back.
 */
package android.facebook.downloader.apidownload;

import android.facebook.downloader.apidownload.models.AlbumDetails;
import android.facebook.downloader.apidownload.models.AllFriendsPageletParams;
import android.facebook.downloader.apidownload.models.AllPhotoPagetletParams;
import android.facebook.downloader.apidownload.models.AllVideoOfPageReturnedData;
import android.facebook.downloader.apidownload.models.AllVideoPageletParams;
import android.facebook.downloader.apidownload.models.ArticleElement;
import android.facebook.downloader.apidownload.models.FacebookGroup;
import android.facebook.downloader.apidownload.models.FacebookPage;
import android.facebook.downloader.apidownload.models.Friend;
import android.facebook.downloader.apidownload.models.FullsizePhotoParams;
import android.facebook.downloader.apidownload.models.LikedPageReponse;
import android.facebook.downloader.apidownload.models.ListAlbumsResponse;
import android.facebook.downloader.apidownload.models.ListFriendResponseData;
import android.facebook.downloader.apidownload.models.ListGroupResponse;
import android.facebook.downloader.apidownload.models.ListPagePhotosResponse;
import android.facebook.downloader.apidownload.models.ListPhotoResponseData;
import android.facebook.downloader.apidownload.models.ListPhotosOfAlbumResponse;
import android.facebook.downloader.apidownload.models.ListVideoResponseData;
import android.facebook.downloader.apidownload.models.ListWatchVideoReturnData;
import android.facebook.downloader.apidownload.models.OnlineBuddy;
import android.facebook.downloader.apidownload.models.PhotoDetailsData;
import android.facebook.downloader.apidownload.models.PlayListData;
import android.facebook.downloader.apidownload.models.SearchResult;
import android.facebook.downloader.apidownload.models.SearchResultResponse;
import android.facebook.downloader.apidownload.models.TiktokVideo;
import android.facebook.downloader.apidownload.models.TokenInfo;
import android.facebook.downloader.apidownload.models.VideoDetailsData;
import android.facebook.downloader.apidownload.models.WatchVideoData;
import android.facebook.downloader.apidownload.models.params.PageVideoParams;
import android.facebook.downloader.apidownload.models.params.WatchVariables;

import com.google.gson.Gson;

import java.io.IOException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.TimeUnit;
import java.util.regex.Pattern;

import okhttp3.FormBody;
import okhttp3.Headers;
import okhttp3.HttpUrl;
import okhttp3.Interceptor;
import okhttp3.MediaType;
import okhttp3.MultipartBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.jsoup.Jsoup;
import org.jsoup.nodes.Comment;
import org.jsoup.nodes.Document;
import org.jsoup.nodes.Element;
import org.jsoup.select.Elements;

/**
 * Every method runs its requests synchronously with OkHttp's execute, so each call blocks the
 * calling thread until the reply is read, and the sleeps between pages add to that. Some methods
 * also write to shared fields, such as __ajax__ in getListAlbumsByUser.
 */
public class FacebookPhotoDownloader {

    /**
     * Shared by every instance; built lazily by getHttpClient and replaced whenever a progress
     * listener is passed in.
     */
    private static OkHttpClient httpClient;
    /**
     * The system property that points the client at another address, such as
     * "http://127.0.0.1:8080"; unset, the real hosts are used.
     */
    public static final String HOST_SETTING = "facebook.host";
    /**
     * Desktop photo collection pagelet read by loadListProfilePhoto_backup.
     */
    private static String PhotoCollectionURL = "https://www.facebook.com/ajax/pagelet/generic.php/AllPhotosAppCollectionPagelet?dpr=2";
    /**
     * Desktop videos pagelet read by getAllVideosByUser, one page per request.
     */
    private static String VideoUrlList = "https://www.facebook.com/ajax/pagelet/generic.php/VideosByUserAppCollectionPagelet?dpr=2";
    /**
     * Typeahead endpoint used by getSuggestions_backup.
     */
    private static String SearchUrl = "https://www.facebook.com/ajax/typeahead/search.php";
    /**
     * Base for desktop profile pages; _getHtml also sends it as Referer and Origin for www
     * addresses.
     */
    public static String BaseURL = "https://www.facebook.com";
    /**
     * Base for mobile pages and the Origin header of most requests; relative mobile links are made
     * absolute with it.
     */
    public static String MobileURL = "https://m.facebook.com";
    /**
     * Format string filled in order with the result type segment, the URL-encoded query and
     * dtsg_ag; searchOnMobile builds its GET URL from it.
     */
    private static final String SearchMobileUrl = "https://m.facebook.com/search/%s/?q=%s&source=filter&isTrending=0&__m_async_page__=&__big_pipe_on__=&fb_dtsg_ag=%s"; //pages, videos, people
    private static final String GroupsListMobileUrl = "https://m.facebook.com/api/graphql/";
    /**
     * %s is the profile id; getListAlbumsByUser loads the first album page from it.
     */
    private static String MobileAlbumsUrl = "https://m.facebook.com/profile.php?v=photos&id=%s";
    /**
     * userVideosMobile posts its video paging requests here, with set, after and first in the form
     * body.
     */
    private static String PhotosListOfAlbum_mobile = "https://m.facebook.com/photos/snowflake/page/";
    /**
     * Takes a data field holding JSON with offset and page_ids; getListLikedPages uses it for
     * every batch after the first.
     */
    private static final String LikedPagesUrl = "https://www.facebook.com/ajax/pagelet/generic.php/PageBrowserAllLikedPagesPagelet";
    /**
     * Photo viewer pagelet whose image objects downloadPhotoById scans for the full-size URL.
     */
    private static String PhotoFullSizeURL = "https://www.facebook.com/ajax/pagelet/generic.php/PhotoViewerInitPagelet?dpr=2";
    /**
     * Album pagelet used by getPhotoForAnAlbum_back.
     */
    private static String PhotoListOfAlbum = "https://www.facebook.com/ajax/pagelet/generic.php/TimelinePhotosAlbumPagelet";
    private static String PhotoListUrl = "https://www.facebook.com/ajax/pagelet/generic.php/PhotoViewerPagelet?dpr=2";
    /**
     * Friends pagelet read by getAllFriends.
     */
    private static String FriendListUrl = "https://www.facebook.com/ajax/pagelet/generic.php/AllFriendsAppCollectionPagelet?dpr=2";
    /**
     * send compares the message with this value and builds a wave instead of a text body when they
     * match.
     */
    public static final String SEND_WAVE_MESSAGE = "$$SENDING_WAVE$$";
    /**
     * %s is the offset; getListLikedPagesMobile posts here.
     */
    private static final String LikePagesMobileUrl = "https://m.facebook.com/pages/launchpoint/pages_request/?offset=%s&category=liked_pages";
    /**
     * VIDEO_ID is replaced with the video id before use, in the same way as in VideoDetailsUrl.
     */
    private static String RecommendUrl = "https://www.facebook.com/video/tahoe/upnext/async/VIDEO_ID/";
    private static String VideoDetailsUrl = "https://www.facebook.com/video/tahoe/async/VIDEO_ID/?chain=true&isvideo=true&playerorigin=unknown&playersuborigin=unknown&payloadtype=all&dpr=2";
    /**
     * GraphQL endpoint used by getListWatch; createGroupChatDesktop writes the same address out in
     * full.
     */
    public static String GRAPH_URL = "https://www.facebook.com/api/graphql/";
    /**
     * The three long values and the three String values below are the same privacy ids in two
     * forms; postLink2Wall sends the public one as a long literal, while changePostPrivacy takes a
     * String chosen by the caller.
     */
    public static final long PRIVACYX_PUBLIC = 300645083384735L;
    public static final long PRIVACYX_FRIENDS = 291667064279714L;
    public static final long PRIVACYX_ONLY_ME = 286958161406148L;
    public static final String PUBLIC_PRIVACY = "300645083384735";
    public static final String ONLY_FRIEND_PRIVACY = "291667064279714";
    public static final String ONLY_ME_PRIVACY = "286958161406148";
    /**
     * changePostPrivacy posts here.
     */
    private static final String PRIVACY_URL = "https://www.facebook.com/privacy/selector/update/";
    private static final String PROFILE_TIMELINE_POSTS_URL = " https://m.facebook.com/profile/timeline/stream/";
    private static String WatchedVideoUrl = "https://www.facebook.com/USER_ID/allactivity?privacy_source=activity_log&log_filter=videowatch";
    /**
     * Mobile buddy list endpoint used by getOnlineFriends.
     */
    private static String GetOnlineFriends = "https://m.facebook.com/buddylist_update.php";
    public static final String HideBuddyListChatUrl = "https://www.facebook.com/ajax/chat/settings.php";
    public static final String PrivacyChatUrl = "https://www.facebook.com/ajax/chat/privacy/list_based_settings.php";
    public static final String TurnOnOffChatUrl = "https://www.facebook.com/ajax/chat/privacy/visibility.php";
    public static final String CHAT_WINDOW_ID = "3778028348";
    /**
     * Used by getUserOnlineTime whenever the caller passes no sticky token; STICKY_POOL fills the
     * pool the same way.
     */
    public static final String STICKY_TOKEN = "502";
    public static final String STICKY_POOL = "ratn0c01_chatproxy-regional";
    /**
     * getListNotification posts here with only the session fields.
     */
    private static final String NotificationListUrl = "https://m.facebook.com/notifications.php?more&refid=48";
    /**
     * Filled with the group id and the page number; listGroupPhotoAlbums posts to it.
     */
    private static final String GROUP_ALBUM_URL = "https://m.facebook.com/groups/%s?view=photos&p=%s&refid=18";
    /**
     * %s is the page name or id; loadAlbumListByPage loads its first page from here.
     */
    private static final String PageAlbumListMobileList = "https://m.facebook.com/pg/%s/photos/?tab=albums";

    /**
     * getSuggestionSync queries it with a GET; TagGroupApiMobileUrl serves getSuggestionSyncGroup
     * the same way.
     */
    private static final String TagApiMobileUrl = "https://m.facebook.com/ds/fof/query";
    private static final String TagGroupApiMobileUrl = "https://m.facebook.com/groups/typeahead/everyone/query/";
    /**
     * getVideoList4PlaylistFromPageDesktop sends its data JSON here through _get_json.
     */
    private static final String PageVideoURl = "https://www.facebook.com/ajax/pagelet/generic.php/PagesVideoHubVideoContainerPagelet/";
    /**
     * %s is the page id; getListPlaylist4Pages posts a cursor to it.
     */
    private static final String PagePlaylistUrl = "https://m.facebook.com/%s/video_hub/more/";

    /**
     * photo list for MOBILE
     */
    private static final String ListPhotosMobileUrl = "https://m.facebook.com/media/set/?set=%s&s=%s";

    /**
     * search people
     */
    private static final String SearchPeopleMobileUrl = "https://m.facebook.com/search/people/";

    /**
     * search pages
     */
    private static final String SearchPageMobileUrl = "https://m.facebook.com/search/pages/";

    /**
     * search video
     */
    private static final String SearchVideoMobileUrl = "https://m.facebook.com/search/video/";

    /**
     * Filled with the page or user id and the cursor by getListVideosFromAPageMobile.
     */
    private static final String PageVideoMobileUrl = "https://m.facebook.com/%s/videos/more/?cursor=%s";

    /**DESKTOP GROUP*/
    private static final String GROUP_VIDEOS_DESKTOP_URL = "https://www.facebook.com/ajax/pagelet/generic.php/GroupPhotosetPagelet";
    private static final String USER_VIDEO_MOBILE_URL = "https://m.facebook.com/ID/posts/vb.ID/";

    /**
     * Used only by getVideoDetail2.
     */
    private final String VideoDetailURL2 = "https://www.facebook.com/video/video_data_async/";
    /**
     * Serializes the parameter objects and id lists that go into the data, variables and queries
     * fields.
     */
    private Gson gson = new Gson();
    /**
     * userAgent goes out on mobile and most other requests; cookie is sent verbatim as the cookie
     * header on every Facebook request.
     */
    private String userAgent, cookie;
    private boolean isDebugging;
    /**
     * Base fields merged into most requests by generatePayload; the token setters write to it as
     * well, so the map holds the same tokens as the fields.
     */
    private Map<String, Object> defaultPayload;
    private String _rev;
    /**
     * Request tokens read from the session; fb_dtsg goes into form posts, and dtsg_ag into many
     * GETs under the name fb_dtsg_ag.
     */
    private String fb_dtsg, dtsg_ag;
    /**
     * Scraped from the mobile page and sent as both __ajax__ and __a on mobile posts;
     * getListAlbumsByUser fills it in if it is still empty.
     */
    private String __ajax__;
    /**
     * Account id parsed from the c_user cookie value; the default for empty userId arguments and
     * the __user field.
     */
    private String uid;
    private String desktopAgent;
    /**
     * Random per instance and sent as clientid on each getUserOnlineTime pull.
     */
    private String clientUUId;

    public static OkHttpClient getHttpClient(ProgressListener progressListener) {
        // A null listener reuses the shared client; a non-null one always builds a fresh client
        // with its progress interceptor and stores it as the shared one, so later calls with null
        // get that interceptor too.
        if (httpClient == null || progressListener != null) {
            OkHttpClient.Builder builder = new OkHttpClient.Builder()
                    .connectTimeout(20, TimeUnit.SECONDS)
                    .writeTimeout(20, TimeUnit.SECONDS)
                    .readTimeout(20, TimeUnit.SECONDS);

            // The host setting: when the system property names an address, every request for a
            // facebook.com host goes there, with its path and query kept.
            builder.addInterceptor(new Interceptor() {
                @Override
                public Response intercept(Chain chain) throws IOException {
                    // Read on every request, so setting or clearing the property takes effect
                    // without rebuilding the client.
                    String address = System.getProperty(HOST_SETTING);
                    HttpUrl url = chain.request().url();
                    // Hosts not ending in facebook.com, such as the TikTok ones, pass through;
                    // subdomains such as upload.facebook.com and 3-edge-chat.facebook.com are
                    // redirected as well, since only the suffix is checked.
                    if (Utils.isEmpty(address) || !url.host().endsWith("facebook.com")) return chain.proceed(chain.request());
                    // The address must parse as an http or https URL: HttpUrl.parse gives null
                    // otherwise, and target.scheme() then throws NullPointerException.
                    HttpUrl target = HttpUrl.parse(address);
                    // uri() escapes what a strict server refuses in a URL, such as the braces of JSON
                    // query values.
                    url = HttpUrl.get(url.newBuilder().scheme(target.scheme()).host(target.host()).port(target.port()).build().uri());
                    return chain.proceed(chain.request().newBuilder().url(url).build());
                }
            });
            if (progressListener != null)
                builder.addNetworkInterceptor(new Interceptor() {
                    @Override
                    public Response intercept(Chain chain) throws IOException {
                        Response originalResponse = chain.proceed(chain.request());
                        return originalResponse.newBuilder()
                                .body(new ProgressResponseBody(originalResponse.body(), progressListener))
                                .build();
                    }
                });
            httpClient = builder.build();
        }
        return httpClient;
    }

    public String getFb_dtsg() {
        return fb_dtsg;
    }

    /**
     * Keeps the field and the default payload's fb_dtsg entry equal; assigning the field alone
     * would leave generatePayload sending the previous token.
     */
    public void setFb_dtsg(String fb_dtsg) {
        this.fb_dtsg = fb_dtsg;
        defaultPayload.put("fb_dtsg", fb_dtsg);
    }

    public String getDtsg_ag() {
        return dtsg_ag;
    }

    public void setDtsg_ag(String dtsg_ag) {
        this.dtsg_ag = dtsg_ag;
        defaultPayload.put("dtsg_ag", dtsg_ag);
        defaultPayload.put("fb_dtsg_ag", dtsg_ag);
    }

    public String get_rev() {
        return _rev;
    }

    /**
     * Also stored as __rev in the default payload, so merged requests carry the new value.
     */
    public void set_rev(String _rev) {
        this._rev = _rev;
        defaultPayload.put("__rev", _rev);
    }

    public String get__ajax__() {
        return __ajax__;
    }

    /**
     * Only the field changes; __ajax__ is not in the default payload, and methods copy the field
     * into their own payloads.
     */
    public void set__ajax__(String __ajax__) {
        this.__ajax__ = __ajax__;
    }

    /**
     * Scrapes the request tokens from the mobile home page before anything else is sent. The GET
     * goes through _getHtml with the default payload, which is still empty here, so only the
     * cookie and user agent identify the session. The cookie must contain c_user= followed later
     * by a semicolon, or the uid substring throws StringIndexOutOfBoundsException.
     */
    public FacebookPhotoDownloader(String COOKIE, boolean isDebugging, String userAgent, String webUserAgent) throws IOException {
        cookie = COOKIE;
        this.isDebugging = isDebugging;
        this.userAgent = userAgent;
        desktopAgent = webUserAgent;
        defaultPayload = new HashMap<>();
        String html = _getHtml(MobileURL, null, false);
        // client_revision is read up to the next comma, e.g. "client_revision":12345, gives 12345.
        _rev = Utils.getTextBetween(html, Pattern.quote("\"client_revision\":") + "(.*?)" + Pattern.quote(","));

        // Tried first in the backslash-escaped form the token takes inside script strings; the
        // plain attribute form on the next line is the fallback when this finds nothing.
        fb_dtsg = Utils.getTextBetween(html, Pattern.quote("name=\\\"fb_dtsg\\\" value=\\\"") + "(.*?)" + Pattern.quote("\""));

        if (Utils.isEmpty(fb_dtsg)) fb_dtsg = Utils.getTextBetween(html, Pattern.quote("name=\"fb_dtsg\" value=\"") + "(.*?)" + Pattern.quote("\""));

        // The escaped form's match ends with the backslash before its closing quote.
        if (fb_dtsg.endsWith("\\")) fb_dtsg = fb_dtsg.substring(0, fb_dtsg.length()-1);

        if (isDebugging) System.out.println("fb_dtsg: " + fb_dtsg);

        // The token value is read up to the quote-comma that follows it.
        dtsg_ag = Utils.getTextBetween(html, Pattern.quote("\"dtsg_ag\":{\"token\":\"") + "(.*?)" + Pattern.quote("\","));

        if (isDebugging) System.out.println("dtsg_ag: " + dtsg_ag);

        defaultPayload.put("dtsg_ag", dtsg_ag);
        defaultPayload.put("fb_dtsg_ag", dtsg_ag);

        // fb_dtsg is added only when found, while dtsg_ag and __rev are stored whatever the scrape
        // gave.
        if (!Utils.isEmpty(fb_dtsg)) defaultPayload.put("fb_dtsg", fb_dtsg);

        defaultPayload.put("__rev", _rev);
        // __ajax__ is the value of the first "encrypted" key in the page.
        __ajax__ = Utils.getTextBetween(html, Pattern.quote("encrypted\":\"") + "(.*?)" + Pattern.quote("\""));

        if (isDebugging) System.out.println("__ajax__: " + __ajax__);

        // seq, req_counter, __user and __pc go out with every merged request.
        defaultPayload.put("seq", "0");
        defaultPayload.put("req_counter", 1);
        // Example: for "a=1; c_user=42; xs=z" start lands just after c_user= and the id runs to
        // the next semicolon, giving 42.
        int start = COOKIE.indexOf("c_user=") + 7;
        uid = COOKIE.substring(start, COOKIE.indexOf(";", start));
        defaultPayload.put("__user", uid);
        defaultPayload.put("__pc", "PHASED:DEFAULT");
        clientUUId = UUID.randomUUID().toString();
    }

    /**
     * Takes tokens the caller already has, so no request is made here. Both user agent fields get
     * the same value, so _getHtml sends it to desktop and mobile addresses alike. Unlike the
     * scraping constructor, __a is placed in the default payload, and fb_dtsg is stored even when
     * empty.
     */
    public FacebookPhotoDownloader(String userAgent, String COOKIE, String fb_dtsg, String dtsg_ag, String ___rev, String _ajax_, boolean isDebugging) {
        this.userAgent = userAgent;
        desktopAgent = userAgent;
        cookie = COOKIE;
        this.isDebugging = isDebugging;
        defaultPayload = new HashMap<>();
        _rev = ___rev;
        this.fb_dtsg = fb_dtsg;
        this.dtsg_ag = dtsg_ag;
        __ajax__ = _ajax_;

        defaultPayload.put("fb_dtsg", fb_dtsg);
        defaultPayload.put("fb_dtsg_ag", dtsg_ag);
        defaultPayload.put("dtsg_ag", dtsg_ag);
        defaultPayload.put("__rev", _rev);

        defaultPayload.put("seq", "0");
        defaultPayload.put("req_counter", 1);
        defaultPayload.put("__a", 1);

        defaultPayload.put("seq", "0");
        defaultPayload.put("req_counter", 1);
        defaultPayload.put("__a", 1);

        // Same c_user parsing as the other constructor, with the same need for a semicolon after
        // the id.
        int start = COOKIE.indexOf("c_user=") + 7;
        uid = COOKIE.substring(start, COOKIE.indexOf(";", start));
        defaultPayload.put("__user", uid);

        defaultPayload.put("__pc", "PHASED:DEFAULT");
        clientUUId = UUID.randomUUID().toString();
    }

    public String getUserAgent() {
        return userAgent;
    }

    public void setUserAgent(String userAgent) {
        this.userAgent = userAgent;
    }

    /**
     * Loads the first part of the signed-in user's timeline and keeps only posts that link into
     * the photo viewer. _get merges the default payload, cuts the reply prefix and returns its
     * payload; the first action's html holds the articles. Each kept ArticleElement uses
     * feedobjectsIdentifiers as both story and post id. A malformed article is logged and skipped;
     * a failed request gives an empty list.
     */
    public List<ArticleElement> loadTimelinePosts() {
        List<ArticleElement> articleElements = new ArrayList<>();
        Map<String, Object> loadTimelinePayload = new HashMap<>();
        loadTimelinePayload.put("profile_id", uid);
        loadTimelinePayload.put("replace_id", "u_0_2y");
        try {
            JSONObject posts = _get(PROFILE_TIMELINE_POSTS_URL, loadTimelinePayload, false);
            String postHtml = posts.getJSONArray("actions").getJSONObject(0).getString("html");
            Document document = Jsoup.parse(postHtml);
            Elements articles = document.select("article");

            for (Element article : articles) {
                ArticleElement articleElement = new ArticleElement();
                try {
                    // Articles without a photo viewer link are skipped entirely, text-only posts
                    // included.
                    if (article.toString().contains("/photos/viewer/")) {
                        //parse feedobjectsIdentifiers
                        Element data = article.select("div[data-store*=feedobjectsIdentifiers]").get(0);
                        JSONObject idObj = new JSONObject(data.attr("data-store"));
                        String feedObjectsIdentifiers = idObj.getString("feedobjectsIdentifiers");
                        articleElement.setStoryId(feedObjectsIdentifiers);
                        articleElement.setPostId(feedObjectsIdentifiers);
                        if (isDebugging) System.out.println("feedobjectsIdentifiers: " + feedObjectsIdentifiers);

                        //parse all photo urls inside article
                        Elements photosElement = article.select("a[href*=/photos/viewer]");

                        for (Element pEle : photosElement) {
                            // The photo id is the photo query parameter of each viewer link.
                            String photoId = Utils.getQueryParams(pEle.attr("href")).get("photo");

                            articleElement.getPhotoIds().add(photoId);
                            if (isDebugging) {
                                System.out.println(pEle.attr("href"));
                                System.out.println(photoId);
                            }
                        }
                        //parse text
                        Elements texts = article.select("div[data-gt*=\"tn\"]");

                        // Elements.text() joins the text of all matching divs with spaces.
                        if (texts != null && texts.size() > 0) articleElement.setText(texts.text());
                        articleElements.add(articleElement);
                    }
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
        return articleElements;
    }

    /**
     * Posts a privacy change for one post; privacyValue is sent both as privacy_fbid and ent_id,
     * and postParam names the post. The default payload is merged in. The reply is printed and
     * failures only logged, so the caller gets no result.
     */
    public void changePostPrivacy(String privacyValue, String postParam) {
        Map<String, Object> postsMap = new HashMap<>();
        postsMap.put("post_param", postParam);
        postsMap.put("privacy_fbid", privacyValue);
        postsMap.put("render_location_enum", "stream");
        postsMap.put("is_saved_on_select", "true");
        postsMap.put("ent_id", privacyValue);
        postsMap.put("should_return_tooltip", "false");
        postsMap.put("prefix_tooltip_with_app_privacy", "false");
        postsMap.put("replace_on_select", "false");
        postsMap.put("dpr", "2");
        try {
            JSONObject postJson = _post(PRIVACY_URL, postsMap, false);
            System.out.println(postJson);
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * Fetches one page of up to 32 photos of an album, after fetchPhotoId, through the desktop
     * album pagelet. The data JSON is built before the a. prefix is added, so set carries albumId
     * as given and only the returned response reports the prefixed id; e.g. 123 is sent as 123 and
     * returned as a.123. Photos come from links inside div[data-fbid] whose href holds both photo
     * and fbid.
     */
    public ListPhotosOfAlbumResponse getPhotoForAnAlbum_back(String albumId, long fetchPhotoId) {
        ArrayList<PhotoDetailsData> photosData = new ArrayList<>();
        try {
            Map<String, Object> payload = new HashMap<>();
            Map<String, Object> dataMap = new HashMap<>();
            dataMap.put("last_fbid", fetchPhotoId);
            int fetchSize = 32;
            dataMap.put("fetch_size", fetchSize);
            dataMap.put("set", albumId);

            payload.put("data", gson.toJson(dataMap));
            if (!Utils.isEmpty(albumId) && !albumId.startsWith("a")) albumId = "a." + albumId;
            payload.put("__ajax__", __ajax__);

            try {
                String html = _getHtml(PhotoListOfAlbum, payload, false);

                // Cuts the 9-character prefix so the rest parses as JSON.
                html = html.substring(9);

                System.out.println("payload: " + html);

                JSONObject payloadJson = new JSONObject(html);

                // payload is an HTML string here, not an object.
                String str = payloadJson.getString("payload");

                System.out.println("html: " + str);

                Document doc = Jsoup.parse(str);
                Elements photosElement = doc.select("div[data-fbid] a[href*=photo][href*=fbid]");

                if (photosElement != null && photosElement.size() > 0) {
                    for (Element temp : photosElement) {
                        // The fbid query parameter is the photo id.
                        String photoId = Utils.getQueryParams(temp.attr("href")).get("fbid");

                        String thumbnail = Utils.extractThumbnailFromDiv(temp);
                        // Thumbnails are unescaped only when found; an empty one is stored as is.
                        if (!Utils.isEmpty(thumbnail)) thumbnail = Utils.unescapeFacebook(thumbnail);

                        if (isDebugging) {
                            System.out.println("photoId: " + photoId);
                            System.out.println("thumbnail: " + thumbnail);
                        }
                        photosData.add(new PhotoDetailsData(photoId, thumbnail, null));
                    }
                } else System.out.println("no photo found");
            } catch (Exception e) {
                e.printStackTrace();
            }
            ListPhotosOfAlbumResponse listPhotosOfAlbumResponse = new ListPhotosOfAlbumResponse(photosData, albumId);
            return listPhotosOfAlbumResponse;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return new ListPhotosOfAlbumResponse(photosData, albumId);
    }

    /**
     * Lists a profile's albums from the mobile site, one page per loop pass. An empty loadMoreUrl
     * means the first page, a GET of the profile photos page; any other value is posted to with
     * the session fields alone, and the html of the action mentioning m_more_albums is read. With
     * loadAll the loop follows see-more links until none remain; otherwise it stops after one page
     * and returns the next link, or null when there is none, for the caller to pass back.
     */
    public ListAlbumsResponse getListAlbumsByUser(String userId, String loadMoreUrl, boolean loadAll) {
        if (isDebugging) System.out.println("calling getListAlbumsByUser");
        // An empty userId lists the signed-in user's albums.
        if (Utils.isEmpty(userId)) userId = uid;

        List<AlbumDetails> listAlbums = new ArrayList<>();

        // A null argument becomes the empty first-page marker, since null is what ends the loop.
        if (Utils.isEmpty(loadMoreUrl)) loadMoreUrl = "";

        while (loadMoreUrl != null) {

            Map<String, Object> payload = new HashMap<>();

            try {
                String pageText;
                if (!Utils.isEmpty(loadMoreUrl)) {
                    payload.put("__ajax__", __ajax__);
                    payload.put("__a", __ajax__);
                    payload.put("m_sess", "");
                    payload.put("fb_dtsg", fb_dtsg);
                    payload.put("__user", uid);
                    // Pauses 200 ms before each follow-up page request.
                    Thread.sleep(200);
                    JSONObject json = _post(loadMoreUrl, payload, true);
                    JSONArray actions = json.getJSONArray("actions");
                    // Stays null when no action mentions m_more_albums; parsing that null page
                    // below throws, and the outer catch ends the loop.
                    pageText = null;
                    for (int i = 0; i < actions.length(); i++) {
                        if (actions.getJSONObject(i).toString().contains("m_more_albums")) {
                            pageText = actions.getJSONObject(i).getString("html");
                            break;
                        }
                    }
                } else {
                    pageText = _getHtml(String.format(MobileAlbumsUrl, userId), payload, false);
                    // Fills __ajax__ from the first page when the instance has none yet, so
                    // follow-up posts can send it.
                    if (Utils.isEmpty(__ajax__)) __ajax__ = Utils.getTextBetween(pageText, Pattern.quote("encrypted\":\"") + "(.*?)" + Pattern.quote("\""));
                }
                if (isDebugging) Utils.logLoge("getListAlbumsByUser: " + pageText.toString());

                Document document = Jsoup.parse(pageText);
                // First and follow-up pages mark album items differently: follow-ups also need
                // data-sigil, and both skip the see-more item.
                String cssQuery = " div.item:not(.seeMore)";
                if (!Utils.isEmpty(loadMoreUrl)) cssQuery = "div.item[data-sigil]:not(.seeMore)";
                Elements albums = document.select(cssQuery);
                for (Element album : albums) {
                    try {
                        // Pauses 100 ms per album item.
                        Thread.sleep(100);
                        String title = album.select(".title").text();

                        String link = album.select("a[href*=albums], a[href*=album], a[href*=profile.php]").attr("href");
                        // Items without an album or profile link are skipped.
                        if (Utils.isEmpty(link)) continue;
                        if (!link.startsWith("http")) link = MobileURL + link;

                        // The cover image is the url('...') inside the item's inline style.
                        String background = Utils.getTextBetween(album.select(".image .img").attr("style"), Pattern.quote("url('") + "(.*?)" + Pattern.quote("'"));

                        if (!Utils.isEmpty(background)) background = Utils.unescapeFacebook(background);
                        // Example: a link with /albums/123/ gives id 123 and set a.123.
                        String id = Utils.getTextBetween(link, Pattern.quote("/albums/") + "(.*?)" + Pattern.quote("/"));
                        String set = "a." + id;

                        // A link carrying an album query parameter overrides both: id and set
                        // become that value, with no a. prefix.
                        if (Utils.getQueryParams(link).containsKey("album")) {
                            id = Utils.getQueryParams(link).get("album");
                            set = id;
                        }

                        if (isDebugging) {
                            System.out.println("getListAlbumsByUser title: " + title);
                            System.out.println("getListAlbumsByUser link: " + link);
                            System.out.println("getListAlbumsByUser background: " + background);
                            System.out.println("getListAlbumsByUser id: " + id);
                        }
                        AlbumDetails ad = new AlbumDetails(id, background, title, link);
                        ad.setSet(set);
                        listAlbums.add(ad);
                        if (isDebugging) System.out.println("getListAlbumsByUser albums size: " + listAlbums.size());
                    } catch (Exception ex) {
                        ex.printStackTrace();
                    }
                }

                if (Utils.isEmpty(loadMoreUrl)) loadMoreUrl = null;
                try {
                    // Only a see-more link pointing at photos continues paging; a relative href is
                    // made absolute on MobileURL.
                    Elements seeMoreTag = document.select(".item.seeMore a[href*=photos]");
                    if (seeMoreTag != null && seeMoreTag.size() > 0) {
                        loadMoreUrl = seeMoreTag.attr("href");
                    } else loadMoreUrl = null;

                    if (!Utils.isEmpty(loadMoreUrl) && !loadMoreUrl.startsWith("http"))
                        loadMoreUrl = MobileURL + loadMoreUrl;

                    if (Utils.isEmpty(loadMoreUrl)) {
                        loadMoreUrl = null;
                    }

                } catch (Exception ex) {
                    ex.printStackTrace();
                    loadMoreUrl = null;
                }
            } catch (Exception ex) {
                ex.printStackTrace();
                break;
            }

            // Without loadAll only one page is read, whatever loadMoreUrl now holds.
            if (!loadAll) break;
        }
        return new ListAlbumsResponse(listAlbums, loadMoreUrl);
    }

    /**
     * Asks the desktop video data endpoint about one video with only the fields below, since the
     * custom flag skips the default payload. _get returns the payload object; video_url is
     * required, while hd_src and sd_src are copied only when present and not JSON null. Any
     * failure returns null.
     */
    @Deprecated
    public VideoDetailsData getVideoDetail2(String videoId) {
        Map<String, Object> payload = new HashMap<>();
        ArrayList<VideoDetailsData> videosData = new ArrayList<>();

        payload.put("video_id", videoId);
        payload.put("supports_html5_video", true);
        payload.put("__pc", "PHASED:DEFAULT");
        payload.put("dpr", 2);
        payload.put("fb_dtsg_ag", dtsg_ag);
        payload.put("__user", uid);
        payload.put("__a", 1);

        try {
            JSONObject payloadJson = _get(VideoDetailURL2, payload, true);
            if (isDebugging) System.out.println("payload: " + payloadJson);

            VideoDetailsData data = new VideoDetailsData(videoId, payloadJson.getString("video_url"));
            if (payloadJson.has("hd_src") && !payloadJson.isNull("hd_src"))
                data.setHd_src(payloadJson.getString("hd_src"));
            if (payloadJson.has("sd_src") && !payloadJson.isNull("sd_src"))
                data.setSrc(payloadJson.getString("sd_src"));

            return data;
        } catch (IOException e) {
            e.printStackTrace();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * Resolves the playable URLs of a video from its mobile page. vidUrl is a path appended after
     * MobileURL, and the page is fetched with no payload fields. The SD source comes from the
     * data-store JSON of the element carrying videoID, the HD source from the quality markup in
     * that data-store or else anywhere on the page, and the audio track only when an HD source was
     * found.
     */
    public VideoDetailsData getVideoDetailMobile(String vidUrl) throws IOException {
        System.out.println("vidUrl: " + vidUrl);
        Map<String, Object> loadTimelinePayload = new HashMap<>();
        String html = _getHtml(MobileURL + "/" + vidUrl, loadTimelinePayload, true);

        Document doc = Jsoup.parse(html);
        Elements divs = doc.select("div.hidden_elem");

        // Without the hidden div, the page's own HTML is read.
        String videoHtml = html;
        for (Element el : divs) {

            if (el.toString().contains("data-store") && el.toString().contains("playInlineVideo") && el.toString().contains(".mp4")) {
                // Hidden divs wrap markup inside an HTML comment; the first child of the div's
                // first child must be that comment, or the cast throws ClassCastException.
                videoHtml = ((Comment) el.childNode(0).childNode(0)).getData();
                break;
            }
        }
        String dataStore;
        Document document = Jsoup.parse(videoHtml);
        String source = null;
        String hdVid = null;
        String audioSrc = null;

        // When several elements match, attr gives the data-store of the first one that has it.
        Elements videoTags = document.select("[data-store*=videoID]");
        dataStore = videoTags.attr("data-store");

        // Without a data-store the SD source stays null.
        if (!Utils.isEmpty(dataStore)) {
            hdVid = getHdVid(dataStore);
            if (isDebugging) System.out.println("dataStore hdVid: " + Utils.unescapeFacebook(hdVid));
            if (!Utils.isEmpty(hdVid)) hdVid = Utils.unescapeFacebook(hdVid);
            else hdVid = null;
            // Turns each doubly escaped quote into &quot;, then doubles every remaining backslash
            // so the JSON parser keeps them as literal text. For example, \\" becomes &quot;, and
            // a lone \ becomes \\. unescapeFacebook later restores the URLs.
            dataStore = dataStore.replace("\\\\\"", "&quot;").replace("\\", "\\\\");
            JSONObject vidObj = new JSONObject(dataStore);
            if (isDebugging) {
                System.out.println("vidObj: " + Utils.unescapeFacebook(vidObj.getString("src")));
                Utils.logLoge("dataStore: " + dataStore);
            }
            // src is required once a data-store is present; a missing key throws JSONException out
            // of the method.
            source = Utils.unescapeFacebook(vidObj.getString("src"));
        }
        // Falls back to scanning the raw page when the data-store held no HD markup.
        if (Utils.isEmpty(hdVid)) {
            String pageHdVid = getHdVid(html);

            if (isDebugging) {
                System.out.println("html: " + html);
                System.out.println("getHdVid(html) hdVid: " + pageHdVid);
            }

            if (!Utils.isEmpty(pageHdVid)) hdVid = Utils.unescapeFacebook(pageHdVid);
        }

        if (!Utils.isEmpty(hdVid)) {
            // Audio is looked up only in the data-store, not in the whole page.
            String audio = getAudioUrl(videoTags.attr("data-store"));
            audioSrc = Utils.unescapeFacebook(audio);

            if (isDebugging) System.out.println("audioSrc: " + audioSrc);
        }
        VideoDetailsData vidData = new VideoDetailsData(source, hdVid, audioSrc, vidUrl);

        return vidData;
    }

    /**
     * Returns one MP4 URL for a video page given as a full URL, preferring HD. With a data-store
     * it returns the HD BaseURL when present, else the data-store src; without one it tries the
     * page's HD markup, then the value for src, url, hd_src and sd_src, in that order, whose text
     * contains .mp4?. Null when nothing matches.
     */
    public String getMp4FileFromUrl(String url) throws IOException {
        System.out.println("vidUrl: " + url);
        Map<String, Object> loadTimelinePayload = new HashMap<>();
        String html = _getHtml(url, loadTimelinePayload, true);

        Document doc = Jsoup.parse(html);
        Elements divs = doc.select("div.hidden_elem");

        for (Element el : divs) {

            if (el.toString().contains("data-store") && el.toString().contains("playInlineVideo") && el.toString().contains(".mp4")) {
                // Replaces the page with the commented-out markup of the first hidden div that
                // holds an inline MP4 player.
                html = ((Comment) el.childNode(0).childNode(0)).getData();
                break;
            }
        }
        String dataStore = "";
        Document document = Jsoup.parse(html);

        if (isDebugging) Utils.logLoge("html: " + html);

        Elements videoTags = document.select("[data-store*=videoID]");

        dataStore = videoTags.attr("data-store");

        if (!Utils.isEmpty(dataStore)) {
            String hdVid = getHdVid(dataStore);
            if (isDebugging) System.out.println("dataStore hdVid: " + Utils.unescapeFacebook(hdVid));
            if (!Utils.isEmpty(hdVid)) return Utils.unescapeFacebook(hdVid);

            // Same escaping as in getVideoDetailMobile, so the data-store parses as JSON.
            dataStore = dataStore.replace("\\\\\"", "&quot;").replace("\\", "\\\\");
            JSONObject vidObj = new JSONObject(dataStore);

            if (isDebugging) {
                System.out.println("vidObj: " + Utils.unescapeFacebook(vidObj.getString("src")));
                System.out.println("dataStore: " + vidObj.toString());
            }

            return Utils.unescapeFacebook(vidObj.getString("src"));

        } else {
            String hdVid = getHdVid(html);

            if (isDebugging) System.out.println("hdVid: " + hdVid);
            // HD found on the raw page is returned as getHdVid gave it, already unescaped once
            // there.
            if (!Utils.isEmpty(hdVid)) return hdVid;

            // Order matters: a plain src or url match is tried before the quality-named keys.
            String[] htmlPatterns = {"\"src\":\"", "\"url\":\"", "\"hd_src\":\"", "\"sd_src\":\""};
            for (String htmlPattern : htmlPatterns) {
                String vidPttn = Pattern.quote(htmlPattern) + "(.*?)" + Pattern.quote("\"");
                String vidSrc = Utils.getTextBetween(html, vidPttn);

                if (isDebugging) System.out.println("vidPttn: vidSrc:\t" + vidPttn + "\t" + vidSrc);

                if (Utils.isEmpty(vidSrc)) continue;
                // A match without .mp4? is passed over, such as an image src.
                if (vidSrc.contains(".mp4?")) return vidSrc;
            }
        }
        return null;
    }

    public String getHdVid(String htmlContent) {
        if (Utils.isEmpty(htmlContent)) return null;
        try {
            String hdVid = null;
            if (htmlContent.contains("FBQualityClass=\\\\\"hd\\\\\"")) {
                int index = htmlContent.indexOf("FBQualityClass=\\\\\"hd\\\\\"");
                String hdVideoElement = htmlContent.substring(index);
                hdVid = Utils.getTextBetween(hdVideoElement, Pattern.quote("BaseURL>") + "(.*?)" + Pattern.quote("\\\\u003C"));
                hdVid = Utils.unescapeFacebook(hdVid);
            } else if (htmlContent.contains("FBQualityClass=\\\\&quot;hd")) {
                int index = htmlContent.indexOf("FBQualityClass=\\\\&quot;hd");
                String hdVideoElement = htmlContent.substring(index);
                hdVid = Utils.getTextBetween(hdVideoElement, Pattern.quote("BaseURL&gt;") + "(.*?)" + Pattern.quote("\\\\u003C"));
                hdVid = Utils.unescapeFacebook(hdVid);

            }
            return hdVid;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * Same lookup as getHdVid but keyed on the first audio mimeType, and only in the
     * backslash-quote escaping. The result is returned without unescapeFacebook;
     * getVideoDetailMobile unescapes it.
     */
    public String getAudioUrl(String html) {
        if (Utils.isEmpty(html)) return null;
        try {
            String audioSrc = null;
            if (html.contains("mimeType=\\\\\"audio")) {
                int index = html.indexOf("mimeType=\\\\\"audio");
                String audioElement = html.substring(index);
                audioSrc = Utils.getTextBetween(audioElement, Pattern.quote("BaseURL>") + "(.*?)" + Pattern.quote("\\\\u003C"));
            }
            return audioSrc;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * Lists the up-next videos shown for one video. The id goes both into the URL path and into
     * viewed_videos[0], and _post_text merges the default payload and cuts the reply prefix. Each
     * div with a title and data-media-id becomes one VideoDetailsData; one that fails to parse is
     * skipped, and a failed request leaves the list empty.
     */
    public List<VideoDetailsData> getListRecommendedVideoIds(String videoId) {
        Map<String, Object> payload = new HashMap<>();
        List<VideoDetailsData> recommendVideoIds = new ArrayList<>();
        payload.put("viewed_videos[0]", videoId);
        payload.put("caller", "channel_view_from_newsfeed");
        payload.put("dpr", 2);
        payload.put("__a", 1);

        try {
            JSONObject videoObj = _post_text(RecommendUrl.replace("VIDEO_ID", videoId), payload, false);
            JSONObject relatedVideoPayload = videoObj.getJSONObject("payload");
            JSONObject jsMods = videoObj.getJSONObject("jsmods");

            // The up-next markup is an HTML string nested in payload.upNextUnit.markup.
            String html = relatedVideoPayload.getJSONObject("upNextUnit").getJSONObject("markup").getString("__html");

            String patternThumb = Pattern.quote("\"mainThumbURI\":\"") + "(.*?)" + Pattern.quote("\"");
            String patternSrc = Pattern.quote("\"videoSrc\":\"") + "(.*?)" + Pattern.quote("\"");

            // Thumbnail URLs listed in jsmods, kept in order as a fallback for items whose markup
            // has no background image.
            ArrayList<String> thumbImgs = Utils.getAllTextBetween(jsMods.toString(), patternThumb);
            ArrayList<String> sources = Utils.getAllTextBetween(jsMods.toString(), patternSrc);

            int imageIndx = 0;
            Elements reletedVideoElement = Jsoup.parse(html).select("div[title][data-media-id]");
            for (Element resultEl : reletedVideoElement) {
                try {

                    if (isDebugging) System.out.println("element: " + resultEl.toString());

                    String id = resultEl.attr("data-media-id");
                    String name = resultEl.attr("title");
                    // first() is null when the duration element is missing, and the resulting
                    // exception skips the whole item.
                    String duration = resultEl.select("a[rel] div[style] div:not([style])").first().text();
                    String views = resultEl.select("._2pic").text();
                    String channelName = resultEl.select("a:not([rel]) > div > div span").text();

                    String thumbnail = "";
                    try {
                        // bgEl is null when no styled div exists; the exception lands in the
                        // fallback below.
                        Element bgEl = resultEl.select("a div[style*=background]").first();

                        String PATTERN_IMAGE_BACKGROUND = Pattern.quote("url('") + "(.*?)" + Pattern.quote("')");
                        thumbnail = Utils.getTextBetween(bgEl.toString(), PATTERN_IMAGE_BACKGROUND);
                        thumbnail = Utils.unescapeFacebook(thumbnail);

                        if (Utils.isEmpty(thumbnail)) {
                            PATTERN_IMAGE_BACKGROUND = Pattern.quote("url('") + "(.*?)" + Pattern.quote("')");
                            thumbnail = Utils.getTextBetween(bgEl.toString(), PATTERN_IMAGE_BACKGROUND);
                        }

                        if (isDebugging) System.out.println("thumbnail: " + thumbnail);
                    } catch (Exception ex) {
                        ex.printStackTrace();
                        // fall back to the thumbnails listed in jsmods
                        if (thumbImgs != null) {
                            // A jsmods thumbnail is taken only while at least one more follows it,
                            // and imageIndx advances only when one is used, so failing items draw
                            // them in order. With 3 entries, the first two failing items get
                            // entries 0 and 1 and a third gets none.
                            if (thumbImgs.size() > imageIndx + 1) {
                                thumbnail = thumbImgs.get(imageIndx).replace("\\/", "/");
                                imageIndx++;
                            }
                        }
                    }

                    if (isDebugging)
                        System.out.println("id: " + id + "\t" + "title: " + name + "\t" + "duration: " + duration +
                                "\tviews: " + views + "\tpublisher: " + channelName);

                    recommendVideoIds.add(new VideoDetailsData(id, name, views, thumbnail, duration, channelName));
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

        } catch (Exception e) {
            e.printStackTrace();
        }
        return recommendVideoIds;
    }

    /**
     * get watch data list
     *
     * @param docId
     * @param endCursor
     * @param actionId
     * @return
     */
    public ListWatchVideoReturnData getListWatch(String docId, String endCursor, String actionId) {
        // Reads one page of a GraphQL-backed video section, 10 items at a time from endCursor;
        // docId picks the stored query and actionId is passed through WatchVariables. The reply is
        // read as plain JSON with no prefix cut. The returned cursor is empty when there is no
        // next page; null is returned on any failure, including a missing required key in one
        // item.
        ArrayList<WatchVideoData> watchVideoDataList = new ArrayList<>();
        Map<String, Object> payload = new HashMap<>();
        WatchVariables variables = new WatchVariables(10, endCursor, actionId);

        payload.put("av", uid);
        payload.put("fb_api_caller_class", "RelayModern");
        payload.put("variables", gson.toJson(variables));
        payload.put("doc_id", docId);

        try {
            JSONObject root = _post_text(GRAPH_URL, payload, true);
            JSONObject data = root.getJSONObject("data");
            JSONObject jsonWrapper = data.getJSONObject("node");
            JSONObject saveItems = jsonWrapper.getJSONObject("section_components");
            String _endCursor = "";

            if (saveItems.getJSONObject("page_info").getBoolean("has_next_page")) {
                _endCursor = saveItems.getJSONObject("page_info").getString("end_cursor");
            }

            if (isDebugging) System.out.println("cursor: " + _endCursor);

            JSONArray itemsJson = saveItems.getJSONArray("edges");

            for (int i = 0; i < itemsJson.length(); i++) {
                JSONObject saveItem = itemsJson.getJSONObject(i);
                // Only the first attachment's media of each edge is read.
                saveItem = saveItem.getJSONObject("node").getJSONObject("feed_unit").getJSONArray("attachments").getJSONObject(0).getJSONObject("media");

                FacebookPage owner = null;
                if (saveItem.has("owner")) {
                    JSONObject ownerJson = saveItem.getJSONObject("owner");
                    // Owner name, id and url are required once owner is present; the profile
                    // picture is optional.
                    owner = new FacebookPage(ownerJson.getString("name"), ownerJson.getString("id"), ownerJson.getString("url"), "");

                    if (ownerJson.has("profile_picture")) {
                        owner.setProfilePic(ownerJson.getJSONObject("profile_picture").getString("uri"));
                    }
                }

                // image.uri and id are required for every item.
                WatchVideoData watchVideoData = new WatchVideoData(owner, saveItem.getJSONObject("image").getString("uri"), saveItem.getString("id"));

                if (saveItem.has("publish_time"))
                    watchVideoData.setPublishTime(saveItem.getLong("publish_time"));
                if (saveItem.has("name")) watchVideoData.setName(saveItem.getString("name"));
                // original_width is read whenever original_height exists.
                if (saveItem.has("original_height")) {
                    watchVideoData.setHeight(saveItem.getInt("original_height"));
                    watchVideoData.setWidth(saveItem.getInt("original_width"));
                }

                if (saveItem.has("play_count"))
                    watchVideoData.setPlayCount(saveItem.getLong("play_count"));

                if (saveItem.has("savable_description"))
                    watchVideoData.setDesc(saveItem.getJSONObject("savable_description").getString("text"));

                if (isDebugging) System.out.println("media: " + saveItem);

                watchVideoDataList.add(watchVideoData);
            }

            return new ListWatchVideoReturnData(watchVideoDataList, _endCursor);
        } catch (IOException e) {
            e.printStackTrace();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * Typeahead search for pages and users; queries shorter than 2 characters, and any failure,
     * return null. Friend.getFriendSuggestions turns the returned payload into the list.
     */
    public List<Friend> getSuggestions_backup(String query) {
        if (query == null || query.length() < 2) return null;

        Map<String, Object> friendSearchPayload = new HashMap<>();
        friendSearchPayload.put("value", query);
        friendSearchPayload.put("context", "context");
        friendSearchPayload.put("viewer", uid);
        friendSearchPayload.put("filter[0]", "page");
        friendSearchPayload.put("filter[1]", "user");
        friendSearchPayload.put("context_id", uid);

        try {
            JSONObject searchResult = _get(SearchUrl, friendSearchPayload, false);
            return Friend.getFriendSuggestions(searchResult);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        return null;
    }

    /**
     * Reads one page of the signed-in user's friends from the desktop pagelet. Missing tokens are
     * scraped with getFriendPageletTokenInfo; the returned data carries the tokens and the next
     * cursor so the caller can request the following page without scraping again. The cursor comes
     * back null when the reply has no content loader entry or the request fails.
     */
    public ListFriendResponseData getAllFriends(String collectionToken, String pageletToken, String cursor) {
        if (Utils.isEmpty(pageletToken) || Utils.isEmpty(collectionToken)) {
            TokenInfo pageletTokenInfo = getFriendPageletTokenInfo();
            collectionToken = pageletTokenInfo.getCollectionToken();
            pageletToken = pageletTokenInfo.getPageletToken();
        }
        List<Friend> listFriends = new ArrayList<>();
        // All four values are serialized to JSON into the data field.
        AllFriendsPageletParams friendObj = new AllFriendsPageletParams(uid, collectionToken, cursor, pageletToken);

        Map<String, Object> friendListPayload = new HashMap<>();
        friendListPayload.put("data", gson.toJson(friendObj));

        try {
            // Pauses 200 ms before each request.
            Thread.sleep(200);
            String allFriendsExternalHtml = _getHtml(FriendListUrl, friendListPayload, false);
            // Cleared before parsing so a failed or final page returns no cursor.
            cursor = null;
            JSONObject friendsJsonResponse = new JSONObject(allFriendsExternalHtml.substring(9));
            String friendHtml = friendsJsonResponse.get("payload").toString();
            JSONArray jsArray = friendsJsonResponse.getJSONObject("jsmods").getJSONArray("require");
            Document document = Jsoup.parse(friendHtml);

            Elements allFriends = document.select("ul[data-pnref=friends] li");
            for (Element next : allFriends) {
                try {
                    if (isDebugging)
                        System.out.println(next.select(".uiProfileBlockContent a[data-hovercard]").text());
                    String name = next.select(".uiProfileBlockContent a[data-hovercard]").text();
                    if (isDebugging) System.out.println("name: " + name);
                    // The id is read from the friend-request button; an entry without one throws
                    // and is skipped.
                    String id = next.select(".FriendRequestOutgoing[data-profileid], .FriendRequestFriends[data-profileid]").first().attr("data-profileid");
                    String pic = next.select("img.img").attr("src");
                    if (isDebugging) {
                        System.out.println("friendId: " + id);
                        System.out.println("profileImg: " + pic);
                    }
                    listFriends.add(new Friend(name, pic, id));
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

            // The cursor sits in the require entry that mentions enableContentLoader: index 3 of
            // that entry is an array whose index 2 is the cursor. Only the first such entry is
            // used.
            for (int i = 0; i < jsArray.length(); i++) {
                String entryText = jsArray.get(i).toString();
                if (entryText.contains("enableContentLoader")) {
                    JSONArray firstArray = jsArray.getJSONArray(i);
                    JSONArray cursorArray = firstArray.getJSONArray(3);
                    cursor = cursorArray.getString(2);

                    break;
                }
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        return new ListFriendResponseData(collectionToken, pageletToken, cursor, listFriends);
    }

    /**
     * Scrapes the collection and pagelet tokens for the friends list from the desktop friends
     * page. The collection token is looked for first from 150 characters before friends_all
     * onward, then in the whole page ending at :2. The revision field of the returned TokenInfo is
     * always null here. A failure leaves the affected token null.
     */
    public TokenInfo getFriendPageletTokenInfo() {
        String revisionData = null, pageletToken = null, itemCollectionToken = null;
        try {
            String myProfileHtml = _getHtml(BaseURL + "/" + uid + "/friends", null, false);
            if (isDebugging) System.out.println(myProfileHtml);
            try {
                // When friends_all is absent, indexOf gives -1 and substring(-151) throws, which
                // leaves the token to the whole-page fallback below.
                String friendsSection = myProfileHtml.substring(myProfileHtml.indexOf("friends_all") - 150);
                itemCollectionToken = Utils.getTextBetween(friendsSection, Pattern.quote("pagelet_timeline_app_collection_") + "(.*?)" + Pattern.quote("\""));

                if (Utils.isEmpty(itemCollectionToken))
                    itemCollectionToken = Utils.getTextBetween(friendsSection, Pattern.quote("token:\"") + "(.*?)" + Pattern.quote("\""));

                if (isDebugging) System.out.println("collectionToken: " + itemCollectionToken);
            } catch (Exception ex) {
                ex.printStackTrace();
            }

            try {
                if (Utils.isEmpty(itemCollectionToken)) {
                    // The :2 ending is part of the match pattern, so it is added back; e.g.
                    // token:"7:8:2" gives 7:8 and then 7:8:2.
                    itemCollectionToken = Utils.getTextBetween(myProfileHtml, Pattern.quote("token:\"") + "(.*?)" + Pattern.quote(":2\""));
                    itemCollectionToken += ":2";
                }
                pageletToken = Utils.getTextBetween(myProfileHtml, Pattern.quote("pagelet_token:\"") + "(.*?)" + Pattern.quote("\""));

                if (isDebugging) System.out.println("pageletToken: " + pageletToken);
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        return new TokenInfo(itemCollectionToken, pageletToken, revisionData);
    }

    /**
     * Lists a user's videos from the desktop videos pagelet. When either token is missing, both
     * are scraped with getUserVideoTokenInfo and the cursor is reset to empty for the first page.
     * With loadAllVideos pages are read until no cursor is found; otherwise one page is read and
     * its cursor returned for the next call. Given tokens and a null cursor, the loop never runs
     * and an empty list returns.
     */
    public ListVideoResponseData getAllVideosByUser(String userId, String collectionToken, String pageletToken, String endCursor, boolean loadAllVideos) {
        // An empty userId lists the signed-in user's videos.
        if (Utils.isEmpty(userId)) userId = uid;
        if (Utils.isEmpty(pageletToken) || Utils.isEmpty(collectionToken)) {
            TokenInfo videoToken = getUserVideoTokenInfo(userId);
            collectionToken = videoToken.getCollectionToken();
            pageletToken = videoToken.getPageletToken();
            endCursor = "";
        }
        List<VideoDetailsData> videosData = new ArrayList<>();
        while (endCursor != null) {
            AllVideoPageletParams videoFormObj = new AllVideoPageletParams(collectionToken, endCursor, userId, pageletToken);
            Map<String, Object> videoPageletPayload = new HashMap<>();
            videoPageletPayload.put("data", gson.toJson(videoFormObj));
            try {
                // Pauses 200 ms before each page request.
                Thread.sleep(200);

                videoPageletPayload.put("fb_dtsg_ag", dtsg_ag);
                videoPageletPayload.put("__user", uid);
                videoPageletPayload.put("__a", 1);
                String allVideosExternalHtml = _getHtml(VideoUrlList, videoPageletPayload, false);
                // Cleared so that a page without a content loader entry ends the loop.
                endCursor = null;
                JSONObject videoJsonreponse = new JSONObject(allVideosExternalHtml.substring(9));
                String videosHtml = videoJsonreponse.get("payload").toString();
                JSONArray videoJsArrays = videoJsonreponse.getJSONObject("jsmods").getJSONArray("require");
                Document document = Jsoup.parse(videosHtml);

                // Starred and unstarred grid items are both listed.
                Elements ele = document.select("li.fbPhotoStarGridElement, li.fbPhotoStarGridNonStarred");

                for (Element next : ele) {
                    if (isDebugging) System.out.println(next.attr("data-fbid"));
                    String id = next.attr("data-fbid");
                    // The starred image is preferred; other grid items fall back to their img tag.
                    String picture = next.attr("data-starred-src");

                    if (Utils.isEmpty(picture)) picture = next.select("a img.img").attr("src");
                    String duration = next.select("._5ig6, a span div:nth-child(3)").text();

                    if (isDebugging) System.out.println("small photo: " + picture);
                    videosData.add(new VideoDetailsData(id, picture, duration));
                }


                endCursor = null;
                // Looks in each enableContentLoader entry for the inner array naming the timeline
                // collection; its index 2 is the cursor. The break ends only that entry, so a
                // later matching entry overwrites an earlier one.
                for (int i = 0; i < videoJsArrays.length(); i++) {
                    Object firstArray = videoJsArrays.get(i);
                    if (firstArray.toString().contains("enableContentLoader")) {
                        if (isDebugging) System.out.println("firstArray: " + firstArray);
                        for (int j = 0; j < ((JSONArray) firstArray).length(); j++) {
                            Object b = ((JSONArray) firstArray).get(j);
                            if (b.toString().contains("pagelet_timeline_app_collection_")) {
                                if (isDebugging) System.out.println("secondArray: " + b);
                                endCursor = videoJsArrays.getJSONArray(i).getJSONArray(j).getString(2);
                                break;
                            }
                        }
                    }
                }
                if (isDebugging) {
                    System.out.println("cursor: " + endCursor);
                    System.out.println(allVideosExternalHtml);
                }


                if (!loadAllVideos) break;
            } catch (Exception ex) {
                // A failed page ends the listing, with no cursor to go on from.
                endCursor = null;
                ex.printStackTrace();
            }
        }

        return new ListVideoResponseData(collectionToken, pageletToken, endCursor, videosData);
    }

    public VideoDetailsData getVideoDetails_backup(String videoId) {
        Map<String, Object> payload = new HashMap<>();
        payload.put("originalmediaid", videoId);

        try {
            Thread.sleep(200);
            String videoDetailUrl = VideoDetailsUrl.replace("VIDEO_ID", videoId);
            JSONObject videoDetailResponse = _post_text(videoDetailUrl, payload, false);

            if (isDebugging) System.out.println("object: " + videoDetailResponse);

            try {
                JSONObject payloadJson = videoDetailResponse.getJSONObject("payload");
                JSONObject videoJson = payloadJson.getJSONObject("video");

                // thumbnail source
                String patternThumbnail = Pattern.quote("src=\\\"") + "(.*?)" + Pattern.quote("\\\"");
                String thumbnailUrl = Utils.getTextBetween(videoJson.toString(), patternThumbnail);
                String thumbFinal = Utils.unescapeFacebook(thumbnailUrl);

                if (isDebugging) System.out.println("thumbnail: " + thumbFinal + videoJson.toString());

            } catch (Exception ex) {
                ex.printStackTrace();
            }
            String jsMods = videoDetailResponse.get("jsmods").toString();

            //duration
            String duration = null;
            if (jsMods.contains("aria-label=\\\"Video,")) {
                duration = Utils.unescapeFacebook(Utils.getTextBetween(jsMods, Pattern.quote("aria-label=\\\"Video,") + "(.*?)" + Pattern.quote("\\\""))).split(":")[1];
                if (isDebugging) System.out.println("duration: " + duration);
            }

            String hd_src_no_ratelimit = null, sd_src_no_ratelimit = null, hd_src = null, sd_src = null;
            if (jsMods.contains("hd_src_no_ratelimit")) {
                String pattern = Pattern.quote("\"hd_src_no_ratelimit\":\"") + "(.*?)" + Pattern.quote("\"");
                String tempHdUrl = Utils.getTextBetween(jsMods, pattern);
                hd_src_no_ratelimit = Utils.unescapeFacebook(tempHdUrl).replace("\\/", "/");
            }

            if (jsMods.contains("sd_src_no_ratelimit")) {
                String pattern = Pattern.quote("\"sd_src_no_ratelimit\":\"") + "(.*?)" + Pattern.quote("\"");
                String tempHdUrl = Utils.getTextBetween(jsMods, pattern);
                sd_src_no_ratelimit = Utils.unescapeFacebook(tempHdUrl).replace("\\/", "/");
            }

            if (jsMods.contains("hd_src")) {
                String pattern = Pattern.quote("\"hd_src\":\"") + "(.*?)" + Pattern.quote("\"");
                String tempHdUrl = Utils.getTextBetween(jsMods, pattern);
                hd_src = Utils.unescapeFacebook(tempHdUrl).replace("\\/", "/");
            }

            if (jsMods.contains("sd_src")) {
                String pattern = Pattern.quote("\"sd_src\":\"") + "(.*?)" + Pattern.quote("\"");
                String tempHdUrl = Utils.getTextBetween(jsMods, pattern);
                sd_src = Utils.unescapeFacebook(tempHdUrl).replace("\\/", "/");
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * Scrapes the tokens getAllVideosByUser needs from the desktop videos page of userId. Scripts
     * are scanned in order: pagelet_token from scripts that also contain __html, the collection
     * token from the text just after VideosByUserAppCollectionPagelet, and as a fallback the last
     * token starting with userId anywhere. The scan stops once both tokens are found; the revision
     * is read from the whole page.
     */
    public TokenInfo getUserVideoTokenInfo(String userId) {
        String collectionToken = null, pageletToken = null, revision = null;
        try {
            String html = _getHtml(BaseURL + "/" + userId + "/videos", null, false);
            Document document = Jsoup.parse(html);
            document.select("#pagelet_timeline_medley_videos a._3c_[aria-controls^=pagelet_timeline_app]");
            Elements eles = document.select("script");
            String fallbackToken = null;
            for (Element e : eles) {
                if (e.toString().contains("pagelet_token")) {
                    if (e.toString().contains("__html")) {
                        String pp = Pattern.quote("pagelet_token:\"") + "(.*?)" + Pattern.quote("\"");
                        pageletToken = Utils.getTextBetween(e.toString(), pp);
                    }
                }
                if (e.toString().contains("token:\"" + userId) && e.toString().contains("VideosByUserAppCollectionPagelet")) {
                    String temp = e.toString();
                    temp = temp.substring(temp.indexOf("VideosByUserAppCollectionPagelet"));
                    // Only 250 characters after the pagelet name are searched; a script with fewer
                    // throws, ending the scan through the outer catch with what was found so far
                    // and no revision.
                    temp = temp.substring(0, 250);
                    int index = temp.indexOf("token:\"" + userId);
                    int end = temp.indexOf("\"", index + ("token:\"" + userId).length());
                    // Adding 7 skips token:" so the token starts at the user id; e.g.
                    // token:"5:25:2" with userId 5 gives 5:25:2.
                    collectionToken = temp.substring(index + 7, end);
                }
                if (e.toString().contains("token:\"" + userId)) {
                    String temp = e.toString();
                    int index = temp.indexOf("token:\"" + userId);
                    int end = temp.indexOf("\"", index + ("token:\"" + userId).length());
                    fallbackToken = temp.substring(index + 7, end);
                }

                if (!Utils.isEmpty(pageletToken) && !Utils.isEmpty(collectionToken)) break;
            }
            String pp = Pattern.quote("\"client_revision\":") + "(.*?)" + Pattern.quote(",");
            revision = Utils.getTextBetween(html, pp);
            if (Utils.isEmpty(collectionToken)) {
                collectionToken = fallbackToken;
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        return new TokenInfo(collectionToken, pageletToken, revision);
    }

    /**
     * Reads one page of a user's photos from the desktop photos pagelet, scraping tokens with
     * getDownloadTokenInfo when either is missing and then starting from an empty cursor. Unlike
     * the other pagelet readers it catches nothing: network, JSON and parsing failures reach the
     * caller. The cursor search is the same as in getAllVideosByUser and yields null on the last
     * page.
     */
    public ListPhotoResponseData loadListProfilePhoto_backup(String userId, String collectionToken, String pageletToken, String cursor) throws IOException, InterruptedException {
        if (Utils.isEmpty(pageletToken) || Utils.isEmpty(collectionToken)) {
            TokenInfo pageletTokenInfo = getDownloadTokenInfo(userId);
            collectionToken = pageletTokenInfo.getCollectionToken();
            pageletToken = pageletTokenInfo.getPageletToken();
            cursor = "";
        }
        List<PhotoDetailsData> photosData = new ArrayList<>();
        AllPhotoPagetletParams allPhotoPageletParams = new AllPhotoPagetletParams(collectionToken, cursor, userId, pageletToken);

        Map<String, Object> allPhotoPageletPayload = new HashMap<>();
        allPhotoPageletPayload.put("__a", 1);
        allPhotoPageletPayload.put("data", gson.toJson(allPhotoPageletParams));

        // Pauses 100 ms before the request.
        Thread.sleep(100);

        String allPhotosExternalHtml = _getHtml(PhotoCollectionURL, allPhotoPageletPayload, false);
        JSONObject photoJsonresponse = new JSONObject(allPhotosExternalHtml.substring(9));
        String photoHtml = photoJsonresponse.get("payload").toString();

        JSONArray photoJsArrayList = photoJsonresponse.getJSONObject("jsmods").getJSONArray("require");

        Document doc = Jsoup.parse(photoHtml);
        Elements eles = doc.select("li.fbPhotoCurationControlWrapper, .fbPhotoStarGridElement");

        for (Element next : eles) {
            if (isDebugging) System.out.println(next.attr("data-fbid"));

            String id = next.attr("data-fbid");
            // The thumbnail is whatever sits between url( and ) in the thumbnail style, including
            // quotes if the style has them.
            String picture = Utils.getTextBetween(next.select("a i.uiMediaThumbImg").attr("style"), Pattern.quote("url(") + "(.*?)" + Pattern.quote(")"));

            if (isDebugging) System.out.println("small photo: " + picture);

            photosData.add(new PhotoDetailsData(id, picture, null));
        }

        cursor = null;
        for (int i = 0; i < photoJsArrayList.length(); i++) {
            Object firstArray = photoJsArrayList.get(i);
            if (firstArray.toString().contains("enableContentLoader")) {
                if (isDebugging) System.out.println("firstArray: " + firstArray);
                for (int j = 0; j < ((JSONArray) firstArray).length(); j++) {
                    Object b = ((JSONArray) firstArray).get(j);
                    if (b.toString().contains("pagelet_timeline_app_collection_")) {
                        if (isDebugging) System.out.println("secondArray: " + b);
                        cursor = photoJsArrayList.getJSONArray(i).getJSONArray(j).getString(2);
                        break;
                    }
                }
            }
        }

        ListPhotoResponseData photoObj = new ListPhotoResponseData(collectionToken, pageletToken, cursor, photosData);
        return photoObj;
    }

    /**
     * Finds the full-size URL of one photo in the desktop photo viewer pagelet, and falls back to
     * getPhotoFullSizeURL when the pagelet does not give it. The reply is scanned for successive
     * image objects; the first one whose opening 40 characters mention fbid supplies its url.
     */
    public String downloadPhotoById(String fbid) throws IOException {
        String photoFullsizeUrl = null;
        FullsizePhotoParams photoObj = new FullsizePhotoParams(fbid);
        Map<String, Object> payload = new HashMap<>();
        payload.put("data", gson.toJson(photoObj));

        String strHtml = _getHtml(PhotoFullSizeURL, payload, false);

        // Starts at 1 only so the loop runs once; it then holds each match position, and -1 ends
        // the scan.
        int start = 1;
        while (start > 0 && photoFullsizeUrl == null) {
            start = strHtml.indexOf("\"image\":{\"");

            if (start > 0) {
                // Skips the 10 characters of "image":{" so the next search finds the following
                // image object.
                strHtml = strHtml.substring(start + 10);

                // Fewer than 40 characters left after a match makes substring throw out of the
                // method; the same holds for 500 on the next lines.
                if (strHtml.substring(0, 40).contains(fbid)) {
                    String patternUrl = Pattern.quote("\"url\":\"") + "(.*?)" + Pattern.quote("\"");
                    String text = Utils.getTextBetween(strHtml.substring(0, 500), patternUrl);
                    // Wrapping the raw text as a JSON string lets JSONObject decode its escapes,
                    // such as \/ into /.
                    text = "{\"url\":\"" + text + "\"}";
                    JSONObject jsonObject = new JSONObject(text);
                    photoFullsizeUrl = jsonObject.getString("url");

                    if (isDebugging) System.out.println("fullsizeUrl: " + photoFullsizeUrl);
                }
            }
        }

        if (Utils.isEmpty(photoFullsizeUrl)) return getPhotoFullSizeURL(fbid);

        return photoFullsizeUrl;
    }

    /**
     * Reads the redirect target of the mobile full-size view for photoId, and tries
     * getPhotoFullSizeURL2 when that yields nothing. Failures of the first attempt are only
     * logged; the second attempt's IOException reaches the caller.
     */
    public String getPhotoFullSizeURL(String photoId) throws IOException, JSONException {
        String result = null;
        try {
            String url = String.format("https://m.facebook.com/photo/view_full_size/?fbid=%s", photoId);
            String html = _getHtml(url, null, false);
            String imageUrlPattern = Pattern.quote("document.location.href=\"") + "(.*?)" + Pattern.quote("\"");
            result = Utils.getTextBetween(html, imageUrlPattern);

            // An empty match, like a failure above, leaves getPhotoFullSizeURL2 to be tried.
            if (!Utils.isEmpty(result)) {
                result = Utils.unescapeFacebook(result);
                // Turns escaped slashes in the script text into plain ones.
                result = result.replace("\\/", "/");
            }
            if (isDebugging) System.out.println(result);
        } catch (Exception ex) {
            ex.printStackTrace();
        }

        if (!Utils.isEmpty(result)) return result;
        else return getPhotoFullSizeURL2(photoId);
    }

    /**
     * Looks in the mobile photo page for hidden code blocks; the first one mentioning desc
     * attachment has its comment parsed and the href of its scontent link returned. Null when no
     * block matches; an empty string when the block has no such link.
     */
    public String getPhotoFullSizeURL2(String photoId) throws IOException, JSONException {
        String result = null;
        String html = _getHtml(MobileURL + "/" + photoId, null, false);

        Document doc = Jsoup.parse(html);
        Elements eles = doc.select("div.hidden_elem code");

        for (Element ele : eles) {
            if (ele.toString().contains("desc attachment")) {
                // The code element's first child must be the comment, or the cast throws.
                Comment comment = (Comment) ele.childNodes().get(0);
                doc = Jsoup.parse(comment.getData());

                result = doc.select("div.desc.attachment a[href*=scontent]").attr("href");
                break;
            }
        }
        return result;
    }

    /**
     * Scrapes the photo pagelet tokens line by line from the desktop photos page of userId. Each
     * token keeps its first match: the collection token ends at a quote followed by a space, and
     * the pagelet token is taken only from a line that also names the photos tab. Only IOException
     * is caught; the returned TokenInfo holds null for anything not found.
     */
    private TokenInfo getDownloadTokenInfo(String userId) {
        String collectionToken = null, pageletToken = null, revision = null;
        try {
            String url = BaseURL + "/" + userId + "/photos";
            String html = _getHtml(url, null, false);

            String[] lines = html.split("\n");
            for (String line : lines) {
                if (Utils.isEmpty(collectionToken) && line.contains("pagelet_timeline_app_collection_")) {
                    collectionToken = Utils.getTextBetween(line, Pattern.quote("pagelet_timeline_app_collection_") + "(.*?)" + Pattern.quote("\" "));

                    if (isDebugging) System.out.println("collectionToken: " + collectionToken);
                }
                if (Utils.isEmpty(pageletToken) && line.contains("pagelet_token") && line.contains("tab_key:\"photos\"")) {
                    pageletToken = Utils.getTextBetween(line, Pattern.quote("pagelet_token:\"") + "(.*?)" + Pattern.quote("\""));

                    if (isDebugging) System.out.println("pageletToken: " + pageletToken);
                }
                if (Utils.isEmpty(revision) && line.contains("client_revision")) {
                    revision = Utils.getTextBetween(line, Pattern.quote("\"client_revision\":") + "(.*?)" + Pattern.quote(","));

                    if (isDebugging) System.out.println("client_revision: " + revision);
                }

            }
        } catch (IOException e) {
            e.printStackTrace();
        }
        return new TokenInfo(collectionToken, pageletToken, revision);
    }

    /**
     * Fetches the buddy list from the mobile site with only the session fields given here. Every
     * entry of friend_data becomes a Friend whose p is 2 when its id is in the buddylist array and
     * 0 otherwise; an entry that fails to map is skipped. Null on a failed request or a reply
     * missing either part.
     */
    public List<Friend> getOnlineFriends() {
        Map<String, Object> onlineFriendsPayload = new HashMap<>();
        onlineFriendsPayload.put("data_fetch", true);
        onlineFriendsPayload.put("send_full_data", true);
        onlineFriendsPayload.put("__ajax__", __ajax__);
        onlineFriendsPayload.put("__a", __ajax__);
        onlineFriendsPayload.put("fb_dtsg", fb_dtsg);
        onlineFriendsPayload.put("__user", uid);
        onlineFriendsPayload.put("m_sess", "");
        onlineFriendsPayload.put("__req", "b");

        try {
            JSONObject payload = _post(GetOnlineFriends, onlineFriendsPayload, true);
            if (isDebugging) System.out.println("getOnlineFriends payload: " + payload.toString());

            JSONArray buddyListArray = payload.getJSONArray("buddylist");
            JSONObject friendDataList = payload.getJSONObject("friend_data");
            Map<String, Integer> onlineUIds = new HashMap<>();

            if (buddyListArray != null && buddyListArray.length() > 0) {
                for (int i = 0; i < buddyListArray.length(); i++) {
                    // Ids are numbers in the reply and are turned into strings to match
                    // friend_data's keys.
                    onlineUIds.put(String.valueOf(buddyListArray.getJSONObject(i).getLong("id")), 1);
                }
            }

            List<Friend> listFriends = new ArrayList<>();
            Iterator<String> idIterator = friendDataList.keys();
            while (idIterator.hasNext()) {
                try {
                    String id = idIterator.next();
                    JSONObject objFriend = friendDataList.getJSONObject(id);
                    // Gson fills the Friend from the entry's fields; the map key supplies the id.
                    Friend friend = gson.fromJson(objFriend.toString(), Friend.class);
                    friend.setId(id);
                    friend.p = onlineUIds.containsKey(id) ? 2 : 0;
                    listFriends.add(friend);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
            return listFriends;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * Posts to the chat user info endpoint with the default payload and maps every value of the
     * reply's payload object to a Friend with Gson. Null on any failure, including one entry that
     * fails to map.
     */
    public List<Friend> getListContacts() {
        Map<String, Object> payload = new HashMap<>();
        try {
            JSONObject data = _post("https://www.facebook.com/chat/user_info_all/?viewer=" + uid, payload, false);
            Iterator<String> keys = data.keys();
            List<Friend> listContacts = new ArrayList<>();
            while (keys.hasNext()) {
                JSONObject obj = data.getJSONObject(keys.next());
                if (isDebugging) System.out.println("getListContacts: " + obj);
                Friend friend = gson.fromJson(obj.toString(), Friend.class);
                listContacts.add(friend);
            }
            return listContacts;
        } catch (JSONException e) {
            e.printStackTrace();
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        return null;
    }

    /**
     * Makes one pull on the chat edge endpoint and turns its buddy list into OnlineBuddy entries
     * with optional lat, vc and p. A fullReload reply retries once with the default sticky values,
     * and an lb reply retries once with the token and pool it names; recursive marks the retry, so
     * at most one follows. Any other reply type, a second redirect or a failure returns null.
     */
    public List<OnlineBuddy> getUserOnlineTime(boolean recursive, String stickyToken, String stickyPool, int msgsRecv_1) {
        Map<String, Object> onlineCheckerPayload = new HashMap<>();
        onlineCheckerPayload.put("channel", "p_" + uid);
        onlineCheckerPayload.put("clientid", clientUUId);
        onlineCheckerPayload.put("uid", uid);
        onlineCheckerPayload.put("msgs_recv", msgsRecv_1);
        onlineCheckerPayload.put("viewer_uid", uid);
        // Empty arguments fall back to the class defaults.
        onlineCheckerPayload.put("sticky_token", Utils.isEmpty(stickyToken) ? STICKY_TOKEN : stickyToken);
        onlineCheckerPayload.put("sticky_pool", Utils.isEmpty(stickyPool) ? STICKY_POOL : stickyPool);
        onlineCheckerPayload.put("state", "active");
        try {
            // The payload goes out as is, without the default fields.
            JSONObject jobj = _get4edges("https://3-edge-chat.facebook.com/pull", onlineCheckerPayload, false);
            if ("msg".equals(jobj.getString("t"))) {
                List<OnlineBuddy> listOnlineFriends = new ArrayList<>();
                // The buddy list is read from the second message, at index 1 of ms.
                JSONObject buddyListObject = jobj.getJSONArray("ms").getJSONObject(1).getJSONObject("buddyList");
                Iterator<String> userIdKey = buddyListObject.keys();
                while (userIdKey.hasNext()) {
                    String uid_key = userIdKey.next();
                    JSONObject buddy = buddyListObject.getJSONObject(uid_key);
                    OnlineBuddy onlineBuddy = new OnlineBuddy();
                    onlineBuddy.id = uid_key;

                    if (buddy != null && buddy.has("lat")) {
                        onlineBuddy.lat = buddy.getLong("lat");
                    }
                    if (buddy != null && buddy.has("vc")) {
                        onlineBuddy.vc = buddy.getInt("vc");
                    }

                    if (buddy != null && buddy.has("p")) {
                        onlineBuddy.p = buddy.getInt("p");
                    }

                    listOnlineFriends.add(onlineBuddy);
                }
                return listOnlineFriends;
            } else if ("fullReload".equals(jobj.getString("t")) && !recursive) {
                return getUserOnlineTime(true, null, null, msgsRecv_1);
            } else if ("lb".equals(jobj.getString("t")) && !recursive) {
                JSONObject lb_info = jobj.getJSONObject("lb_info");
                String sticky_token = lb_info.getString("sticky");
                String sticky_pool = lb_info.getString("pool");
                return getUserOnlineTime(true, sticky_token, sticky_pool, msgsRecv_1);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * get friend info include is_message_blocked_by_viewer and is_viewer_friend
     *
     * @param lstAllUsers
     * @return
     */
    public List<Friend> getUserDetails(List<String> lstAllUsers) {
        // Sends one batched GraphQL query named o0 for all ids and maps each messaging_actors
        // entry to a Friend; name and id are required, the other fields optional. Null on any
        // failure.
        Map<String, Object> payload = new HashMap<>();
        payload.put("batch_name", "MessengerParticipantsFetcher");
        payload.put("pc", "PHASED:ufi_home_page_pkg");

        // Example: ids ["1","2"] give {"o0":{"doc_id":...,"query_params":{"ids":["1","2"]}}}, the
        // list serialized by Gson.
        String queries = "{\"o0\":{\"" + "doc_id" +
                "\":\"2008740025828141\",\"query_params\":{\"ids\":" + gson.toJson(lstAllUsers) +
                "}}}";

        if (isDebugging) System.out.println("queries: " + queries);

        payload.put("queries", queries);

        try {
            // The batch reply is parsed whole, with no prefix cut, and the default payload is
            // merged in.
            JSONObject data = _postJsonBody("https://www.facebook.com/api/graphqlbatch/", payload, false);
            JSONObject o0 = data.getJSONObject("o0");
            JSONObject obj = o0.getJSONObject("data");
            JSONArray arrFriends = obj.getJSONArray("messaging_actors");
            List<Friend> mlist = new ArrayList<>();

            for (int i = 0; i < arrFriends.length(); i++) {
                JSONObject oFriend = arrFriends.getJSONObject(i);
                Friend friend = new Friend(oFriend.getString("name"), oFriend.getString("id"));
                if (oFriend.has("short_name")) friend.setFirstName(oFriend.getString("short_name"));
                if (oFriend.has("big_image_src"))
                    friend.setThumbSrc(oFriend.getJSONObject("big_image_src").getString("uri"));
                if (oFriend.has("is_viewer_friend"))
                    friend.setIs_friend(oFriend.getBoolean("is_viewer_friend"));
                if (oFriend.has("is_message_blocked_by_viewer"))
                    friend.setIs_blocked(oFriend.getBoolean("is_message_blocked_by_viewer"));
                mlist.add(friend);
            }

            return mlist;
        } catch (JSONException e) {
            e.printStackTrace();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    public Map<String, Object> generatePayload(Map<String, Object> payload, String url) {
        Map<String, Object> fullPayload = new HashMap<>(defaultPayload);
        if (payload != null) fullPayload.putAll(payload);

        if (url.startsWith("https://www.facebook.com") && fullPayload.containsKey("dtsg_ag")) fullPayload.remove("dtsg_ag");
        return fullPayload;
    }

    /**
     * Sends a GET with the fields as query parameters and returns the payload object of the reply.
     * With useCustomePayload the caller's map is sent alone; otherwise generatePayload merges the
     * defaults. Null values are left out here, unlike the other GET helpers. The first 9
     * characters of the body are cut before parsing, so a shorter reply or one without a payload
     * object throws.
     */
    public JSONObject _get(String _url, Map<String, Object> payload, boolean useCustomePayload) throws IOException {
        Map<String, Object> _payload = generatePayload(payload, _url);
        if (useCustomePayload) _payload = payload;
        if (isDebugging) System.out.println(_payload);

        HttpUrl.Builder httpBuilder = HttpUrl.parse(_url).newBuilder();
        if (isDebugging) {
            for (String key : _payload.keySet()) {
                System.out.println(key + "\t" + _payload.get(key));
            }
        }

        for (String key : _payload.keySet()) {
            if (_payload.get(key) != null)
                httpBuilder.addQueryParameter(key, _payload.get(key).toString());
        }


        String targetUrl = httpBuilder.build().toString();

        Request request = new Request.Builder()
                .header("User-Agent", userAgent)
                .addHeader("cookie", cookie)
                .addHeader("Referer", "https://m.facebook.com/")
                .addHeader("Origin", MobileURL)
                .addHeader("Content-Type", "application/x-www-form-urlencoded")
                .addHeader("Connection", "keep-alive")
                .addHeader("sec-fetch-site", "same-origin")
                .addHeader("sec-fetch-mode", "cors")
                .url(targetUrl)
                .build();

        // getHttpClient(null) reuses the shared client, including a progress interceptor if the
        // last build had one.
        Response response = getHttpClient(null).newCall(request).execute();

        if (isDebugging) {
            System.out.println(response.code());
            System.out.println(response.toString());
        }

        // body().string() reads the whole body and closes it.
        JSONObject jobj = new JSONObject(response.body().string().substring(9));

        if (isDebugging) System.out.println(jobj.toString());

        JSONObject jsonObject = jobj.getJSONObject("payload");

        return jsonObject;
    }

    /**
     * Like _get, but always merges the default payload and returns the whole reply object after
     * the 9-character cut, for callers that need jsmods as well as payload. Every value must be
     * non-null, since toString is called on each.
     */
    public JSONObject _get_json(String _url, Map<String, Object> payload) throws IOException {
        Map<String, Object> _payload = generatePayload(payload, _url);
        if (isDebugging) System.out.println(_payload);

        HttpUrl.Builder httpBuilder = HttpUrl.parse(_url).newBuilder();
        for (String key : _payload.keySet()) {
            if (isDebugging) System.out.println(key + "\t" + _payload.get(key).toString());
            httpBuilder.addQueryParameter(key, _payload.get(key).toString());
        }
        String targetUrl = httpBuilder.build().toString();

        Request request = new Request.Builder()
                .header("User-Agent", userAgent)
                .addHeader("cookie", cookie)
                .addHeader("Referer", "https://m.facebook.com/")
                .addHeader("Origin", MobileURL)
                .addHeader("Content-Type", "application/x-www-form-urlencoded")
                .addHeader("Connection", "keep-alive")
                .addHeader("sec-fetch-site", "same-origin")
                .addHeader("sec-fetch-mode", "cors")
                .url(targetUrl)
                .build();

        Response response = getHttpClient(null).newCall(request).execute();

        if (isDebugging) {
            System.out.println(response.code());
            System.out.println(response.toString());
        }

        String bodyText = response.body().string();

        JSONObject jobj = new JSONObject(bodyText.substring(9));

        if (isDebugging) System.out.println(jobj.toString());

        return jobj;
    }

    /**
     * GET helper for the chat edge and mobile typeahead endpoints; it returns the whole reply
     * object after the 9-character cut. Its flag has the opposite sense of _get's: the defaults
     * are merged only when useDefaultPayload is true.
     */
    public JSONObject _get4edges(String _url, Map<String, Object> payload, boolean useDefaultPayload) throws IOException, JSONException {
        if (isDebugging) System.out.println("_get4edges: " + _url);
        Map<String, Object> _payload = payload;
        if (useDefaultPayload) _payload = generatePayload(payload, _url);
        if (isDebugging) System.out.println(_payload);

        HttpUrl.Builder httpBuilder = HttpUrl.parse(_url).newBuilder();
        for (String key : _payload.keySet()) {
            if (isDebugging) {
                System.out.print(key + "\t");
                System.out.println(_payload.get(key).toString());
            }
            httpBuilder.addQueryParameter(key, _payload.get(key).toString());
        }
        String targetUrl = httpBuilder.build().toString();

        Request request = new Request.Builder()
                .header("User-Agent", userAgent)
                .addHeader("cookie", cookie)
                .addHeader("Referer", "https://m.facebook.com/")
                .addHeader("Origin", "https://m.facebook.com")
                .addHeader("authority", "3-edge-chat.facebook.com")
                .addHeader("Content-Type", "application/x-www-form-urlencoded")
                .addHeader("Connection", "keep-alive")
                .addHeader("sec-fetch-site", "same-origin")
                .addHeader("sec-fetch-mode", "cors")
                .url(targetUrl)
                .build();

        Response response = getHttpClient(null).newCall(request).execute();

        if (isDebugging) {
            System.out.println(response.code());
            System.out.println(response.toString());
        }

        String bodyText = response.body().string();
        JSONObject jobj = new JSONObject(bodyText.substring(9));

        if (isDebugging) System.out.println(jobj.toString());

        return jobj;
    }


    public String _getHtml(String _url, Map<String, Object> payload, boolean useCustomePayload) throws IOException {
        Map<String, Object> _payload = generatePayload(payload, _url);
        if (useCustomePayload) _payload = payload;

        HttpUrl.Builder httpBuilder = HttpUrl.parse(_url).newBuilder();
        if (isDebugging) System.out.println("payload: " + _payload);

        // toString is called on each value, so a null value throws NullPointerException.
        for (String key : _payload.keySet()) {
            if (isDebugging) System.out.println(key + "\t" + _payload.get(key).toString());
            httpBuilder.addQueryParameter(key, _payload.get(key).toString());
        }
        String targetUrl = httpBuilder.build().toString();

        boolean isDesktopUrl = !Utils.isEmpty(targetUrl) && targetUrl.startsWith("https://www.facebook.com");

        Request request = new Request.Builder()
                .header("User-Agent", isDesktopUrl ? desktopAgent : userAgent)
                .addHeader("cookie", cookie)
                .addHeader("Referer", isDesktopUrl ? BaseURL : "https://m.facebook.com/")
                .addHeader("Origin", isDesktopUrl ? BaseURL : MobileURL)
                .addHeader("Content-Type", "application/x-www-form-urlencoded")
                .addHeader("Connection", "keep-alive")
                .addHeader("sec-fetch-site", "same-origin")
                .addHeader("sec-fetch-mode", "cors")
                .url(targetUrl)
                .build();

        Response response = getHttpClient(null).newCall(request).execute();

        if (isDebugging) {
            System.out.println(response.code());
            System.out.println(response.toString());
        }
        return response.body().string();
    }

    /**
     * GET for TikTok endpoints: sends the payload alone with a fixed mobile browser agent and
     * TikTok Origin and Referer, and no cookie.
     */
    public String _getTiktok(String _url, Map<String, Object> payload) throws IOException {
        HttpUrl.Builder httpBuilder = HttpUrl.parse(_url).newBuilder();
        if (isDebugging) System.out.println("payload: " + payload);

        for (String key : payload.keySet()) {
            if (isDebugging) System.out.println(key + "\t" + payload.get(key).toString());
            httpBuilder.addQueryParameter(key, payload.get(key).toString());
        }
        String targetUrl = httpBuilder.build().toString();

        Request request = new Request.Builder()
                .header("User-Agent", "Mozilla/5.0 (Linux; Android 6.0; Nexus 5 Build/MRA58N) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/80.0.3987.149 Mobile Safari/537.36")
                .addHeader("Accept", "application/json, text/plain, */*")
                .addHeader("Accept-Encoding", "gzip, deflate, br")
                .addHeader("Accept-Language", "en-US,en;q=0.9")
                .addHeader("Connection", "keep-alive")
                .addHeader("Origin", "https://www.tiktok.com")
                .addHeader("Referer", "https://www.tiktok.com")
                .addHeader("Sec-Fetch-Dest", "empty")
                .addHeader("Sec-Fetch-Site", "same-origin")
                .addHeader("Sec-Fetch-Mode", "cors")
                .url(targetUrl)
                .build();

        Response response = getHttpClient(null).newCall(request).execute();

        if (isDebugging) {
            System.out.println(response.code());
            System.out.println(response.toString());
        }
        return response.body().string();
    }

    /**
     * Like _get, but returns the reply's payload as a String; a payload that is not a string
     * throws ClassCastException.
     */
    public String _get_payloadString(String _url, Map<String, Object> payload, boolean useCustomePayload) throws IOException {
        Map<String, Object> _payload = generatePayload(payload, _url);
        if (useCustomePayload) _payload = payload;

        if (isDebugging) System.out.println(_payload);

        HttpUrl.Builder httpBuilder = HttpUrl.parse(_url).newBuilder();
        for (String key : _payload.keySet()) {

            if (isDebugging) System.out.println(key + "\t" + _payload.get(key).toString());
            httpBuilder.addQueryParameter(key, _payload.get(key).toString());
        }
        String targetUrl = httpBuilder.build().toString();

        Request request = new Request.Builder()
                .header("User-Agent", userAgent)
                .addHeader("cookie", cookie)
                .addHeader("Referer", "https://m.facebook.com/")
                .addHeader("Origin", MobileURL)
                .addHeader("Content-Type", "application/x-www-form-urlencoded")
                .addHeader("Connection", "keep-alive")
                .addHeader("sec-fetch-site", "same-origin")
                .addHeader("sec-fetch-mode", "cors")
                .url(targetUrl)
                .build();

        Response response = getHttpClient(null).newCall(request).execute();

        if (isDebugging) {
            System.out.println(response.code());
            System.out.println(response.toString());
        }

        String bodyText = response.body().string();
        JSONObject jobj = new JSONObject(bodyText.substring(9));

        if (isDebugging) System.out.println(jobj.toString());

        return (String) jobj.get("payload");
    }

    /**
     * Sends the fields form-encoded and returns the reply's payload object after the 9-character
     * cut. Here useCustomePayload true sends the caller's map alone and false merges the defaults.
     * Every value must be non-null, since toString is called on each.
     */
    public JSONObject _post(String _url, Map<String, Object> payload, boolean useCustomePayload) throws IOException {
        System.out.println("useCustomePayload: " + useCustomePayload);

        Map<String, Object> _payload = payload;
        if (!useCustomePayload) {
            _payload = generatePayload(payload, _url);
        }

        if (isDebugging) System.out.println(_payload);

        FormBody.Builder formBuilder = new FormBody.Builder();
        for (String key : _payload.keySet()) {
            if (isDebugging) System.out.println(key + "\t" + _payload.get(key).toString());
            formBuilder.add(key, _payload.get(key).toString());
        }
        RequestBody formBody = formBuilder.build();

        Request request = new Request.Builder()
                .header("User-Agent", userAgent)
                .addHeader("cookie", cookie)
                .addHeader("Referer", "https://m.facebook.com/")
                .addHeader("Origin", MobileURL)
                .addHeader("authority", "m.facebook.com")
                .addHeader("Content-Type", "application/x-www-form-urlencoded")
                .addHeader("Connection", "keep-alive")
                .addHeader("sec-fetch-site", "same-origin")
                .addHeader("sec-fetch-mode", "cors")
                .url(_url)
                .post(formBody)
                .build();

        Response response = getHttpClient(null).newCall(request).execute();

        if (isDebugging) {
            System.out.println(response.code());
            System.out.println(response.toString());
        }

        String bodyText = response.body().string();
        if (isDebugging) System.out.println("response body: " + bodyText);

        JSONObject jobj = new JSONObject(bodyText.substring(9));

        if (isDebugging) System.out.println(jobj.toString());

        JSONObject payloadData = jobj.getJSONObject("payload");
        return payloadData;
    }

    /**
     * Despite the name, the body is form-encoded like _post; what differs is the reply, which is
     * parsed whole with no prefix cut and returned entire, for the GraphQL callers that read data
     * or o0 from it.
     */
    public JSONObject _postJsonBody(String _url, Map<String, Object> payload, boolean useCustomePayload) throws IOException {
        System.out.println("_postJsonBody: " + _url);
        System.out.println("useCustomePayload: " + useCustomePayload);

        Map<String, Object> _payload = payload;
        if (!useCustomePayload) {
            _payload = generatePayload(payload, _url);
        }
        if (isDebugging) System.out.println(_payload);

        FormBody.Builder formBuilder = new FormBody.Builder();
        for (String key : _payload.keySet()) {
            if (isDebugging) System.out.println(key + "\t" + _payload.get(key).toString());
            formBuilder.add(key, _payload.get(key).toString());
        }
        RequestBody formBody = formBuilder.build();

        Request request = new Request.Builder()
                .header("User-Agent", userAgent)
                .addHeader("cookie", cookie)
                .addHeader("Referer", "https://m.facebook.com/")
                .addHeader("Origin", MobileURL)
                .addHeader("Content-Type", "application/x-www-form-urlencoded")
                .addHeader("Connection", "keep-alive")
                .addHeader("sec-fetch-site", "same-origin")
                .addHeader("sec-fetch-mode", "cors")
                .url(_url)
                .post(formBody)
                .build();

        Response response = getHttpClient(null).newCall(request).execute();

        if (isDebugging) {
            System.out.println(response.code());
            System.out.println(response.toString());
        }

        String bodyText = response.body().string();
        return new JSONObject(bodyText);
    }


    /**
     * Posts a multipart form: each non-null field as a text part, then the bytes, if any, as a PNG
     * file part named upload_ plus the current time, with file name logo.png. Returns the reply's
     * payload object after the 9-character cut.
     */
    public JSONObject _postfile(String _url, Map<String, Object> payload, byte[] photoBytes) throws IOException, JSONException {
        if (isDebugging) System.out.println(payload);

        MultipartBody.Builder multipartBuilder = new MultipartBody.Builder().setType(MultipartBody.FORM);
        for (String key : payload.keySet()) {
            if (isDebugging) System.out.println(key + "\t" + payload.get(key));
            if (payload.get(key) == null) continue;
            multipartBuilder.addFormDataPart(key, payload.get(key).toString());
        }
        if (photoBytes != null) {
            multipartBuilder.addFormDataPart(
                    "upload_" + String.valueOf(Utils.now()),
                    "logo.png",
                    RequestBody.create(MediaType.parse("image/png"), photoBytes)
            );
        }


        RequestBody formBody = multipartBuilder.build();

        Request request = new Request.Builder()
                .header("User-Agent", userAgent)
                .addHeader("cookie", cookie)
                .addHeader("Referer", "https://m.facebook.com/")
                .addHeader("Origin", MobileURL)
                .addHeader("content-type", "multipart/form-data")
                .addHeader("sec-fetch-dest", "empty")
                .addHeader("sec-fetch-site", "same-site")
                .addHeader("sec-fetch-mode", "cors")
                .url(_url)
                .post(formBody)
                .build();

        Response response = getHttpClient(null).newCall(request).execute();

        if (isDebugging) {
            System.out.println(response.code());
            System.out.println(response.toString());
        }

        String bodyText = response.body().string();
        JSONObject jobj = new JSONObject(bodyText.substring(9));

        if (isDebugging) System.out.println(jobj.toString());

        return jobj.getJSONObject("payload");
    }

    /**
     * Posts the fields alone, form-encoded, and returns one response header by name, or null when
     * it is absent; the body is never read.
     */
    public String _post_get_header(String _url, Map<String, Object> payload, String headerName) throws IOException {


        if (isDebugging) System.out.println(payload);


        FormBody.Builder formBuilder = new FormBody.Builder();
        for (String key : payload.keySet()) {

            if (isDebugging) System.out.println(key + "\t" + payload.get(key).toString());
            formBuilder.add(key, payload.get(key).toString());
        }
        RequestBody formBody = formBuilder.build();

        Request request = new Request.Builder()
                .header("User-Agent", userAgent)
                .addHeader("cookie", cookie)
                .addHeader("Origin", MobileURL)
                .addHeader("Content-Type", "application/x-www-form-urlencoded")
                .addHeader("Connection", "keep-alive")
                .addHeader("accept", "text/html,application/xhtml+xml,application/xml;q=0.9,image/webp,image/apng,*/*;q=0.8")
                .addHeader("accept-language", "en-US,en;q=0.9,vi;q=0.8")
                .addHeader("cache-control", "max-age=0")
                .addHeader("authority", "m.facebook.com")
                .addHeader("referrerPolicy", "origin-when-cross-origin")
                .addHeader("upgrade-insecure-requests", "1")
                .addHeader("referer", "https://m.facebook.com/messages/?more&mds=%2Fmessages%2Fcompose%2Fdialog%2F%3Fmode%3Dgroup&mdf=1")
                .addHeader("sec-fetch-site", "same-origin")
                .addHeader("sec-fetch-mode", "cors")
                .url(_url)
                .post(formBody)
                .build();

        Response response = getHttpClient(null).newCall(request).execute();

        if (isDebugging) {
            System.out.println(response.code());
            System.out.println(response.toString());

            Headers headers = response.headers();

            System.out.println(headers.toString());

            System.out.println(response.header(headerName));
        }

        // Only the header is wanted; closing the response releases its connection.
        response.close();
        // The headers stay readable after close, since they are held by the Response rather than
        // its body.
        return response.header(headerName);
    }

    /**
     * posts the payload merged with the default payload
     *
     * @param _url      targetUrl
     * @param payload   payload to send
     * @param isContain true if the response body is plain json without the 9 character prefix
     * @return
     * @throws IOException
     */
    public JSONObject _post_text(String _url, Map<String, Object> payload, boolean isContain) throws IOException {
        Map<String, Object> _payload = generatePayload(payload, _url);
        if (isDebugging) System.out.println(_payload);

        FormBody.Builder formBuilder = new FormBody.Builder();
        for (String key : _payload.keySet()) {
            if (isDebugging) System.out.println(key + "\t" + _payload.get(key).toString());
            formBuilder.add(key, _payload.get(key).toString());
        }
        RequestBody formBody = formBuilder.build();

        Request request = new Request.Builder()
                .header("User-Agent", userAgent)
                .addHeader("cookie", cookie)
                .addHeader("Referer", "https://m.facebook.com/")
                .addHeader("Origin", MobileURL)
                .addHeader("Content-Type", "application/x-www-form-urlencoded")
                .addHeader("Connection", "keep-alive")
                .addHeader("sec-fetch-site", "same-origin")
                .addHeader("sec-fetch-mode", "cors")
                .url(_url)
                .post(formBody)
                .build();

        Response response = getHttpClient(null).newCall(request).execute();

        if (isDebugging) {
            System.out.println(response.code());
            System.out.println(response.toString());
        }

        JSONObject jobj = null;
        if (isContain)
            jobj = new JSONObject(response.body().string());
        else
            jobj = new JSONObject(response.body().string().substring(9));

        return jobj;
    }

    /**
     * Posts the mark-read request with read=false merged into the defaults and logs the reply when
     * debugging.
     */
    public boolean markAllNotificationAsRead() {
        Map<String, Object> readPayload = new HashMap<>();
        readPayload.put("read", false);

        try {
            JSONObject data = _post_text("https://www.facebook.com/ajax/notifications/mark_read.php", readPayload, false);
            if (isDebugging) System.out.println(data);
        } catch (JSONException e) {
            e.printStackTrace();
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        return false;
    }

    /**
     * this api just used for getting list of videos from Playlist tab pages mobile version
     *
     * @param pageId
     * @param pageNum
     * @return
     */
    public ArrayList<PlayListData> getListPlaylist4Pages(String pageId, int pageNum) {
        // Reads the playlists on one page's mobile video hub: pageNum goes out as the cursor, and
        // the first action's html is searched. Failures keep whatever playlists were collected so
        // far.
        ArrayList<PlayListData> listPlaylist = new ArrayList<>();
        Map<String, Object> payload = new HashMap<>();

        payload.put("cursor", pageNum);
        try {
            // Defaults are merged, so the session tokens travel with the cursor.
            JSONObject root = _post(String.format(PagePlaylistUrl, pageId), payload, false);
            String html = root.getJSONArray("actions").getJSONObject(0).getString("html");

            if (isDebugging) System.out.println(html);

            Elements elements = Jsoup.parse(html).select("div[id]");

            for (Element element : elements) {
                Elements videoArr = element.select("a[href*=playlist_id]");
                // A div counts as one playlist only when it holds exactly one playlist link, so a
                // wrapper enclosing several playlists is passed over while its inner divs are
                // still visited.
                if (videoArr.size() == 1) {
                    ArrayList<VideoDetailsData> playListVideos = new ArrayList<>();

                    String href = element.select("a[href*=playlist_id]").attr("href");
                    String playListId = Utils.getQueryParams(href).get("playlist_id");

                    String playListTitle = element.select("a[href*=playlist_id]").text();

                    Elements sectionArr = element.select("section");
                    for (Element section : sectionArr) {
                        Element divEl = section.select("div[data-store*=videoID]").first();
                        // Each video section must carry a data-store with videoID; a section
                        // without one throws and ends the whole scan, keeping the playlists
                        // already added.
                        JSONObject jsonObject = new JSONObject(divEl.attr("data-store"));

                        String thumb = section.select("i.img").attr("style");
                        String patternBackground = Pattern.quote("url('") + "(.*?)" + Pattern.quote("'");
                        String thumbnail = Utils.getTextBetween(thumb, patternBackground);

                        if (!Utils.isEmpty(thumbnail)) thumbnail = Utils.unescapeFacebook(thumbnail);

                        String name = section.select("._2--4").text();
                        String viewCount = section.select("._2--5").text();

                        VideoDetailsData videoDetailsData = new VideoDetailsData(jsonObject.getString("videoID"), name, viewCount, thumbnail, "", "");
                        playListVideos.add(videoDetailsData);
                    }

                    PlayListData playListData = new PlayListData(playListVideos, playListTitle, playListId, pageId);
                    listPlaylist.add(playListData);
                }
            }
        } catch (IOException e) {
            e.printStackTrace();
        } catch (Exception ex) {
            ex.printStackTrace();
        }

        return listPlaylist;
    }

    /**
     * This function just get list of videos posted by a page
     *
     * @param pageId
     * @param vidoesCursor
     * @param pagelet_token
     * @param tabKey
     * @return
     */
    public AllVideoOfPageReturnedData getVideoList4PlaylistFromPageDesktop(String pageId, String vidoesCursor, String pagelet_token, String tabKey) {
        // Reads one page of a page's videos from the desktop video hub pagelet; pagelet_token,
        // pageId, cursor and tabKey are serialized into data. Table cells holding exactly one
        // video image link become entries, with the id from the /videos/ path segment. The next
        // cursor is the first cursor value in jsmods. Null on a failed request.
        Map<String, Object> videoPayload = new HashMap<>();
        ArrayList<VideoDetailsData> videoDetailsDataArrayList = new ArrayList<>();
        PageVideoParams pageVideoParams = new PageVideoParams(pagelet_token, pageId, vidoesCursor, tabKey);

        videoPayload.put("data", gson.toJson(pageVideoParams));
        videoPayload.put("__a", 1);

        try {
            JSONObject videoObj = _get_json(PageVideoURl, videoPayload);
            // Here payload is an HTML string inside the whole reply object.
            String videoHtml = videoObj.getString("payload");

            if (isDebugging) System.out.println(videoObj);

            Elements videoEles = Jsoup.parse(videoHtml).select("td[id]");

            for (Element el : videoEles) {
                //find section video id
                Elements videoEle = el.select("a[href*=videos] img");
                if (videoEle.size() == 1) {
                    try {

                        String videoHref = el.select("a[href*=videos]").first().attr("href");
                        // Example: /Page/videos/123/ gives 123.
                        String vidId = Utils.getTextBetween(videoHref, Pattern.quote("/videos/") + "(.*?)" + Pattern.quote("/"));

                        //thumbnail
                        String thumbnail = el.select("a[href*=videos] img").first().attr("src");
                        // video name
                        String videoName = "";
                        if (el.select("div[id] a[href*=videos]").size() > 0)
                            videoName = el.select("div[id] a[href*=videos]").first().text();
                        String viewCount = el.select(".fsm").text();
                        String duration = el.select("._62ej ._5ig6").text();

                        if (isDebugging) {
                            System.out.println("id: " + vidId);
                            System.out.println("title: " + videoName);
                            System.out.println("thumb: " + thumbnail);
                            System.out.println("subText: " + viewCount);
                            System.out.println("url: " + videoHref);
                            System.out.println("duration: " + duration);
                            System.out.println("\n");
                        }

                        videoDetailsDataArrayList.add(new VideoDetailsData(vidId, videoName, viewCount, thumbnail, duration, ""));
                    } catch (Exception ex) {
                        // Cells that fail are dropped; the trace and cell markup are printed only
                        // when debugging.
                        if (isDebugging) {
                            ex.printStackTrace();
                            System.out.println(el.toString());
                        }
                    }

                }
            }

            JSONObject jsmods = videoObj.getJSONObject("jsmods");
            String patternCursor = Pattern.quote("\"cursor\":\"") + "(.*?)" + Pattern.quote("\"");
            String cursor = Utils.getTextBetween(jsmods.toString(), patternCursor);

            if (isDebugging) System.out.println("cursor: " + cursor);

            return new AllVideoOfPageReturnedData(videoDetailsDataArrayList, cursor);
        } catch (IOException e) {
            e.printStackTrace();
        } catch (Exception e) {
            e.printStackTrace();
        }

        return null;
    }

    /**
     * create group chat on desktop version with graphql
     *
     * @param ids
     * @return
     */
    public String createGroupChatDesktop(List<String> ids) {
        // Creates a private group thread with the listed participants through GraphQL and returns
        // its thread fbid. Example: ids ["1","2"] become participants [{"fbid":"1"},{"fbid":"2"}]
        // inside variables. The defaults are merged in; an IOException returns null, while a reply
        // without the expected keys throws JSONException to the caller.
        List<Participant> participants = new ArrayList<>();
        for (int i = 0; i < ids.size(); i++) {
            participants.add(new FacebookPhotoDownloader.Participant(ids.get(i)));
        }
        String participantString = gson.toJson(participants);

        Map<String, Object> payload = new HashMap<>();
        payload.put("av", uid);
        payload.put("doc_id", "577041672419534");
        payload.put("variables", " {\"input\":{\"client_mutation_id\":\"1\",\"actor_id\":\"" + uid + "\",\"participants\":" + participantString + ",\"thread_settings\":{\"joinable_mode\":\"PRIVATE\"},\"entry_point\":\"jewel_new_group\"}}");
        payload.put("fb_api_caller_class", "RelayModern");

        if (isDebugging) System.out.println("participantString: " + participantString);

        try {
            JSONObject data = _postJsonBody("https://www.facebook.com/api/graphql/", payload, false);
            JSONObject threadData = data.getJSONObject("data");
            JSONObject messengerThread = threadData.getJSONObject("messenger_group_thread_create");
            JSONObject fbid = messengerThread.getJSONObject("thread");
            String threadId = fbid.getJSONObject("thread_key").getString("thread_fbid");
            return threadId;
        } catch (IOException e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * create group chat message on mobile version, returns no thread information
     *
     * @param ids
     * @return
     */
    public String createGroupChat(List<String> ids) {
        Map<String, Object> payload = new HashMap<>();
        payload.put("waterfall_source", "message");
        payload.put("body", "group");
        payload.put("photo", "");
        payload.put("fb_dtsg", "YOUR_FB_DTSG");

        for (int i = 0; i < ids.size(); i++) {
            System.out.println(String.format("ids[%d]", i));
            payload.put(String.format("ids[%d]", i), ids.get(i));
        }

        try {
            _post_get_header("https://m.facebook.com/messages/send/?icm=1&ifcd=1", payload, "Location");
        } catch (IOException e) {
            e.printStackTrace();
        }

        return null;
    }

    /**
     * Serialized by Gson to {"fbid":"..."} for the participants array.
     */
    static public class Participant {
        public String fbid;

        public Participant(String fbid) {
            this.fbid = fbid;
        }
    }

    /**
     * list photos of a page
     *
     * @param pageId
     * @param next_url
     * @return
     */
    public ListPagePhotosResponse getAllPhotosOfAPage(String pageId, String next_url) {
        // Reads photos of a page from its mobile photos tab. An empty next_url fetches the first
        // page with a GET; otherwise next_url, a path, is appended to MobileURL and posted to,
        // both with defaults merged and __a set. The returned response holds the photos and the
        // next link; null on any failure.
        Map<String, Object> payload = new HashMap<>();
        ArrayList<PhotoDetailsData> photosDetailsList = new ArrayList<>();
        try {
            payload.put("__a", 1);
            JSONObject pageText;
            String html;
            if (Utils.isEmpty(next_url)) {
                pageText = _get(String.format("https://m.facebook.com/pg/%s/photos/", pageId), payload, false);
                html = pageText.getJSONArray("actions").getJSONObject(0).getString("html");
            } else {
                pageText = _post(MobileURL + next_url, payload, false);
                html = pageText.getJSONArray("actions").getJSONObject(0).getString("html");
            }

            if (isDebugging) {
                System.out.println("pageText: " + pageText);
                System.out.println("html: " + html);
            }

            Elements elements = Jsoup.parse(html).select("a[href*=photos]");
            for (Element element : elements) {
                String url = element.attr("href");
                // Example: /Page/photos/a.123/456/ gives photo id 456; links without an a.<digits>
                // segment give no id and are skipped below.
                String pattern = "/a\\.\\d+/(.*?)" + Pattern.quote("/");
                String photoId = Utils.getTextBetween(url, pattern);

                if (isDebugging) {
                    System.out.println("\n\n");
                    System.out.println("url: " + url);
                    System.out.println("id: " + photoId);
                }

                String thumbnail = "";
                String photoStyle = element.select("i.img").attr("style");

                //extract thumnail
                try {
                    String patternBackground = Pattern.quote("url('") + "(.*?)" + Pattern.quote("')");
                    thumbnail = Utils.getTextBetween(photoStyle, patternBackground);
                    thumbnail = Utils.unescapeFacebook(thumbnail);
                    if (Utils.isEmpty(thumbnail)) {
                        patternBackground = Pattern.quote("url('") + "(.*?)" + Pattern.quote("')");
                        thumbnail = Utils.getTextBetween(photoStyle, patternBackground);
                    }
                    if (isDebugging) System.out.println("thumbnail: " + thumbnail);
                } catch (Exception ex) {
                    ex.printStackTrace();
                }

                if (Utils.isEmpty(photoId)) continue;
                photosDetailsList.add(new PhotoDetailsData(photoId, thumbnail, ""));
            }

            //check for load more
            String loadMore = Pattern.quote("\"id\\\":\\\"m_more_photos\\\",\\\"href\\\":\\\"") + "(.*?)" + Pattern.quote("\\\"");
            // The link is matched in the JSON text of the whole reply, where the html's quotes
            // appear escaped; removing backslashes then undoes escapes such as \/.
            String albumCusorLink = Utils.getTextBetween(pageText.toString(), loadMore);

            albumCusorLink = albumCusorLink.replace("\\", "");
            if (isDebugging) System.out.println("albumCusorLink: " + albumCusorLink);
            return new ListPagePhotosResponse(photosDetailsList, albumCusorLink);
        } catch (Exception e) {
            e.printStackTrace();
        }

        return null;
    }

    public List<PhotoDetailsData> getPagePhotos(String pageId, String cursor) {
        return null;
    }

    /**
     * get list of liked pages from the mobile site
     *
     * @param offset
     * @return
     */
    public List<FacebookPage> getListLikedPagesMobile(int offset) throws IOException {
        // Reads one batch of liked pages from the mobile launchpoint list, starting at offset and
        // posting only the session fields. Each link with href and data-gt becomes a FacebookPage;
        // a link without a page_id data-store throws out of the method, as does any JSON failure.
        List<FacebookPage> listFb = new ArrayList<>();
        Map<String, Object> likePagesPayload = new HashMap<>();
        likePagesPayload.put("fb_dtsg", fb_dtsg);
        likePagesPayload.put("__req", "7");
        likePagesPayload.put("__ajax__", __ajax__);
        likePagesPayload.put("__a", __ajax__);
        likePagesPayload.put("__user", uid);

        JSONObject likePagesPayloadJson = _post(String.format(LikePagesMobileUrl, offset), likePagesPayload, true);
        JSONArray actions = likePagesPayloadJson.getJSONArray("actions");

        String html = actions.getJSONObject(0).getString("html");
        System.out.println("html: " + html);

        Document document = Jsoup.parse(html);
        Elements eles = document.select("a[href][data-gt]");

        for (Element e : eles) {
            String href = e.attr("href");
            String link = MobileURL + href;
            // page_id may be a number in the data-store; appending an empty string gives its text
            // either way.
            String pageId = new JSONObject(e.select("div[data-store*=page_id]").attr("data-store")).get("page_id") + "";
            String thumb = e.select("img[src]").attr("src");
            String separatedText = Utils.getSeparatedText(e);
            // Example: text "Name\n1K likes" gives name Name and subNames "\n1K likes", the rest
            // after the name with its line break.
            String name = separatedText.split("\n")[0];
            String subNames = separatedText.substring(name.length());

            FacebookPage p = new FacebookPage(name, pageId, link, thumb, subNames, "");
            listFb.add(p);

            if (isDebugging) {
                System.out.println("link:" + link);
                System.out.println("id: " + pageId);
                System.out.println("thumb: " + thumb);
                System.out.println("name: " + name);
                System.out.println("subText: " + subNames.replace("\n", " "));
            }
        }

        return listFb;
    }

    /**
     * @param offset
     * @param loadedIsParam page ids used to request the next part of the liked pages list
     * @return
     */
    public LikedPageReponse getListLikedPages(int offset, String loadedIsParam) {
        // Lists liked pages from the desktop site in two modes. With no page ids it loads the
        // liked pages page, reads entries from the hidden div holding page hovercards, and
        // collects the page_ids list from the pagelet script; those ids come back in the result
        // and must be passed in, with an offset, to fetch later batches through the pagelet.
        // Failures are logged and the entries parsed so far returned.
        ArrayList<FacebookPage> listFb = new ArrayList<>();
        try {
            Map<String, Object> likedPagesPayload = new HashMap<>();

            String htmlResponse;
            if (Utils.isEmpty(loadedIsParam)) {
                htmlResponse = _getHtml("https://www.facebook.com/pages/?category=liked", likedPagesPayload, false);

                //get list of pages request to server
                Document document = Jsoup.parse(htmlResponse);
                Elements hiddenEles = document.select("div.hidden_elem");

                for (Element el : hiddenEles) {
                    if (el.toString().contains("/ajax/hovercard/page.php?id=")) {
                        // Each match replaces the previous one, so the last such div wins.
                        htmlResponse = ((Comment) el.childNode(0).childNode(0)).getData();
                    }

                }

                //getparam
                for (Element el : document.select("script")) {
                    if (el.toString().contains("PageBrowserAllLikedPagesPagelet")) {
                        String patternParam = Pattern.quote("page_ids:[") + "(.*?)" + Pattern.quote("]");
                        loadedIsParam = Utils.getTextBetween(el.toString(), patternParam);
                        if (isDebugging) System.out.println("pageIds: " + loadedIsParam);
                    }
                }
            } else {
                //using like page api
                String likeData = String.format("{\"offset\":%d,\"page_ids\":[%s]}", offset, loadedIsParam);
                if (isDebugging) {
                    System.out.println("data: " + likeData);
                    System.out.println("loadedIsParam: " + loadedIsParam);
                }

                likedPagesPayload.put("data", likeData);
                likedPagesPayload.put("fb_dtsg_ag", dtsg_ag);
                likedPagesPayload.put("__user", uid);
                likedPagesPayload.put("__a", 1);

                // Sends only these fields and reads the payload as an HTML string.
                htmlResponse = _get_payloadString(LikedPagesUrl, likedPagesPayload, true);
            }

            if (isDebugging) System.out.println("html: " + htmlResponse);

            Document document = Jsoup.parse(htmlResponse);

            //parse liked pages
            Elements likedPageElements = document.select(".clearfix");
            for (Element likedPage : likedPageElements) {
                // The page id is the id query parameter of the hovercard link.
                String pageId = Utils.getQueryParams(likedPage.select("a[data-hovercard]").attr("data-hovercard")).get("id");
                String thumbnail = likedPage.select("img[src]").attr("src");
                String dataLink = likedPage.select("a[href]").attr("href");
                String username = Utils.getTextBetween(dataLink, Pattern.quote("https://www.facebook.com/") + "(.*?)" + Pattern.quote("/"));

                String subText = likedPage.select(".fcg").text();
                String pageName = likedPage.select("a span").text();
                if (isDebugging) {
                    System.out.println("thubm: " + thumbnail);
                    System.out.println("href: " + dataLink);
                    System.out.println("id: " + pageId);
                    System.out.println("subText: " + subText);
                    System.out.println("name: " + pageName);
                    System.out.println("user_name: " + username);
                }

                FacebookPage facebookPage = new FacebookPage(pageName, pageId, dataLink, thumbnail, subText, username);
                listFb.add(facebookPage);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return new LikedPageReponse(listFb, loadedIsParam);
    }

    /**
     * Get Id of pages from its url path
     *
     * @param category
     * @return
     */
    public String getPageIdFromUsername(String category) {
        // Resolves a page's id from its mobile page at /<category>/. Three patterns are tried in
        // turn: page_id= up to &, page_id= up to an escaped quote, and wall.php?id= up to &. A
        // match longer than 30 characters counts as a miss, as does an empty one. Null only on
        // IOException.
        Map<String, Object> payload = new HashMap<>();

        try {
            String html = _getHtml(String.format("https://m.facebook.com/%s/", category), payload, false);

            if (isDebugging) System.out.println("html: " + html);

            String patternId = Pattern.quote("page_id=") + "(.*?)" + Pattern.quote("&");
            String id = Utils.getTextBetween(html, patternId);

            if (isDebugging) System.out.println("id: " + id);

            if (Utils.isEmpty(id) || id.length() > 30) {
                patternId = Pattern.quote("page_id=") + "(.*?)" + Pattern.quote("\\\"");
                id = Utils.getTextBetween(html, patternId);
            }
            if (isDebugging) System.out.println("id: " + id);
            //wall.php?id=
            if (Utils.isEmpty(id) || id.length() > 30) {
                patternId = Pattern.quote("wall.php?id=") + "(.*?)" + Pattern.quote("&");
                id = Utils.getTextBetween(html, patternId);
            }
            if (isDebugging) System.out.println("id: " + id);

            return id;
        } catch (IOException e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * turn off online/offlie
     *
     * @param online
     * @return
     */
    public boolean turnOfflineOnline(boolean online) {
        // Posts visibility 1 for online or 0 for offline with the defaults merged, and prints the
        // reply.
        Map<String, Object> options_body = new HashMap<>();
        options_body.put("visibility", online ? 1 : 0);
        try {
            JSONObject data = _post_text("https://www.facebook.com/ajax/chat/privacy/visibility.php", options_body, false);
            System.out.println("success: " + data);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return false;
    }

    /**
     * builds the payload of a message or a wave
     */
    public boolean send(String threadId, String message, boolean isSingleUser, JSONArray attachments) throws JSONException {
        final String offline_threading_id = Utils.generateOfflineThreadingID();
        long timestamp = Utils.now();

        Map<String, Object> dataMap = new HashMap<>();
        dataMap.put("client", "mercury");
        dataMap.put("action_type", "ma-type:user-generated-message");
        dataMap.put("timestamp", timestamp);
        dataMap.put("source", "source:messenger:web");
        if (SEND_WAVE_MESSAGE.equals(message)) {
            dataMap.put("lightweight_action_attachment[lwa_state]", "INITIATED");
            dataMap.put("lightweight_action_attachment[lwa_type]", "WAVE");
        } else {
            dataMap.put("body", message);
        }
        dataMap.put("offline_threading_id", offline_threading_id);
        dataMap.put("message_id", offline_threading_id);
        if (!SEND_WAVE_MESSAGE.equals(message) || !isSingleUser) {
            dataMap.put("specific_to_list[0]", "fbid:" + threadId);
            dataMap.put("specific_to_list[1]", "fbid:" + uid);
        }
        if (isSingleUser) {
            dataMap.put("thread_fbid", threadId);
        } else {
            dataMap.put("other_user_fbid", threadId);
        }

        return false;
    }

    /**
     * Reads one page of a mobile photo set, named by a type prefix plus the id. Only the session
     * fields are posted, and thumbnails whose aria-label is video are skipped. Only IOException is
     * caught; a JSON failure reaches the caller.
     */
    public ArrayList<PhotoDetailsData> loadListPhotoMobile(String albumId, int pageNum, PhotoListType photo_list_type) {
        ArrayList<PhotoDetailsData> listPhotos = new ArrayList<>();
        String id = "";
        switch (photo_list_type) {
            case PAGE:
                // Page and user sets share the t. prefix.
                id = "t." + albumId;
                break;
            case USER:
                id = "t." + albumId;
                break;
            case ALBUM:
                id = albumId;
                // Album ids starting with a digit get a.; ones already prefixed are kept, e.g. 123
                // becomes a.123 and a.123 stays.
                if (!Utils.isEmpty(id) && Character.isDigit(id.charAt(0))) id = "a." + albumId;
                break;
            case GROUP:
                id = "g." + albumId;
                break;
            case COLLECTION:
                id = "pcb." + albumId;
                break;
            default:
                id = "";
        }
        Map<String, Object> payload = new HashMap<>();
        payload.put("m_sess", "");
        payload.put("fb_dtsg", fb_dtsg);
        payload.put("__ajax__", __ajax__);
        payload.put("__user", uid);
        payload.put("__req", 9);
        payload.put("__a", __ajax__);
        try {

            String photosHtml_url = String.format(ListPhotosMobileUrl, id, pageNum);
            if (photo_list_type == PhotoListType.GROUP) {
                // Group sets carry extra refid and ref query parameters.
                photosHtml_url += "&refid=56&ref=group_browse";
            }
            JSONObject root = _post(photosHtml_url, payload, true);
            JSONArray jary = root.getJSONArray("actions");
            String photosHtml = jary.getJSONObject(0).getString("html");

            JSONObject jobjs = null;
            if (jary.length() > 3) {
                String hhh = jary.getJSONObject(3).getString("code");
                // Strips a fixed 37-character head and 2-character tail from the code string so
                // the rest parses as a JSON object.
                jobjs = new JSONObject(hhh.substring(37, hhh.length() - 2));
            }

            Document document = Jsoup.parse(photosHtml);
            if (isDebugging) System.out.println("photosHtml: " + photosHtml);
            // Thumbnails are links whose data-store JSON holds the id and whose data-sigil marks
            // them as photoset thumbnails.
            Elements photosElement = document.select("a[data-store*=id][data-sigil=photoset_thumbnail]");

            for (Element photo : photosElement) {
                JSONObject data = new JSONObject(photo.attr("data-store"));
                Object photoId = data.get("id");
                // The id may be a number or a string in the JSON; concatenation gives its text
                // either way.
                String fbid = photoId + "";
                String thumb = Utils.extractThumbnailFromDiv(photo);
                String ariaString = photo.select("i.img[aria-label]").attr("aria-label");
                // attr gives an empty string, not null, when the label is missing, so such photos
                // are kept.
                if (ariaString != null) {
                    ariaString = ariaString.trim();
                    if ("video".equals(ariaString)) continue; //avoid crawl video
                }
                listPhotos.add(new PhotoDetailsData(String.valueOf(fbid), thumb, null));

                if (isDebugging) {
                    System.out.println("photoEle.attr(\"data-store\"): " + photo.attr("data-store"));
                    System.out.println(new JSONObject(photo.attr("data-store")).toString());
                    System.out.println("fbid: " + fbid);
                    System.out.println("background: " + thumb);
                    System.out.println("aria: " + ariaString);
                }

            }
        } catch (IOException e) {
            e.printStackTrace();
        }

        return listPhotos;
    }

    /**
     * search for pages, people and videos
     *
     * @param _query
     * @param searchType  people, page, video
     * @param loadMoreUrl
     */
    public SearchResultResponse searchOnMobile(String _query, SearchResult.SEARCH_TYPE searchType, String loadMoreUrl) {
        // Searches pages, people or videos on the mobile site, one batch per call. Without
        // loadMoreUrl it GETs the search URL with the fields below; with one it posts to it.
        // Results are matched by position with entity ids from the page's click-action scripts,
        // and the next load-more link is returned for the following call. Null for an empty query;
        // only IOException is caught.
        if (Utils.isEmpty(_query)) return null;

        List<SearchResult> searchResults = new ArrayList<>();
        Map<String, Object> payload = new HashMap<>();
        payload.put("q", _query);
        payload.put("fb_dtsg_ag", dtsg_ag);
        payload.put("source", "filter");
        payload.put("isTrending", 0);

        payload.put("m_sess", "");
        payload.put("__ajax__", __ajax__);
        payload.put("__a", __ajax__);
        payload.put("__user", uid);
        payload.put("__req", 9);
        payload.put("__m_async_page__", "");
        payload.put("__big_pipe_on__", "");

        String encodedQuery = "";
        try {
            encodedQuery = URLEncoder.encode(_query, "UTF-8");
            // Pages is the default segment; PEOPLE and VIDEO pick their own.
            String searchUrl = String.format(SearchMobileUrl, "pages", encodedQuery, dtsg_ag);
            if (searchType == SearchResult.SEARCH_TYPE.PEOPLE)
                searchUrl = String.format(SearchMobileUrl, "people", encodedQuery, dtsg_ag);
            else if (searchType == SearchResult.SEARCH_TYPE.VIDEO)
                searchUrl = String.format(SearchMobileUrl, "videos", encodedQuery, dtsg_ag);
            JSONObject root = null;
            if (!Utils.isEmpty(loadMoreUrl)) {
                payload.put("m_sess", "");
                payload.put("fb_dtsg", fb_dtsg);
                payload.put("__ajax__", __ajax__);
                payload.put("__user", uid);
                payload.put("__req", 9);
                payload.put("__a", __ajax__);
                root = _post(loadMoreUrl, payload, true);
                // Cleared so that only a newly found load-more link is returned.
                loadMoreUrl = null;
            } else root = _get4edges(searchUrl, payload, false).getJSONObject("payload");

            String html = root.getJSONArray("actions").getJSONObject(0).getString("html");

            System.out.println("html: " + html);

            JSONObject jobjs = null;

            // The third action's code holds the module script; the same 37 and 2 character trim as
            // in loadListPhotoMobile turns it into JSON.
            String hhh = root.getJSONArray("actions").getJSONObject(2).getString("code");
            jobjs = new JSONObject(hhh.substring(37, hhh.length() - 2));
            System.out.println("codeObj: " + jobjs.toString());
            JSONArray jsArray = jobjs.getJSONArray("require");

            //parse entity_id
            LinkedHashMap<String, String> pagesKeys = new LinkedHashMap<>();
            // The LinkedHashMap keeps ids in page order and drops repeats, so the i-th key is the
            // i-th distinct id found.
            for (int i = 0; i < jsArray.length(); i++) {
                JSONArray temp = jsArray.getJSONArray(i);

                if (temp.length() > 2 && temp.getString(0).equals("MNTActions") && temp.getString(1).equals("addClickActionsToID")) {
                    String entry = Pattern.quote("\"tapped_result_entity_id\\\":\\\"") + "(.*?)" + Pattern.quote("\\\",");
                    String id = Utils.getTextBetween(temp.toString(), entry);

                    if (isDebugging) System.out.println("tapped_result_entity_id: " + id);
                    if (!Utils.isEmpty(id)) {
                        if (!pagesKeys.containsKey(id)) pagesKeys.put(id, "1");
                    }
                }

                // A later InitMMoreItemAutomatic entry overwrites any link found before.
                if (temp.length() > 2 && temp.getString(0).equals("InitMMoreItemAutomatic")) {
                    String entry = Pattern.quote("\"href\":\"") + "(.*?)" + Pattern.quote("\"");
                    loadMoreUrl = Utils.getTextBetween(temp.toString(), entry);
                    if (isDebugging) System.out.println("InitMMoreItemAutomatic: " + loadMoreUrl);
                }

                //extract load more url

                if (Utils.isEmpty(loadMoreUrl)) {
                    // Other entries are asked for a load-more link only while none has been found.
                    loadMoreUrl = Utils.getLoadMoreUrlFromJSONArray(temp);
                }

            }

            // Video results are read from button divs, the other types from divs with data-xt.
            Elements resultElements = Jsoup.parse(html).select(SearchResult.SEARCH_TYPE.VIDEO == searchType ? "#BrowseResultsContainer [data-module-result-type] div[role=button]" : "#BrowseResultsContainer [data-module-result-type] div[data-xt]");
            ArrayList<String> keys = new ArrayList<>(pagesKeys.keySet());

            // The i-th parsed result takes the i-th distinct entity id collected above; results
            // beyond the last id are left out.
            for (int i = 0; i < resultElements.size() && i < keys.size(); i++) {
                Element obj = resultElements.get(i);
                String history = keys.get(i);
                String uri = "";
                String duration = "";
                switch (searchType) {
                    case PAGE:
                        uri = "https://m.facebook.com/profile.php?id=" + history;
                        break;
                    case PEOPLE:
                        uri = "https://m.facebook.com/profile.php?id=" + history;
                        break;
                    case VIDEO:
                        uri = "https://m.facebook.com/watch/?v=" + history;
                        break;
                }

                Elements elList = obj.select("._59k");

                if (SearchResult.SEARCH_TYPE.VIDEO == searchType) {
                    elList = obj.select("[data-nt=NT:BOX_3]  ._a5o ._59k");
                    // first() is null when the duration box is missing, which throws out of the
                    // method.
                    duration = obj.select("[data-nt=NT:BOX_3] [data-nt=NT:BOX_3_CHILD] [data-nt=FB:TEXT4]").first().text();
                }

                // The first ._59k text is the name, the second the subtext, the third the follower
                // line; missing ones stay empty.
                String name = elList.get(0).text();
                String userName = "";

                if (elList.size() > 1) {
                    userName = elList.get(1).text();
                }
                String followers = "";

                if (elList.size() > 2) {
                    followers = elList.get(2).text();
                }
                String thumbnail = obj.select("img.img[src*=scontent]").attr("src");

                if (SearchResult.SEARCH_TYPE.VIDEO == searchType) {
                    thumbnail = obj.select("[data-nt=NT:BOX_3] img[data-nt=NT:IMAGE]").attr("src");
                }

                if (isDebugging) {
                    System.out.println("img:" + thumbnail);
                    System.out.println("name:" + name);
                    System.out.println("subText:" + userName);
                    System.out.println("description:" + followers);
                    System.out.println("resultId:" + history);
                    System.out.println("resultUri: " + uri);
                    System.out.println("duration: " + duration);
                    System.out.println("\n\n");
                }

                SearchResult searchResult = new SearchResult(history, name, userName, followers, uri, thumbnail, searchType);

                if (SearchResult.SEARCH_TYPE.VIDEO == searchType) {
                    searchResult.setDuration(duration);
                }
                searchResults.add(searchResult);
            }
        } catch (IOException e) {
            e.printStackTrace();
        }


        return new SearchResultResponse(searchResults, loadMoreUrl);
    }

    /**
     * Reads a page's mobile video list from cursor, with each inline video's id, source and
     * thumbnail. With loadall it recurses on the next cursor after a 500 ms pause and appends each
     * later page, so the list grows until a page has no next link. The returned cursor is the one
     * found on this first page, not the last. Null on IO failure or interruption; JSON errors
     * reach the caller.
     */
    public AllVideoOfPageReturnedData getListVideosFromAPageMobile(String userId, String cursor, boolean loadall) {
        ArrayList<VideoDetailsData> videoList = new ArrayList<>();
        Map<String, Object> payload = new HashMap<>();
        payload.put("m_sess", "");
        payload.put("fb_dtsg", fb_dtsg);
        payload.put("__ajax__", __ajax__);
        payload.put("__user", uid);
        payload.put("__req", 9);

        try {
            String videoUrl = String.format(PageVideoMobileUrl, userId, cursor);
            JSONObject root = _post(videoUrl, payload, true);
            JSONArray jSONArray = root.getJSONArray("actions");
            String html = jSONArray.getJSONObject(0).getString("html");
            String hhh = jSONArray.getJSONObject(2).getString("code");
            // Same fixed 37 and 2 character trim as the other mobile list readers.
            JSONObject jobjs = new JSONObject(hhh.substring(37, hhh.length() - 2));

            Document document = Jsoup.parse(html);
            if (isDebugging) System.out.println("videoHtml: " + html);

            Elements videoElements = document.select("div[data-sigil=inlineVideo]");

            for (Element element : videoElements) {
                JSONObject videoTag = new JSONObject(element.attr("data-store"));
                String videoId = videoTag.getString("videoID");
                String videoUrl1 = videoTag.getString("src");

                String thumbnail = Utils.extractThumbnailFromDiv(element);

                if (isDebugging) {
                    System.out.println("vidID: " + videoId);
                    System.out.println("videoUrl: " + videoUrl1);
                    System.out.println("background: " + thumbnail);
                }

                VideoDetailsData videoDetailsData = new VideoDetailsData(videoId, videoUrl1);
                videoDetailsData.setThumbnail(thumbnail);

                videoList.add(videoDetailsData);
            }


            //parse nextList
            String nextHref = null;

            JSONArray jsArray = jobjs.getJSONArray("require");
            for (int i = 0; i < jsArray.length(); i++) {
                JSONArray temp = jsArray.getJSONArray(i);
                String loadMoreHref = Utils.getLoadMoreUrlFromJSONArray(temp);
                if (!Utils.isEmpty(loadMoreHref)) {
                    System.out.println("nextHref: " + loadMoreHref);
                    // The href is made absolute so its cursor query parameter can be read; with
                    // several links the last one wins.
                    nextHref = Utils.getQueryParams("https://m.facebook.com" + loadMoreHref).get("cursor");
                }
            }
            if (loadall && !Utils.isEmpty(nextHref)) {
                Thread.sleep(500);
                AllVideoOfPageReturnedData nextVideos = getListVideosFromAPageMobile(userId, nextHref, true);
                // A failed later page returns null and is not appended.
                if (nextVideos != null && nextVideos.getVideos().size() > 0) {
                    videoList.addAll(nextVideos.getVideos());
                }
            }
            return new AllVideoOfPageReturnedData(videoList, nextHref);
        } catch (IOException e) {
            e.printStackTrace();
        } catch (InterruptedException e) {
            e.printStackTrace();
        }


        return null;
    }


    /**
     * Lists a page's albums from its mobile albums tab. An empty next_url fetches the tab with the
     * defaults merged; otherwise next_url is posted to with only the session fields. The returned
     * next_url is the first cursor link's href on the page, null after a posted page without one,
     * and the argument unchanged after a first page without one.
     */
    public ListAlbumsResponse loadAlbumListByPage(String pageName, String next_url) throws IOException {

        List<AlbumDetails> photoDetailsList = new ArrayList<>();
        Map<String, Object> payload = new HashMap<>();

        String html = null;

        if (Utils.isEmpty(next_url)) {

            String loadUrl = String.format(PageAlbumListMobileList, pageName);
            html = _getHtml(loadUrl, payload, false);
        } else {
            payload.put("m_sess", "");
            payload.put("fb_dtsg", fb_dtsg);
            payload.put("__ajax__", __ajax__);
            payload.put("__user", uid);
            payload.put("__req", 9);
            payload.put("__a", __ajax__);

            JSONObject data = _post(next_url, payload, true);
            JSONArray actions = data.getJSONArray("actions");
            html = actions.getJSONObject(0).getString("html");
            next_url = null;
        }


        if (isDebugging) System.out.println("html: " + html);
        Document document = Jsoup.parse(html);
        Elements albumEle = document.select("a[href*=photos][href*=album_id]");

        for (Element ele : albumEle) {
            String background = Utils.extractThumbnailFromDiv(ele);
            String title = ele.select("._52jb, ._52je, ._52jh").text();
            String subTitle = ele.select("span.mfss").text();

            String href = ele.attr("href");

            if (!Utils.isEmpty(href) && !href.startsWith("http")) {
                href = "https://m.facebook.com" + href;
            }

            // The href is absolute by now, so the album_id query parameter can be read from it.
            String albumId = Utils.getQueryParams(href).get("album_id");

            if (isDebugging) {
                System.out.println("background: " + background);
                System.out.println("title: " + title);
                System.out.println("subText: " + subTitle);
                System.out.println("link: " + href);
                System.out.println("albumId: " + albumId);
            }

            photoDetailsList.add(new AlbumDetails(albumId, background, subTitle, title, href));
        }

        //get next url
        // Only the first cursor link's href becomes the next URL.
        Elements cursorLinks = document.select("a[href*=cursor]");

        if (cursorLinks != null && cursorLinks.size() > 0) {
            next_url = cursorLinks.attr("href");
            System.out.println("nextUrl: " + next_url);
        }

        return new ListAlbumsResponse(photoDetailsList, next_url);
    }

    private String getLstForAlbums() {
        return "";
    }

    /**
     * Reads the signed-in user's groups through mobile GraphQL, 10 per call ordered by importance.
     * next_url is the end cursor from the previous call, empty for the first. The reply is plain
     * JSON; the returned response carries the new end cursor and has_next_page.
     */
    public ListGroupResponse getListGroup(String next_url) throws IOException {
        final String DOC_ID = "1889001961204229";


        Map<String, Object> payload = new HashMap<>();
        payload.put("av", uid);
        payload.put("__user", uid);
        payload.put("__a", 1);
        payload.put("__req", 2);
        payload.put("fb_dtsg", fb_dtsg);
        payload.put("fb_api_caller_class", "RelayModern");
        payload.put("fb_api_req_friendly_name", "MGroupsLandingYourGroupListPaginationQuery");
        payload.put("__rev", _rev);
        payload.put("dpr", 2);
        payload.put("doc_id", DOC_ID);

        if (Utils.isEmpty(next_url)) {
            payload.put("variables", "{\"count\":10,\"cursor\":\"\",\"ordering\":[\"importance\"]}");
        } else
            payload.put("variables", String.format("{\"count\":10,\"cursor\":\"%s\",\"ordering\":[\"importance\"]}", next_url));

        JSONObject jObj = _postJsonBody(GroupsListMobileUrl, payload, true);
        JSONArray groupEdges = jObj.getJSONObject("data").getJSONObject("viewer").getJSONObject("account_user").getJSONObject("groups").getJSONArray("edges");

        JSONObject pageInfo = jObj.getJSONObject("data").getJSONObject("viewer").getJSONObject("account_user").getJSONObject("groups").getJSONObject("page_info");

        List<FacebookGroup> groupList = new ArrayList<>();

        if (isDebugging) {
            System.out.println("groupEdges: " + groupEdges.toString());
            System.out.println("nextCursor: " + pageInfo.getString("end_cursor"));
        }

        for (int i = 0; i < groupEdges.length(); i++) {
            JSONObject temp = groupEdges.getJSONObject(i).getJSONObject("node");
            if (isDebugging) System.out.println("node: " + temp.toString());
            // Each node must have id, name and profile_picture_square.uri, or JSONException
            // reaches the caller.
            groupList.add(new FacebookGroup(temp.getString("id"), temp.getJSONObject("profile_picture_square").getString("uri"), temp.getString("name")));
        }

        return new ListGroupResponse(groupList, pageInfo.getString("end_cursor"), pageInfo.getBoolean("has_next_page"));
    }

    /**
     * Queries the mobile people typeahead for up to 10 users matching str and prints the reply;
     * nothing is returned.
     */
    public void getSuggestionSync(String str) {
        Map<String, Object> payload = new HashMap<>();
        payload.put("viewer", uid);
        payload.put("filter[0]", "user");
        payload.put("max_result", 10);
        payload.put("context", "topics");
        payload.put("q", str);

        payload.put("m_sess", "");
        payload.put("fb_dtsg_ag", dtsg_ag);
        payload.put("__user", uid);
        payload.put("__req", 10);

        payload.put("__a", __ajax__);
        payload.put("__ajax__", __ajax__);

        try {
            JSONObject jObj = _get4edges(TagApiMobileUrl, payload, false);
            System.out.println(jObj.toString());
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * Same as getSuggestionSync, but for members of one group and up to 5 results.
     */
    public void getSuggestionSyncGroup(String str, String group_id) {
        Map<String, Object> payload = new HashMap<>();
        payload.put("group_id", group_id);
        payload.put("max_result", 5);
        payload.put("q", str);

        payload.put("m_sess", "");
        payload.put("fb_dtsg_ag", dtsg_ag);
        payload.put("__user", uid);
        payload.put("__req", 10);

        payload.put("__a", __ajax__);
        payload.put("__ajax__", __ajax__);

        try {
            JSONObject jObj = _get4edges(TagGroupApiMobileUrl, payload, false);
            System.out.println(jObj.toString());
        } catch (IOException e) {
            e.printStackTrace();
        }
    }


    /**
     * Reads the mobile notifications list and prints each entry's class, time text, title,
     * thumbnail and link; nothing is returned.
     */
    public void getListNotification() throws IOException {
        Map<String, Object> payload = new HashMap<>();
        payload.put("fb_dtsg", fb_dtsg);
        payload.put("__ajax__", __ajax__);
        payload.put("__user", uid);
        payload.put("m_sess", "");

        JSONObject jObj = _post(NotificationListUrl, payload, true);
        JSONArray actions = jObj.getJSONArray("actions");
        String html = actions.getJSONObject(0).getString("html");

        System.out.println("html: " + html);
        Document document = Jsoup.parse(html);
        Elements notifEles = document.select("[id^=list_notif_][data-sigil^=notification]");

        for (Element notifEle : notifEles) {
            System.out.println("notifEle: " + notifEle.toString());

            String eleClass = notifEle.className();
            System.out.println("eleClass: " + eleClass);

            // Characters 11 to 20 of the id, just after the 11-character list_notif_ prefix, e.g.
            // list_notif_1234567890_x gives 1234567890; a shorter id throws.
            String timeString = notifEle.attr("id").substring(11, 21);
            System.out.println("timeString: " + timeString);


            String title = notifEle.select(".ib .c>span:not(.mfss)").text();
            System.out.println("title: " + title);

            String thumbnail = Utils.extractThumbnailFromDiv(notifEle);
            if (!Utils.isEmpty(thumbnail)) {
                thumbnail = Utils.unescapeFacebook(thumbnail);
            }

            if (isDebugging) System.out.println("thumbnail: " + thumbnail);

            String link = notifEle.select("a[href]").attr("href");
            System.out.println("link: " + link);
        }
    }

    /**
     * list group album
     *
     * @param groupId
     * @param page
     */
    public List<AlbumDetails> listGroupPhotoAlbums(String groupId, int page) {
        // Lists albums of a group from its mobile photos view, one page per call. The list is
        // created at the first album element that parses, so null returns when none does or the
        // request fails; entries without an album id are not added.
        Map<String, Object> payload = new HashMap<>();
        payload.put("m_sess", "");
        payload.put("fb_dtsg", fb_dtsg);
        payload.put("__a", __ajax__);
        payload.put("__user", uid);

        List<AlbumDetails> photoDetailsArrayList = null;

        try {
            String photoPageUrl = String.format(GROUP_ALBUM_URL, groupId, page);
            JSONObject jObj = _post(photoPageUrl, payload, true);
            JSONArray actions = jObj.getJSONArray("actions");
            String html = actions.getJSONObject(0).getString("html");
            System.out.println("html: " + html);
            Document document = Jsoup.parse(html);
            Elements albumsEle = document.select(".item[data-sigil=marea]");

            for (Element element : albumsEle) {
                try {

                    String title = element.select(".title").text();
                    String description = element.select(".subtitle").text();
                    String timeString = element.select(".time").text();
                    String link = element.select("a[href][data-sigil=touchable]").attr("href");
                    // The album id is the path segment after /albums/.
                    String pattern = Pattern.quote("/albums/") + "(.*?)" + Pattern.quote("/");
                    String albumId = Utils.getTextBetween(link, pattern);
                    String thumbnail = Utils.extractThumbnailFromDiv(element.select("a[href][data-sigil=touchable]").first());
                    if (!Utils.isEmpty(thumbnail)) thumbnail = Utils.unescapeFacebook(thumbnail);

                    if (isDebugging) System.out.println("thumbnail: " + thumbnail);

                    System.out.println("title: " + title);
                    System.out.println("descirption: " + description);
                    System.out.println("timeString: " + timeString);
                    System.out.println("link: " + link);
                    System.out.println("id: " + albumId);

                    AlbumDetails albumDetails = new AlbumDetails(albumId, thumbnail, description, title, link);
                    if (photoDetailsArrayList == null) photoDetailsArrayList = new ArrayList<>();
                    if (!Utils.isEmpty(albumId)) {
                        photoDetailsArrayList.add(albumDetails);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    System.err.println("album:" + element.toString());
                }
            }
        } catch (IOException e) {
            e.printStackTrace();
        }

        return photoDetailsArrayList;
    }

    /**
     * lisst group videos
     *
     * @param groupId
     * @param last_fbid
     * @return
     */
    public List<VideoDetailsData> listGroupVideosDesktop(String groupId, String last_fbid) {
        // Reads up to 50 videos of a group, after last_fbid, from the desktop group photoset
        // pagelet filtered to videos. Only the fields given here are sent. Failures return
        // whatever was collected.
        Map<String, Object> payload = new HashMap<>();
        List<VideoDetailsData> photosList = new ArrayList<>();

        try {
            // last_fbid and groupId go in unquoted, so both must be numeric text; e.g. 5 and 9
            // give
            // {"scroll_load":true,"last_fbid":5,"fetch_size":50,"group_id":9,"filter":"videos"}.
            String data = "{\"scroll_load\":true,\"last_fbid\":" + last_fbid + ",\"fetch_size\":" + 50 + ",\"group_id\":" + groupId + ",\"filter\":\"videos\"}";

            payload.put("fb_dtsg_ag", dtsg_ag);
            payload.put("__user", uid);
            payload.put("__a", 1);
            payload.put("data", data);
            payload.put("dpr", 2);
            payload.put("__rev", _rev);

            String html = _getHtml(GROUP_VIDEOS_DESKTOP_URL, payload, true);

            if (isDebugging) System.out.println("pageText: " + html);
            JSONObject payloadJson = new JSONObject(html.substring(9));

            String jsonArray = payloadJson.get("payload").toString();

            if (isDebugging) System.out.println("payload: " + jsonArray);

            html = jsonArray;
            Document document = Jsoup.parse(html);

            Elements photoEles = document.select(".itemsPlutoniumRedesign");

            for (Element photo : photoEles) {
                String photoVideoElement = photo.select("a[href*=videos]").attr("href");
                // The id is the path segment after /videos/.
                String videoId = Utils.getTextBetween(photoVideoElement, Pattern.quote("/videos/") + "(.*?)" + Pattern.quote("/"));

                if (isDebugging) System.out.println("\n\n");

                System.out.println("link: " + photoVideoElement);
                System.out.println("fbid: " + videoId);

                String thumbnail = Utils.extractThumbnailFromDiv(photo);
                String duration = photo.select("._2pq8").text();

                if (isDebugging) {
                    System.out.println("small photo: " + thumbnail);
                    System.out.println("duration: " + duration);
                }

                photosList.add(new VideoDetailsData(videoId, thumbnail, duration));
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        return photosList;
    }

    /**
     * user videos mobile list
     *
     * @param videoId
     * @param cursor
     * @return
     */
    public AllVideoOfPageReturnedData userVideosMobile(String videoId, String cursor) throws IOException {
        // Reads up to 15 videos of the vb. set for the given id after cursor, from the mobile
        // paging endpoint. _post returns the reply's payload, which holds a second payload with an
        // output object; the first key of output whose object has media is read and the loop stops
        // there. The returned cursor is the end cursor when has_next_page is true, else null; a
        // reply with no such key returns the cursor passed in.
        Map<String, Object> payload = new HashMap<>();
        ArrayList<VideoDetailsData> videoList = new ArrayList<>();

        payload.put("set", "vb." + videoId);
        payload.put("__user", uid);
        payload.put("__a", 1);
        payload.put("__ajax__", __ajax__);
        payload.put("fb_dtsg", fb_dtsg);
        payload.put("m_sess", "");
        payload.put("after", cursor);
        payload.put("first", 15);

        JSONObject pageData = _post(PhotosListOfAlbum_mobile, payload, true);
        JSONObject payLoad = pageData.getJSONObject("payload");
        JSONObject output = payLoad.getJSONObject("output");
        Iterator<String> iterator = output.keys();

        while (iterator.hasNext()) {
            String key = iterator.next();
            if (key == "result_type") continue;
            if (!(output.get(key) instanceof JSONObject)) continue;
            JSONObject mediaObj = output.getJSONObject(key);
            if (!mediaObj.has("media")) continue;
            JSONObject pageInfo = null;
            // page_info may be JSON null, which leaves pageInfo null and the cursor null.
            if (!output.getJSONObject(key).getJSONObject("media").isNull("page_info")) {
                pageInfo = output.getJSONObject(key).getJSONObject("media").getJSONObject("page_info");
            }

            JSONArray mediaData = output.getJSONObject(key).getJSONObject("media").getJSONArray("edges");
            for (int i = 0; i < mediaData.length(); i++) {
                JSONObject vid = mediaData.getJSONObject(i);
                vid = vid.getJSONObject("node");
                String id = vid.getString("id");
                String thumbnail = vid.getJSONObject("image").getString("uri");
                // playable_url is required; the HD URL is optional.
                String vidUrl = vid.getString("playable_url");
                String vidHdUrl = null;

                if (vid.has("playable_url_hd") && !vid.isNull("playable_url_hd")) {
                    vidHdUrl = vid.getString("playable_url_hd");
                }


                if (isDebugging) {
                    System.out.println("id: " + id);
                    System.out.println("thumb: " + thumbnail);
                    System.out.println("vidUrl: " + vidUrl);
                    System.out.println("hdUrl: " + vidHdUrl);
                }
                VideoDetailsData vidData = new VideoDetailsData(vidUrl, vidHdUrl, null, id);
                vidData.setThumbnail(thumbnail);
                videoList.add(vidData);
            }


            if (pageInfo != null && pageInfo.has("has_next_page") && pageInfo.getBoolean("has_next_page"))
                cursor = pageInfo.getString("end_cursor");
            else cursor = null;
            break;
        }

        return new AllVideoOfPageReturnedData(videoList, cursor);
    }

    /**
     * Posts a status of message, a blank line and link to the signed-in user's own timeline with
     * the same privacy value as PRIVACYX_PUBLIC, sending only these fields. Success is judged by
     * whether the reply's actions, as text, contain packageName, which defaults to downloader.
     */
    public boolean postLink2Wall(String link, String message, String packageName) {
        if (Utils.isEmpty(packageName)) packageName = "downloader";
        Map<String, Object> payload = new HashMap<>();

        payload.put("privacyx", 300645083384735L);
        payload.put("rating", 0);
        payload.put("status", message + "\n\n" + link);
        payload.put("target", uid);
        payload.put("linkUrl", link);
        payload.put("album_fbid", 0);
        payload.put("source_loc", "composer_feed");

        payload.put("fb_dtsg", fb_dtsg);
        payload.put("__ajax__", __ajax__);
        payload.put("__a", __ajax__);
        payload.put("__csr", "");
        payload.put("__user", uid);

        try {
            JSONObject wallObj = _post("https://m.facebook.com/a/home.php", payload, true);
            JSONArray actions = wallObj.getJSONArray("actions");

            if (isDebugging) System.out.println("response share link: " + wallObj);

            // An empty actions array counts as failure before packageName is checked.
            if (actions == null || actions.length() <= 0) return false;
            return actions.toString().contains(packageName);
        } catch (IOException e) {
            e.printStackTrace();
        }
        return false;
    }

    /**
     * Uploads an image as an unpublished photo and returns its fbid. The waterfall id is a fresh
     * random 32-character string per call. Null on IOException; a reply without fbid throws
     * JSONException.
     */
    public String uploadBytes(byte[] photoBytes) {
        Map<String, Object> postMap = new HashMap<>();
        postMap.put("allow_spherical_photo", true);
        postMap.put("thumbnail_width", 80);
        postMap.put("thumbnail_height", 80);
        postMap.put("waterfall_id", Utils.randomString(32));
        postMap.put("waterfall_app_name", "web_m_touch");
        postMap.put("waterfall_source", "message");

        postMap.put("av", uid);
        postMap.put("target_id", uid);

        postMap.put("fb_dtsg", fb_dtsg);
        postMap.put("__ajax__", __ajax__);
        postMap.put("m_sess", "");
        postMap.put("__a", __ajax__);
        postMap.put("__user", uid);

        try {
            JSONObject payload = _postfile("https://upload.facebook.com/_mupload_/photo/x/saveunpublished/", postMap, photoBytes);
            if (isDebugging) System.out.println("payload: " + payload);
            return payload.getString("fbid");
        } catch (IOException e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * Sends message, a line break and link to one thread from the mobile site, with an optional
     * photo attached by id. Success means the reply's payload has actions; IOException gives
     * false.
     */
    public boolean sendLink(String threadId, String link, String message, String photoId) {
        Map<String, Object> payload = new HashMap<>();
        payload.put("ids[" + threadId + "]", threadId);
        payload.put("tids: cid.c." + uid, threadId);

        payload.put("body", message + "\n" + link);
        payload.put("waterfall_source", "message");

        if (!Utils.isEmpty(photoId)) {
            // The photo id appears both in the key and as the value.
            payload.put("photo_ids[" + photoId + "]", photoId);
        }

        payload.put("action_time", Utils.now());

        payload.put("m_sess", "");
        payload.put("fb_dtsg", fb_dtsg);
        payload.put("__ajax__", __ajax__);
        payload.put("__a", __ajax__);
        payload.put("__user", uid);

        try {
            JSONObject responseObj = _post("https://m.facebook.com/messages/send/?icm=1&refid=12", payload, true);
            return responseObj.has("actions");

        } catch (IOException e) {
            e.printStackTrace();
        }

        return false;

    }

    public void tiktokVidDetails(String itemId) {
        String sig = Utils.randomString(31);
        System.out.println("sig: " + sig);
        Map<String, Object> payload = new HashMap<>();
        payload.put("itemId", itemId);
        payload.put("language", "en");
        payload.put("signature", "YOUR_TIKTOK_SIGNATURE");
        try {
            String res = _getTiktok("https://t.tiktok.com/api/item/detail/", payload);
            System.out.println("res: " + res);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Reads a video's details from the JSON data block of its page: the first script that mentions
     * both thumbnailUrl and contentUrl is parsed whole. name and contentUrl are required; creator
     * name and audio page id default to empty. The page goes through _getHtml with no fields, so
     * the cookie header is still sent. Null when no script matches or on IOException.
     */
    public TiktokVideo tiktokVidDetailFromLink(String link) {
        Map<String, Object> payload = new HashMap<>();
        try {
            String html = _getHtml(link, payload, true);
            for (Element script : Jsoup.parse(html).select("script")) {
                if (script.toString().contains("thumbnailUrl") && script.toString().contains("contentUrl")) {
                    // script.html() gives the script's raw text, which must be a single JSON
                    // object.
                    JSONObject videoJson = new JSONObject(script.html());
                    String creator = videoJson.has("creator") ? videoJson.getJSONObject("creator").getString("name") : "";
                    String audio = videoJson.has("audio")
                            ? videoJson.getJSONObject("audio").getJSONObject("mainEntityOfPage").getString("@id") : "";
                    return new TiktokVideo(videoJson.getString("name"), videoJson.getString("contentUrl"), creator, audio);
                }
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * Finds the profile picture URL on a profile's mobile page, given its vanity path. The page is
     * fetched with Jsoup's own connection, not the shared OkHttp client, so the host setting does
     * not redirect it. The cover section markup is taken from an __html string or, failing that,
     * from a hidden div's comment, then searched for the profile picture's background URL.
     */
    public String downloadUserProfilePhotoSlowVersion(String vanity) throws IOException {
        Document document = Jsoup.connect(MobileURL + "/" + vanity)
                .userAgent(userAgent)
                .header("cookie", cookie)
                .get();

        String html = document.toString();

        String timelineCoverId = "m-timeline-cover-section";
        String pattern = Pattern.quote("{\"__html\":\"") + "(.*?)" + Pattern.quote("\"}");
        html = Utils.getTextBetweenContain(html, pattern, timelineCoverId);

        if (Utils.isEmpty(html)) {
            Elements divs = document.select("div.hidden_elem");
            for (Element el : divs) {
                if (el.toString().contains(timelineCoverId)) {
                    html = ((Comment) el.childNode(0).childNode(0)).getData();
                }
            }
        }
        html = Utils.unescape(html);
        if (isDebugging) Utils.logLoge("__html: " + html);
        document = Jsoup.parse(html);

        try {
            Elements photoEle = document.select("#m-timeline-cover-section [data-sigil=timeline-cover] a[href^=/photo] i.profpic");
            if (photoEle != null && photoEle.size() > 0) {
                Element ele = photoEle.first();
                // Both patterns expect a space after the closing parenthesis; the double-quoted
                // form is tried before the single-quoted one.
                String sPttn = Pattern.quote("url(\"") + "(.*?)" + Pattern.quote("\") ");
                String photoUrl = Utils.getTextBetween(ele.attr("style"), sPttn);

                if (Utils.isEmpty(photoUrl)) {
                    sPttn = Pattern.quote("url('") + "(.*?)" + Pattern.quote("') ");
                    photoUrl = Utils.getTextBetween(ele.attr("style"), sPttn);
                }
                photoUrl = Utils.unescapeFacebook(photoUrl);
                if (isDebugging) System.out.println("profile photo: " + photoUrl);
                return photoUrl;
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        return null;
    }

    /**
     * Chooses the set prefix loadListPhotoMobile puts before the id.
     */
    public enum PhotoListType {
        ALBUM,
        GROUP,
        PAGE,
        USER,
        COLLECTION
    }

    /**
     * Prints each request's URL, connection and headers, then the reply's URL, headers and the
     * time taken. Nanoseconds are divided by 1E06 for milliseconds, e.g. 2,500,000 ns prints
     * 2.5ms.
     */
    static class LoggingInterceptor implements Interceptor {
        @Override
        public Response intercept(Chain chain) throws IOException {
            Request request = chain.request();
            long startTime = System.nanoTime();
            System.out.println("OkHttp: " + String.format("Sending request %s on %s%n%s", request.url(), chain.connection(), request.headers()));
            Response response = chain.proceed(request);
            long endTime = System.nanoTime();
            double elapsed = endTime - startTime;
            System.out.println("OkHttp: " + String.format("Received response for %s in %.1fms%n%s", response.request().url(), elapsed / 1E06, response.headers()));
            return response;
        }
    }

}
