/*
 * Exposes a flat set of extension functions that drive either a YouTube thumbnail/player handler
 * or a WebView handler, each returning a double. Most calls first go through
 * check_current_api_usage, which records the active API in the static current_api and creates that
 * handler on first use. Handlers and the active API are static, so every ApiManager instance
 * shares them. WebView video commands become JavaScript call strings, and the getters parse the
 * script's text result as numbers. ext_remove_view tears down whichever handler is active.
 */
package com.zenlevio.dawnofcivilization;

public class ApiManager
{

    /**
     * Values for current_api; its starting value of -1 matches neither, meaning no API has been
     * chosen yet.
     */
    public static final int YOUTUBE_API = 0;
    public static final int WEBVIEW_API = 1;

    /**
     * Within this class it is set only by check_current_api_usage, which creates the matching
     * handler at the same time.
     */
    public static int current_api = -1;
    public static YouTubeApiHandler m_YoutubeHandler;
    public static WebViewApiHandler m_WebViewHandler;

    /**
     * Wrappers that return 0.0 carry no status; only the getters below pass a handler value back
     * to the game.
     */
    public double ext_initYoutube(double game_view_width, double game_view_height, double max_thumbnail_number)
    {
        check_current_api_usage(YOUTUBE_API);
        m_YoutubeHandler.initYoutube(game_view_width, game_view_height, max_thumbnail_number);
        return 0.0;
    }
    public double ext_initYoutubePlayer(double playerID)
    {
        check_current_api_usage(YOUTUBE_API);
        // The game passes numbers as doubles, so the player id is truncated; 2.9 becomes 2.
        m_YoutubeHandler.initYoutubePlayer((int)playerID);
        return 0.0;
    }
    public double ext_youtube_thumbnail_set_visibility(double id, double visible)
    {
        check_current_api_usage(YOUTUBE_API);
        m_YoutubeHandler.setVisibility(id, visible);
        return 0.0;
    }
    public double ext_youtube_thumbnail_bordery_detection(double scroll_view_top, double scroll_view_bottom)
    {
        check_current_api_usage(YOUTUBE_API);
        m_YoutubeHandler.borderyDetection(scroll_view_top, scroll_view_bottom);
        return 0.0;
    }
    public double ext_scroll_youtube_thumbnail(double move)
    {
        check_current_api_usage(YOUTUBE_API);
        m_YoutubeHandler.scrollThumbnail(move);
        return 0.0;
    }
    public double ext_remove_youtube_Thumbnail()
    {
        check_current_api_usage(YOUTUBE_API);
        m_YoutubeHandler.removeThumbnail();
        return 0.0;
    }
    public double ext_get_max_scroll_amount(){
        check_current_api_usage(YOUTUBE_API);
        return m_YoutubeHandler.getMaxScrollAmount();
    }
    public double ext_reset_youtube_scroll()
    {
        check_current_api_usage(YOUTUBE_API);
        m_YoutubeHandler.resetScroll();
        return 0.0;
    }
    public double ext_get_youtube_x_adapter()
    {
        check_current_api_usage(YOUTUBE_API);
        return m_YoutubeHandler.getXAdapter();

    }
    public double ext_get_youtube_y_adapter()
    {
        check_current_api_usage(YOUTUBE_API);
        return m_YoutubeHandler.getYAdapter();
    }
    public double ext_get_youtube_scroll_y()
    {
        check_current_api_usage(YOUTUBE_API);
        return m_YoutubeHandler.getScrollY();
    }
    public double ext_add_all_thumbnail(double pos_x, double pos_y, double width, double height)
    {
        check_current_api_usage(YOUTUBE_API);
        m_YoutubeHandler.addAllThumbnailtoScreen(pos_x, pos_y, width, height);
        return 0.0;
    }
    public double ext_set_developer_key(String DEVELOPER_KEY)
    {
        check_current_api_usage(YOUTUBE_API);
        m_YoutubeHandler.setDeveloperKey(DEVELOPER_KEY);
        return 0.0;
    }
    public double ext_addYoutubeThumbnail(double x, double y, double width, double height, String video_id, String title, String author, double up, String url, double isLibrary)
    {
        check_current_api_usage(YOUTUBE_API);
        m_YoutubeHandler.addThumbnail(x, y, width, height, video_id, title, author, up, url, isLibrary);
        return 0.0;
    }
    public double ext_placeThumbnailToView()
    {
        check_current_api_usage(YOUTUBE_API);
        m_YoutubeHandler.placeThumbnailToView();
        return 0.0;
    }

    public double ext_initWebView()
    {
        check_current_api_usage(WEBVIEW_API);
        m_WebViewHandler.wv_startWebView();
        return 0.0;
    }
    public double ext_webview_set_content(String content)
    {
        check_current_api_usage(WEBVIEW_API);
        m_WebViewHandler.wv_setContent(content);
        return 0.0;
    }
    public double ext_set_dimension_webview(double left, double top, double width, double height)
    {
        check_current_api_usage(WEBVIEW_API);
        m_WebViewHandler.wv_position(left, top, width, height);
        return 0.0;
    }
    /**
     * The id is pasted unquoted: "'abc'" gives video_load('abc'); while a bare abc would be read
     * by the script as a variable name.
     */
    public double ext_webview_video_load(String videoID)
    {
        check_current_api_usage(WEBVIEW_API);
        webview_call_javascript("video_load", videoID);
        return 0.0;
    }
    public double ext_webview_set_visible(double isVisible)
    {
        check_current_api_usage(WEBVIEW_API);
        m_WebViewHandler.wv_ShowWeb(isVisible);
        return 0.0;
    }
    public double ext_webview_play_video()
    {
        check_current_api_usage(WEBVIEW_API);
        webview_call_javascript("video_play", "");
        return 0.0;
    }
    public double ext_webview_pause_video()
    {
        check_current_api_usage(WEBVIEW_API);
        webview_call_javascript("video_pause", "");
        return 0.0;
    }
    /**
     * Unlike the setters, this neither selects the WebView API nor creates its handler; it uses
     * m_WebViewHandler as left by earlier WebView calls. If the script's text is not a number,
     * Double.valueOf throws.
     */
    public double ext_webview_get_video_time()
    {
        double video_time = Double.valueOf(webview_javascript_getter("video_get_time"));
        Debug.show_debug("ARLO ext_webview_get_video_time video_time = "+video_time);
        return video_time;
    }
    public double ext_webview_get_video_length()
    {
        double video_length = Double.valueOf(webview_javascript_getter("video_get_length"));
        Debug.show_debug("ARLO ext_webview_get_video_length video_length = "+video_length);
        return video_length;
    }
    /**
     * The time is inserted as-is, so "12.5" becomes video_seek(12.5);.
     */
    public double ext_webview_video_seek(String seek_time)
    {
        webview_call_javascript("video_seek", seek_time);
        return 0;
    }
    /**
     * Builds name(argument); for example ("video_play", "") gives video_play(); before passing it
     * to the handler.
     */
    private void webview_call_javascript(String functionName, String argument)
    {
        String js_function = functionName+"("+argument+");";
        m_WebViewHandler.wv_evalJS(js_function);
    }

    public double ext_wv_evalJS(String js)
    {
        check_current_api_usage(WEBVIEW_API);
        m_WebViewHandler.wv_evalJS(js);
        return 0.0;
    }
    public double ext_webview_load_url(String url)
    {
        check_current_api_usage(WEBVIEW_API);
        m_WebViewHandler.wv_loadUrl(url);
        return 0.0;
    }
    /**
     * Does not change the selection. It acts only on the handler for current_api, which exists
     * because current_api is set only together with handler creation; with -1 nothing happens.
     */
    public double ext_remove_view()
    {
        switch (current_api)
        {
            case YOUTUBE_API:
                m_YoutubeHandler.yt_remove_view();
                break;
            case WEBVIEW_API:
                m_WebViewHandler.wv_remove_view();
                break;
            default:
                return 0.0;

        }

        return 0.0;
    }
    /**
     * Closes the runner's current activity directly.
     */
    public double ext_exit_app()
    {
        RunnerActivity.CurrentActivity.finish();
        return 0.0;
    }
    public double ext_check_youtube_installation()
    {
        check_current_api_usage(YOUTUBE_API);
        return m_YoutubeHandler.checkYoutubeInstallation();
    }
    public double ext_goto_youtube_play_store()
    {
        check_current_api_usage(YOUTUBE_API);
        m_YoutubeHandler.gotoYoutubePlayStore();
        return 0.0;
    }
    /**
     * Builds name() without a semicolon and returns the handler's result string unparsed.
     */
    private String webview_javascript_getter(String getterName)
    {
        String js_function = getterName+"()";
        return m_WebViewHandler.wv_doGetter(js_function);
    }

    /* util */
    private void check_current_api_usage(int api)
    {
        // The last API used always becomes current, so after WebView calls a single YouTube call
        // makes ext_remove_view act on YouTube.
        if(current_api != api)
        {
            current_api = api;
        }
        // Runs on every call, so a handler that is still null is created before the caller uses
        // it.
        check_api_handler();
        return;
    }
    /**
     * Creates only the active API's handler and leaves the other alone, so both can exist once
     * each has been used.
     */
    private void check_api_handler()
    {
        switch (current_api)
        {
            case YOUTUBE_API:
                if(m_YoutubeHandler == null)
                {
                    m_YoutubeHandler = new YouTubeApiHandler();
                }
                break;
            case WEBVIEW_API:
                if(m_WebViewHandler == null)
                {
                    m_WebViewHandler = new WebViewApiHandler();
                }
                break;
        }
        return;
    }
}
