/*
 * Links a game runner to the YouTube Android Player API. It scales game coordinates into device
 * pixels, builds a scrolling list of thumbnail rows (image, title, duration, favorite button), and
 * opens a player fragment or a popup when the game asks or when a thumbnail is tapped. initYoutube
 * must run first, because the scale factors it sets are used by addThumbnail and
 * addAllThumbnailtoScreen. The first addThumbnail creates the shared scroll layout that later
 * layout and player code also touch. View work is posted to the UI thread, and most state is
 * reached through m_YoutubeHandlerClass, the handler held by ApiManager. Player, thumbnail and
 * favorite events go back to the game as ds maps that RunnerJNILib sends as asynchronous events.
 */
package com.zenlevio.dawnofcivilization;

import static com.zenlevio.dawnofcivilization.Debug.show_debug;

import android.app.Activity;
import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewGroup.MarginLayoutParams;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.google.android.youtube.player.YouTubeInitializationResult;
import com.google.android.youtube.player.YouTubePlayer;
import com.google.android.youtube.player.YouTubePlayer.ErrorReason;
import com.google.android.youtube.player.YouTubePlayer.OnInitializedListener;
import com.google.android.youtube.player.YouTubePlayer.PlaybackEventListener;
import com.google.android.youtube.player.YouTubePlayer.PlayerStateChangeListener;
import com.google.android.youtube.player.YouTubePlayer.Provider;
import com.google.android.youtube.player.YouTubePlayerFragment;
import com.google.android.youtube.player.YouTubePlayerView;
import com.google.android.youtube.player.YouTubePlayerViewUtils;
import com.google.android.youtube.player.YouTubeThumbnailLoader;
import com.google.android.youtube.player.YouTubeThumbnailView;
import com.yoyogames.runner.RunnerJNILib;

import java.util.ArrayList;
import java.util.List;

/**
 * YouTubeApiHandler - Main class for YouTube Android API
 * Handles video playback, thumbnails, fullscreen, favorites, and screen layouts
 */
public class YouTubeApiHandler {
    
    // Screen Type Constants
    public static final int YOUTUBE_SPLIT_SCREEN = 0;           // Split screen mode
    /**
     * initYoutubePlayer sends every value other than YOUTUBE_POPUP_SCREEN, this one included, to
     * createYoutubeFragment. Only YOUTUBE_SPLIT_SCREEN also resizes the GL view.
     */
    public static final int YOUTUBE_FULL_SCREEN = 1;            // Full screen mode
    /**
     * Only this value takes the popup path, which puts a YouTubePlayerView inside a PopupWindow
     * instead of using a fragment.
     */
    public static final int YOUTUBE_POPUP_SCREEN = 2;           // Popup screen mode
    
    // Event Type
    private static final int EVENT_OTHER_SOCIAL = 70;
    
    // Android UI Components
    public static YouTubePlayerFragment m_YouTubePlayerFragment;
    /**
     * Set each time a player container is created: full device size for a fragment, half the
     * device height for the popup.
     */
    public static RelativeLayout.LayoutParams m_YouTubePlayerLayout;
    /**
     * Static, so every handler instance shares it. It becomes true once a fragment player starts
     * in forced fullscreen, and the fullscreen listener tears the player down only when fullscreen
     * turns off while this is true.
     */
    public static boolean isPlayerFullScreen = false;
    /**
     * Root of the current player: the fragment container or the popup's RelativeLayout.
     * yt_remove_view detaches it from the GL view's parent.
     */
    public View m_youtube_view;
    /**
     * The PopupWindow built by createYoutubePopUp, kept on the shared handler.
     */
    public PopupWindow m_youtube_popup;
    
    // YouTube Player Instance
    private static YouTubePlayer m_player;
    
    // Screen Dimensions
    public static int device_w = 1;
    /**
     * The device and game view sizes all start at 1. Until initYoutube runs, this keeps the scale
     * getters at 1 and makes x_adapter and y_adapter an identity scale.
     */
    public static int device_h = 1;
    public static double game_view_width = 1;
    public static double game_view_height = 1;
    /**
     * Multipliers from game units to device pixels. A 1280-wide game view on a 1920-pixel display
     * gives x_adapter 1.5, so game x 100 becomes pixel 150.
     */
    public static double x_adapter = 1;
    public static double y_adapter = 1;
    
    // Limits
    public static int max_thumbnail_number = 4;
    
    // Listeners
    private OnInitializedListener m_OnYoutubePlayerInitializedListener;
    /**
     * Rebuilt by setPlayerPlaybackListener each time a fragment player initializes. It starts and
     * pauses stopWatch.
     */
    private static PlaybackEventListener m_playerPlaybackEventListener;
    /**
     * Rebuilt by setPlayerStateListener. Its callbacks reveal the player on load and tear it down
     * when the video ends or fails.
     */
    private static PlayerStateChangeListener m_PlayerStateChangeListener;
    /**
     * Created for each fragment by setFullScreenListener and attached to the player in
     * onInitializationSuccess.
     */
    private YouTubePlayer.OnFullscreenListener m_YouTubeFullScreenListener;
    
    // Default Values
    private String videoID = "e2CeUeDhOTU";
    /**
     * Passed as saved state to createYouTubePlayerView. Nothing in this class assigns it, so the
     * popup player is created with a null state bundle.
     */
    private Bundle m_YouTubePlayerState = null;
    private int player_posx = 0;
    private int player_posy = 0;
    private int player_w = 0;
    private int player_h = 0;
    
    // Java Classes
    private Activity activity = RunnerActivity.CurrentActivity;
    /**
     * Captured from ApiManager when this object is constructed. If it was still null then, most
     * methods repeat the lookup before use.
     */
    private YouTubeApiHandler m_YoutubeHandlerClass = ApiManager.m_YoutubeHandler;
    
    // Data
    private int screen_type = -1;
    /**
     * Parent of every thumbnail row. The first addThumbnail creates it lazily.
     * createYoutubeFragment hides it while the player loads and onLoaded shows it again.
     */
    public RelativeLayout m_scroll_layout;
    /**
     * Wraps m_scroll_layout. addAllThumbnailtoScreen builds it and attaches it to the GL view's
     * parent; removeThumbnail detaches it.
     */
    public ScrollView m_scroll_view;
    /**
     * The title, duration, favorite, thumbnail, layout, id and favorite-flag lists are all
     * appended in the same addThumbnail runnable, so index i in each refers to the same video.
     * removeThumbnail clears them all.
     */
    private List<TextView> m_Title_List = new ArrayList<TextView>();
    private List<TextView> m_Duration_List = new ArrayList<TextView>();
    private List<Button> m_Favorite_List = new ArrayList<Button>();
    private List<YouTubeThumbnailView> m_Thumbnail_List = new ArrayList<YouTubeThumbnailView>();
    /**
     * A loader is added only when a thumbnail's initialization succeeds. Its order therefore
     * follows completion order, and the list can be shorter than the others.
     */
    private List<YouTubeThumbnailLoader> m_Thumbnail_Loader_List = new ArrayList<YouTubeThumbnailLoader>();
    /**
     * View ids for thumbnails. The first is 111 and each next one is the last plus one, so three
     * thumbnails get 111, 112 and 113.
     */
    private List<Integer> m_thumbnail_id= new ArrayList<Integer>();
    private List<RelativeLayout> m_Thumbnail_Layout = new ArrayList<RelativeLayout>();
    /**
     * Favorite flag per row. Only 1 counts as favorited; clickFavoriteButton flips it between 1
     * and 0.
     */
    private List<Integer> m_isFavorite = new ArrayList<Integer>();

    /**
     * The last _disableFavourite passed to addThumbnail. removeThumbnail resets it to 0, and
     * removeYoutubeFragment only logs it.
     */
    private double disableFavourite = 0;
    
    /**
     * Watch-time snapshot that removeYoutubeFragment takes from stopWatch. Only the rounded
     * seconds are reported to the game.
     */
    public double m_millis = 0;
    public double m_minutes = 0;
    public double m_seconds = 0;
    
    /**
     * Reset in onLoaded, restarted in onVideoStarted, started in onPlaying and paused in onPaused
     * and onStopped, so it follows the play and pause cycle of the current video.
     */
    public Stopwatch stopWatch = new Stopwatch();
    
    // Analytics
    public CWFirebase youTubeEvent = new CWFirebase();

    // Set to 0 when the video ends, back to 1 when a player fragment is created
    public int exit_conf = 1;
    
    /**
     * Initializes YouTube API with screen dimensions and configuration
     * @param _game_view_width Width of game view
     * @param _game_view_height Height of game view
     * @param _max_thumbnail_number Maximum number of thumbnails
     */
    public void initYoutube(double _game_view_width, double _game_view_height, double _max_thumbnail_number) {
        // The handler may have been missing from ApiManager when this object was built. Re-reading
        // it here lets the later UI-thread code reach it.
        if (m_YoutubeHandlerClass == null) {
            m_YoutubeHandlerClass = ApiManager.m_YoutubeHandler;
        }
        
        game_view_width = _game_view_width;
        game_view_height = _game_view_height;
        
        // Get device dimensions
        device_w = activity.getWindowManager().getDefaultDisplay().getWidth();
        // Pixel size of the default display at call time. The layout code reads these statics, so
        // calling this again after a rotation refreshes them.
        device_h = activity.getWindowManager().getDefaultDisplay().getHeight();
        
        // Truncated to an int, so 4.9 becomes 4.
        max_thumbnail_number = (int) _max_thumbnail_number;
        
        // Calculate scaling factors
        x_adapter = device_w / game_view_width;
        // Example: a 1920x1080 device with a 1280x720 game view gives x_adapter 1.5 and y_adapter
        // 1.5. A game view height of 0 makes this infinite.
        y_adapter = device_h / game_view_height;
        
        show_debug("ALDER initYoutube x_adapter = " + x_adapter + ", y_adapter = " + y_adapter +
                   ", device_w = " + device_w + ", device_h = " + device_h);
    }
    
    /**
     * Gets x-axis scaling factor
     * @return X adapter value
     */
    public double getXAdapter() {
        // Inverse of x_adapter, mapping device pixels to game units. 1280 / 1920 ≈ 0.667, so pixel
        // 300 maps to game x 200.
        return game_view_width / device_w;
    }
    
    /**
     * Gets y-axis scaling factor
     * @return Y adapter value
     */
    public double getYAdapter() {
        // The same inverse for the vertical axis. With the defaults of 1 it returns 1 before
        // initYoutube runs.
        return game_view_height / device_h;
    }
    
    /**
     * Initializes YouTube player with specified screen type
     * @param _screen_type Screen type (YOUTUBE_SPLIT_SCREEN/YOUTUBE_FULL_SCREEN/YOUTUBE_POPUP_SCREEN)
     */
    public void initYoutubePlayer(int _screen_type) {
        // Stored before dispatch, because the UI runnable in createYoutubeFragment reads
        // screen_type later to decide whether to split the screen.
        screen_type = _screen_type;
        
        if (_screen_type == YOUTUBE_POPUP_SCREEN) {
            createYoutubePopUp();
        } else {
            // Plays the default videoID. Thumbnail taps call createYoutubeFragment directly with
            // their own video id.
            createYoutubeFragment(videoID);
        }
    }
    
    /**
     * Sets main view dimensions
     * @param x Left position
     * @param y Top position
     * @param w Width
     * @param h Height
     */
    private void setMainViewDimension(int x, int y, int w, int h) {
        // The GL view's layout params are cast to MarginLayoutParams, so its parent must supply
        // margin-capable params. Callers run this on the UI thread.
        DemoGLSurfaceView main_view = RunnerActivity.CurrentActivity.getCurrentGLView();
        MarginLayoutParams mlp = (MarginLayoutParams) main_view.getLayoutParams();
        mlp.width = w;
        mlp.height = h;
        mlp.leftMargin = x;
        mlp.topMargin = y;
        // Setting the params again triggers a relayout, so the new size and margins take effect.
        main_view.setLayoutParams(mlp);
    }
    
    /**
     * Removes YouTube view from parent
     */
    public void yt_remove_view() {
        if (m_YoutubeHandlerClass == null) {
            m_YoutubeHandlerClass = ApiManager.m_YoutubeHandler;
        }
        
        // Views may only be removed on the UI thread. The runnable runs later, so the caller
        // returns before the view is gone.
        RunnerActivity.CurrentActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // The player container is added to the parent of R.id.demogl, the GL view, so it
                // is removed from that same parent.
                ViewGroup main_layout = (ViewGroup) RunnerActivity.CurrentActivity.findViewById(R.id.demogl).getParent();
                show_debug("ALDER yt_remove_view");
                // ViewGroup ignores removal of a view that is not its child, so the repeated
                // teardown calls from video end, error and fullscreen exit leave the layout as it
                // is.
                main_layout.removeView(m_YoutubeHandlerClass.m_youtube_view);
            }
        });
    }
    
    /**
     * Sets YouTube developer key
     * @param DEVELOPER_KEY YouTube API developer key
     */
    public void setDeveloperKey(String DEVELOPER_KEY) {
        // Kept in a shared static that every later initialize call for fragments and thumbnails
        // reads. It must be set before initYoutubePlayer or addThumbnail.
        YoutubeDeveloperKey.DEVELOPER_KEY = DEVELOPER_KEY;
    }
    
    // ========== PRIVATE YOUTUBE PLAYER METHODS ==========
    
    /**
     * Creates YouTube player view instance
     * @return YouTubePlayerView instance
     */
    private YouTubePlayerView createViewInstance() {
        // This listener only cues the default video. It neither plays it nor attaches the event
        // listeners that the fragment path uses.
        m_OnYoutubePlayerInitializedListener = new OnInitializedListener() {
            @Override
            public void onInitializationSuccess(Provider provider, YouTubePlayer player, boolean wasRestored) {
                // Returns early on a null player, which leaves the view empty.
                if (player == null) return;
                player.cueVideo(videoID);
                show_debug("ALDER createViewInstance onInitializationSuccess");
            }
            
            @Override
            public void onInitializationFailure(Provider provider, YouTubeInitializationResult result) {
                // Handle failure if needed
            }
        };
        
        // Re-reads the current activity in case the runner has changed activity since this object
        // was built.
        activity = RunnerActivity.CurrentActivity;
        // Builds a standalone player view for the popup from the listener and saved state.
        YouTubePlayerView youTubePlayerView =
                YouTubePlayerViewUtils.createYouTubePlayerView(activity, m_OnYoutubePlayerInitializedListener,
                        m_YouTubePlayerState);
        return youTubePlayerView;
    }
    
    /**
     * Creates YouTube player fragment (split screen or fullscreen)
     * @param frag_video_id YouTube video ID
     */
    private void createYoutubeFragment(final String frag_video_id) {
        if (m_YoutubeHandlerClass == null) {
            m_YoutubeHandlerClass = ApiManager.m_YoutubeHandler;
        }
        
        // Send video ID callback
        int dsMapIndex = RunnerJNILib.jCreateDsMap(null, null, null);
        RunnerJNILib.dsMapAddString(dsMapIndex, "type", "youtube_callback");
        RunnerJNILib.dsMapAddString(dsMapIndex, "data", "current_played_video_id");
        RunnerJNILib.dsMapAddString(dsMapIndex, "video_id", frag_video_id);
        // Every callback in this class uses this one event type; the game tells them apart by the
        // "data" value.
        RunnerJNILib.CreateAsynEventWithDSMap(dsMapIndex, EVENT_OTHER_SOCIAL);
        
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // Hides the thumbnail list while the player loads. It needs m_scroll_layout, which
                // the first addThumbnail creates.
                m_YoutubeHandlerClass.m_scroll_layout.setVisibility(View.INVISIBLE);

                // Create RelativeLayout container
                final RelativeLayout rL = new RelativeLayout(activity);
                // The fixed id 51315 lets the transaction place the fragment in this container and
                // lets removeYoutubeFragment find it again with findFragmentById.
                rL.setId(51315);
                
                // Create YouTube fragment
                final YouTubePlayerFragment youTubePlayerFragment = new YouTubePlayerFragment();
                FragmentManager fm = activity.getFragmentManager();
                FragmentTransaction ft = fm.beginTransaction();
                ft.add(rL.getId(), youTubePlayerFragment);
                // commit only schedules the transaction. The container is added to the layout
                // further down in this same runnable, so it is present when the fragment attaches.
                ft.commit();
                
                show_debug("ALDER screen_type = " + screen_type);
                
                // Re-read on the UI thread, so the container matches the display size at this
                // moment rather than the values cached by initYoutube.
                int device_width = activity.getWindowManager().getDefaultDisplay().getWidth();
                int device_height = activity.getWindowManager().getDefaultDisplay().getHeight();
                
                // Create layout params for fullscreen
                RelativeLayout.LayoutParams yt_params = new RelativeLayout.LayoutParams(device_width, device_height);
                
                // Get main layout and add fragment layout
                ViewGroup main_layout = (ViewGroup) activity.findViewById(R.id.demogl).getParent();
                
                // Kept invisible until onLoaded, so the empty player area stays hidden while the
                // video loads.
                m_YoutubeHandlerClass.m_youtube_view = rL;
                m_YouTubePlayerLayout = yt_params;
                m_YoutubeHandlerClass.m_youtube_view.setVisibility(View.INVISIBLE);
                // Added with full-device params to the parent of the GL view, where it covers the
                // game view.
                main_layout.addView(m_YoutubeHandlerClass.m_youtube_view, yt_params);
                
                if (screen_type == YOUTUBE_SPLIT_SCREEN) {
                    show_debug("ALDER initialize SPLIT SCREEN");
                    
                    int main_x = 0;
                    // The GL view takes the lower half of the screen. On a 1080-pixel-high display
                    // it gets topMargin 540 with height 540.
                    int main_y = main_x + device_height / 2;
                    int main_w = 0;
                    int main_h = 0;
                    main_w = device_width;
                    // Recomputed from the display, so the GL view gets all remaining rows. A
                    // 1081-pixel display gives main_y 540 and main_h 541.
                    main_h = activity.getWindowManager().getDefaultDisplay().getHeight() - main_y;
                    
                    show_debug("ALDER main_x = " + main_x + ", main_y = " +
                               main_y + ", main_w = " + main_w + ", main_h = " + main_h);
                    // Only split screen moves the GL view; the full-screen mode leaves it under
                    // the player container.
                    setMainViewDimension(main_x, main_y, main_w, main_h);
                }
                
                // Removes the runner's text field before the player takes over the screen.
                RunnerActivity.CurrentActivity.RunnerKeyboardController_removeRunnerTextField();
                
                // Stored on the shared handler so that removeYoutubeFragment's lookup and other
                // methods work on the same handler.
                m_YoutubeHandlerClass.m_YouTubePlayerFragment = youTubePlayerFragment;
                // Must come before initialization, because onInitializationSuccess attaches
                // m_YouTubeFullScreenListener. Otherwise that field would still hold the previous
                // fragment's listener, or null.
                setFullScreenListener();
                // Replaces m_OnYoutubePlayerInitializedListener with one bound to frag_video_id.
                // initialize below takes the field as it stands, so this order is required.
                setPlayerInitListener(frag_video_id);
                m_YoutubeHandlerClass.m_YouTubePlayerFragment.initialize(
                        YoutubeDeveloperKey.DEVELOPER_KEY, m_OnYoutubePlayerInitializedListener);
                
                show_debug("ALDER initialize m_YouTubePlayerFragment ");
                // Marks the newly created fragment as not yet ended.
                exit_conf = 1;
            }
        });
    }
    
    /**
     * Sets visibility of specific thumbnail
     * @param _index Thumbnail index
     * @param _isVisible Visibility state (>0 = visible, <=0 = invisible)
     */
    public void setVisibility(double _index, double _isVisible) {
        if (m_YoutubeHandlerClass == null) {
            m_YoutubeHandlerClass = ApiManager.m_YoutubeHandler;
        }
        
        // The index is truncated, so 2.0 becomes 2. An index outside the list throws on the
        // calling thread before anything is posted.
        final int Index = (int) _index;
        final int Visibility;
        // Any positive value shows the row. Zero or a negative value hides it with INVISIBLE,
        // which still keeps its space in the layout.
        if (_isVisible > 0) {
            Visibility = View.VISIBLE;
        } else {
            Visibility = View.INVISIBLE;
        }
        
        // Compared on the calling thread; a runnable is posted only when the state would change,
        // so repeating the same value does nothing.
        if (m_YoutubeHandlerClass.m_Thumbnail_Layout.get(Index).getVisibility() != Visibility) {
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    m_YoutubeHandlerClass.m_Thumbnail_Layout.get(Index).setVisibility(Visibility);
                    String isVisible = (Visibility == View.VISIBLE) ? "VISIBLE" : "INVISIBLE";
                    show_debug("youtube_setVisibility set thumbnail index: " + Index + ", visibility to: " + isVisible);
                    
                    // Apply visibility to all child views
                    for (int i = 0; i < m_YoutubeHandlerClass.m_Thumbnail_Layout.get(Index).getChildCount(); i++) {
                        // Children get the same state. The thumbnail layout holds only the
                        // YouTubeThumbnailView, so the title, duration and favorite button are
                        // left as they are.
                        m_YoutubeHandlerClass.m_Thumbnail_Layout.get(Index).getChildAt(i).setVisibility(Visibility);
                    }
                }
            });
        }
    }
    
    /**
     * Detects borders and sets appropriate visibility for thumbnails
     * @param scrollViewTop Top boundary of scroll view
     * @param scrollViewBot Bottom boundary of scroll view
     */
    public void borderyDetection(double scrollViewTop, double scrollViewBot) {
        if (m_YoutubeHandlerClass == null) {
            m_YoutubeHandlerClass = ApiManager.m_YoutubeHandler;
        }
        
        // The borders use the same pixel units as getY of the thumbnail layouts inside the scroll
        // layout.
        final float borderTop = (float) scrollViewTop;
        final float borderBot = (float) scrollViewBot;
        
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // Counts by m_Thumbnail_List but reads m_Thumbnail_Layout. addThumbnail appends to
                // both together.
                for (int i = 0; i < m_YoutubeHandlerClass.m_Thumbnail_List.size(); i++) {
                    // Get X and Y positions
                    final float _curY = m_YoutubeHandlerClass.m_Thumbnail_Layout.get(i).getY();
                    
                    // Get width and height
                    final int _curH = m_YoutubeHandlerClass.m_Thumbnail_Layout.get(i).getHeight();
                    
                    // Get current visibility
                    final int isVisible = m_YoutubeHandlerClass.m_Thumbnail_Layout.get(i).getVisibility();
                    
                    // Hides a row when half its height would cross either border, measured from
                    // its getY. Example: borderTop 100, getY 150 and height 120 give 150 - 60 =
                    // 90, which is below 100, so the row hides. _curH / 2 is integer division, so
                    // 121 gives 60.
                    if (_curY - _curH / 2 < borderTop || _curY + _curH / 2 > borderBot) {
                        // State changes only on a transition, which also limits the log to
                        // changes. A GONE row matches neither inner check and stays as it is.
                        if (isVisible == View.VISIBLE) {
                            m_YoutubeHandlerClass.m_Thumbnail_Layout.get(i).setVisibility(View.INVISIBLE);
                            show_debug("youtube_borderyDetection index: " + i + ", _curY: " + _curY +
                                       ", _curH: " + _curH + ", isVisible: " + isVisible +
                                       ", borderTop: " + borderTop + ", borderBot: " + borderBot);
                            show_debug("youtube_borderyDetection set thumbnail index:" + i + ", INVISIBLE");
                        }
                    } else {
                        if (isVisible == View.INVISIBLE) {
                            m_YoutubeHandlerClass.m_Thumbnail_Layout.get(i).setVisibility(View.VISIBLE);
                            show_debug("youtube_borderyDetection index: " + i + ", _curY: " + _curY +
                                       ", _curH: " + _curH + ", isVisible: " + isVisible +
                                       ", borderTop: " + borderTop + ", borderBot: " + borderBot);
                            show_debug("youtube_borderyDetection set thumbnail index:" + i + ", VISIBLE");
                        }
                    }
                }
            }
        });
    }
    
    /**
     * Scrolls all thumbnails vertically by specified amount
     * @param offset Vertical scroll offset
     */
    public void scrollThumbnail(double offset) {
        if (m_YoutubeHandlerClass == null) {
            m_YoutubeHandlerClass = ApiManager.m_YoutubeHandler;
        }
        
        // A positive offset moves the rows down, a negative one moves them up.
        final float _scrollAmount = (float) offset;
        
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                for (int i = 0; i < m_YoutubeHandlerClass.m_Thumbnail_List.size(); i++) {
                    // Get X and Y positions
                    final float _curY = m_YoutubeHandlerClass.m_Thumbnail_Layout.get(i).getY();
                    // setY changes only the translation, leaving the margins set in addThumbnail
                    // as they are, so successive calls add up. Titles, durations and buttons are
                    // separate children and do not move.
                    m_YoutubeHandlerClass.m_Thumbnail_Layout.get(i).setY(_curY + _scrollAmount);
                }
            }
        });
    }
    
    /**
     * Removes YouTube fragment and sends callback data
     */
    public void removeYoutubeFragment() {
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                show_debug("ALDER removing yt fragment onFull");
                
                FragmentManager fm = activity.getFragmentManager();
                // Found through the container id 51315 rather than the stored
                // m_YouTubePlayerFragment reference.
                YouTubePlayerFragment youTubePlayerFragment = (YouTubePlayerFragment)
                        fm.findFragmentById(51315);
                
                // When no fragment is attached to that container, nothing is removed and no
                // duration callback is sent.
                if (youTubePlayerFragment != null) {
                    // commitAllowingStateLoss lets the removal go ahead even after the activity
                    // has saved its state, where commit would throw.
                    fm.beginTransaction().remove(youTubePlayerFragment).commitAllowingStateLoss();
                    // Reads watch time from stopWatch once the removal has been queued.
                    m_seconds = stopWatch.getSeconds();
                    m_minutes = stopWatch.getMinutes();
                    
                    // Round the values
                    double round_m_seconds = Math.round(m_seconds * 100D) / 100D;
                    
                    show_debug("removeYoutubeFragment exit_conf: " + exit_conf +
                               ", disableFavourite: " + disableFavourite);
                    
                    // Sent as a string such as "12.35". m_minutes is computed but not included in
                    // the callback.
                    String current_seconds = String.valueOf(round_m_seconds);

                    // Send duration callback
                    int dsDurationIndex = RunnerJNILib.jCreateDsMap(null, null, null);
                    RunnerJNILib.dsMapAddString(dsDurationIndex, "type", "youtube_callback");
                    RunnerJNILib.dsMapAddString(dsDurationIndex, "data", "current_played_duration");
                    RunnerJNILib.dsMapAddString(dsDurationIndex, "current_duration", current_seconds);
                    RunnerJNILib.CreateAsynEventWithDSMap(dsDurationIndex, EVENT_OTHER_SOCIAL);
                }
            }
        });
    }
    
    /**
     * Sets up fullscreen listener
     */
    private void setFullScreenListener() {
        // The fragment player starts in forced fullscreen, so this listener treats the user
        // leaving fullscreen as closing the player.
        m_YouTubeFullScreenListener = new YouTubePlayer.OnFullscreenListener() {
            @Override
            public void onFullscreen(boolean isFullscreen) {
                show_debug("ALDER onFullscreen isFullscreen = " + isFullscreen + ", isPlayerFullScreen = " + isPlayerFullScreen);
                
                // Both conditions must hold: fullscreen has just ended, and this class had put the
                // player into it.
                if (!isFullscreen && isPlayerFullScreen) {
                    yt_remove_view();
                    removeYoutubeFragment();
                }
            }
        };
    }
    
    /**
     * Sets up player initialization listener
     * @param frag_vid_id Video ID to play
     */
    private void setPlayerInitListener(final String frag_vid_id) {
        if (m_YoutubeHandlerClass == null) {
            m_YoutubeHandlerClass = ApiManager.m_YoutubeHandler;
        }
        
        // Bound to the video id given to createYoutubeFragment, so each fragment plays the id it
        // was created for.
        m_OnYoutubePlayerInitializedListener = new YouTubePlayer.OnInitializedListener() {
            @Override
            public void onInitializationSuccess(Provider provider, YouTubePlayer youTubePlayer, boolean wasRestored) {
                if (youTubePlayer == null) return;
                
                m_player = youTubePlayer;
                // cueVideo loads the video without playing it, play starts it, and
                // setFullscreen(true) switches to fullscreen so that leaving it later fires the
                // fullscreen listener.
                m_player.cueVideo(frag_vid_id);
                m_player.play();
                m_player.setFullscreen(true);
                isPlayerFullScreen = true;
                
                // Builds each listener just before attaching it, so every player gets its own
                // instances tied to this handler.
                setPlayerStateListener();
                m_player.setPlayerStateChangeListener(m_PlayerStateChangeListener);
                setPlayerPlaybackListener();
                m_player.setPlaybackEventListener(m_playerPlaybackEventListener);
                m_player.setOnFullscreenListener(m_YouTubeFullScreenListener);
                
                // Sent as a string of milliseconds as the player reports it at this moment; for
                // example "215000" is 3 min 35 s.
                String max_duration = String.valueOf(m_player.getDurationMillis());
                
                int dsMapIndex = RunnerJNILib.jCreateDsMap(null, null, null);
                RunnerJNILib.dsMapAddString(dsMapIndex, "type", "youtube_callback");
                RunnerJNILib.dsMapAddString(dsMapIndex, "data", "current_max_duration");
                RunnerJNILib.dsMapAddString(dsMapIndex, "max_duration", max_duration);
                RunnerJNILib.CreateAsynEventWithDSMap(dsMapIndex, EVENT_OTHER_SOCIAL);
            }
            
            @Override
            public void onInitializationFailure(Provider provider, YouTubeInitializationResult result) {
                // Handle failure if needed
            }
        };
    }
    
    /**
     * Sets up playback event listener
     */
    private void setPlayerPlaybackListener() {
        m_playerPlaybackEventListener = new PlaybackEventListener() {
            @Override
            public void onBuffering(boolean isBuffering) {
                // Handle buffering state if needed
            }
            
            @Override
            public void onPlaying() {
                // Each play event calls start and each pause or stop calls pause, so the stopwatch
                // follows playback.
                stopWatch.start();
            }
            
            @Override
            public void onPaused() {
                stopWatch.pause();
            }
            
            @Override
            public void onSeekTo(int newPositionMillis) {
                // Handle seek event if needed
            }
            
            @Override
            public void onStopped() {
                stopWatch.pause();
            }
        };
    }
    
    /**
     * Sets up player state change listener
     */
    private void setPlayerStateListener() {
        m_PlayerStateChangeListener = new PlayerStateChangeListener() {
            @Override
            public void onAdStarted() {
                show_debug("ALDER onAdStarted");
            }
            
            @Override
            public void onError(ErrorReason reason) {
                show_debug("ALDER onError");
                // On an error the player container is removed, which shows the game view again.
                yt_remove_view();
            }
            
            @Override
            public void onLoaded(String videoId) {
                // Reset as each video finishes loading, before onVideoStarted restarts it, so no
                // earlier video's time is carried over.
                stopWatch.reset();

                // Send state callback
                int dsMapIndex = RunnerJNILib.jCreateDsMap(null, null, null);
                RunnerJNILib.dsMapAddString(dsMapIndex, "type", "youtube_callback");
                // Tells the game the player is ready, before the hidden views are revealed below.
                RunnerJNILib.dsMapAddString(dsMapIndex, "data", "on_loaded_fullscreen");
                RunnerJNILib.CreateAsynEventWithDSMap(dsMapIndex, EVENT_OTHER_SOCIAL);

                // Reveals the container and the thumbnail list that createYoutubeFragment hid.
                m_YoutubeHandlerClass.m_youtube_view.setVisibility(View.VISIBLE);
                m_YoutubeHandlerClass.m_scroll_layout.setVisibility(View.VISIBLE);
                show_debug("ALDER onLoaded");
            }
            
            @Override
            public void onLoading() {
                show_debug("ALDER onLoading");
            }
            
            @Override
            public void onVideoEnded() {
                show_debug("ALDER onVideoEnded");
                exit_conf=0;
                // Uses the same teardown order as leaving fullscreen: detach the container first,
                // then remove the fragment and report watch time.
                yt_remove_view();
                removeYoutubeFragment();
            }
            
            @Override
            public void onVideoStarted() {
                // Restarted when playback of the loaded video actually begins.
                stopWatch.restart();
            }
        };
    }
    
    // ========== PRIVATE POPUP METHODS ==========
    
    /**
     * Creates YouTube popup window
     */
    private void createYoutubePopUp() {
        if (m_YoutubeHandlerClass == null) {
            m_YoutubeHandlerClass = ApiManager.m_YoutubeHandler;
        }
        
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                int width = 0, height = 0;
                width = activity.getWindowManager().getDefaultDisplay().getWidth();
                height = activity.getWindowManager().getDefaultDisplay().getHeight();
                // The popup spans the full width and half the display height: 1920x1080 gives
                // 1920x540.
                height = height / 2;
                
                RelativeLayout rL = new RelativeLayout(activity);
                RelativeLayout.LayoutParams yt_params = new RelativeLayout.LayoutParams(width, height);
                
                // Also replaces m_OnYoutubePlayerInitializedListener with the cue-only popup
                // listener.
                YouTubePlayerView youtube_player_view = createViewInstance();
                
                rL.addView(youtube_player_view, yt_params);
                
                m_YoutubeHandlerClass.m_youtube_view = rL;
                m_YouTubePlayerLayout = yt_params;
                
                PopupWindow pw = new PopupWindow(activity);
                pw.setContentView(m_youtube_view);
                // Centered through Gravity.CENTER with zero offsets. update then applies the width
                // × height size after the popup is shown.
                pw.showAtLocation(m_youtube_view, Gravity.CENTER, 0, 0);
                pw.update(0, 0, width, height);
                // Kept on the shared handler with the container view.
                m_YoutubeHandlerClass.m_youtube_popup = pw;
                
                show_debug("ALDER init youtube popup finish");
            }
        });
    }
    
    // ========== END POPUP METHODS ==========
    
    // ========== THUMBNAIL METHODS ==========

    /**
     * Removes all thumbnails and clears associated lists
     */
    public void removeThumbnail() {
        if (m_YoutubeHandlerClass == null) {
            m_YoutubeHandlerClass = ApiManager.m_YoutubeHandler;
        }
        
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                ViewGroup main_layout = (ViewGroup) activity.findViewById(R.id.demogl).getParent();
                
                show_debug("ALDER removeThumbnail");
                // The thumbnail layout, title, duration and button of each row are direct children
                // of m_scroll_layout, so they are removed one by one.
                for (int i = 0; i < m_YoutubeHandlerClass.m_Thumbnail_List.size(); i++) {
                    m_YoutubeHandlerClass.m_scroll_layout.removeView(m_YoutubeHandlerClass.m_Thumbnail_Layout.get(i));
                    m_YoutubeHandlerClass.m_scroll_layout.removeView(m_YoutubeHandlerClass.m_Title_List.get(i));
                    m_YoutubeHandlerClass.m_scroll_layout.removeView(m_YoutubeHandlerClass.m_Duration_List.get(i));
                    m_YoutubeHandlerClass.m_scroll_layout.removeView(m_YoutubeHandlerClass.m_Favorite_List.get(i));
                }

                // The scroll view is detached from the GL view's parent and then emptied.
                // m_scroll_layout can then be added to the new ScrollView of the next
                // addAllThumbnailtoScreen, since a view can have only one parent.
                main_layout.removeView(m_YoutubeHandlerClass.m_scroll_view);
                m_YoutubeHandlerClass.m_scroll_view.removeView(m_YoutubeHandlerClass.m_scroll_layout);

                for(int i = 0; i < m_YoutubeHandlerClass.m_Thumbnail_Loader_List.size(); i++){
                    // Releases each loader kept in onInitializationSuccess; only thumbnails that
                    // initialized have one.
                    m_YoutubeHandlerClass.m_Thumbnail_Loader_List.get(i).release();
                }
                
                // The lists are cleared only after the views and loaders they refer to are
                // handled. The next addThumbnail then starts ids again at 111.
                m_YoutubeHandlerClass.m_Thumbnail_List.clear();
                m_YoutubeHandlerClass.m_Title_List.clear();
                m_YoutubeHandlerClass.m_Duration_List.clear();
                m_YoutubeHandlerClass.m_Favorite_List.clear();
                m_YoutubeHandlerClass.m_isFavorite.clear();
                m_YoutubeHandlerClass.m_Thumbnail_Loader_List.clear();
                m_YoutubeHandlerClass.m_thumbnail_id.clear();
                m_YoutubeHandlerClass.m_Thumbnail_Layout.clear();
            }
        });
        // Reset on the calling thread, which may happen before the posted runnable runs.
        disableFavourite = 0;
    }
    
    /**
     * Creates and adds scroll view with all thumbnails
     * @param posX Scroll layout X position
     * @param posY Scroll layout Y position
     * @param width Scroll layout width
     * @param height Scroll layout height
     */
    public void addAllThumbnailtoScreen(double posX, double posY, double width, double height) {
        // Game values are scaled and rounded: posY 50 with y_adapter 1.5 gives pos_y 75.
        int pos_x = (int) Math.round(x_adapter * posX);
        int pos_y = (int) Math.round(y_adapter * posY);
        int w = (int) Math.round(x_adapter * width);
        int h = (int) Math.round(y_adapter * height);
        show_debug("addAllThumbnailtoScreen left: " + pos_x + ", top: " + pos_y +
                   ", width: " + w + ", height: " + h);
        
        if (m_YoutubeHandlerClass == null) {
            m_YoutubeHandlerClass = ApiManager.m_YoutubeHandler;
        }

        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // Each call creates a new ScrollView. m_scroll_layout must have no parent by then,
                // as after removeThumbnail or before any earlier call.
                m_YoutubeHandlerClass.m_scroll_view = new ScrollView(activity);
                m_YoutubeHandlerClass.m_scroll_view.setBackgroundColor(
                        activity.getResources().getColor(android.R.color.transparent));
                // One w × h params object is given to both the inner layout and the ScrollView.
                LinearLayout.LayoutParams lly_params = new LinearLayout.LayoutParams(w, h);
                // Needs m_scroll_layout to exist already, so thumbnails must be added before this
                // call.
                m_YoutubeHandlerClass.m_scroll_layout.setLayoutParams(lly_params);
                m_YoutubeHandlerClass.m_scroll_view.setLayoutParams(lly_params);
                // posY becomes top padding rather than a margin, so the content starts pos_y
                // pixels down inside the scroll view.
                m_YoutubeHandlerClass.m_scroll_view.setPadding(0, pos_y, 0, 0);
                m_YoutubeHandlerClass.m_scroll_view.addView(m_YoutubeHandlerClass.m_scroll_layout);
                
                int pad_left = m_YoutubeHandlerClass.m_scroll_view.getPaddingLeft();
                int pad_top = m_YoutubeHandlerClass.m_scroll_view.getPaddingTop();
                int pad_right = m_YoutubeHandlerClass.m_scroll_view.getPaddingRight();
                int pad_bot = m_YoutubeHandlerClass.m_scroll_view.getPaddingBottom();
                
                show_debug("addAllThumbnailtoScreen pad_left: " + pad_left + ", pad_top: " + pad_top +
                           ", pad_right: " + pad_right + ", pad_bot: " + pad_bot);

                ViewGroup main_layout = (ViewGroup) activity.findViewById(R.id.demogl).getParent();
                // Added to the same parent as the GL view, drawn after the children already there.
                main_layout.addView(m_YoutubeHandlerClass.m_scroll_view);

                // post delays the scroll until after the pending layout pass. Before that the
                // child has no measured height and there would be nothing to scroll.
                m_YoutubeHandlerClass.m_scroll_view.post(new Runnable() {
                    public void run() {
                        // FOCUS_DOWN scrolls to the bottom of the content, so the list starts at
                        // its end.
                        show_debug("fullscroll DOWN " +
                                (m_YoutubeHandlerClass.m_scroll_view.fullScroll(ScrollView.FOCUS_DOWN) ?
                                        "SUCCESS" : "FAILED"));
                    }
                });
            }
        });
    }
    
    /**
     * Resets scroll view to top
     */
    public void resetScroll() {
        // Assumes addAllThumbnailtoScreen has already built m_scroll_view.
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // Posted to the view's queue like the scroll in addAllThumbnailtoScreen, so it
                // runs after any pending layout.
                m_YoutubeHandlerClass.m_scroll_view.post(new Runnable() {
                    public void run() {
                        show_debug("fullscroll UP " +
                                (m_YoutubeHandlerClass.m_scroll_view.fullScroll(ScrollView.FOCUS_UP) ?
                                        "SUCCESS" : "FAILED"));
                    }
                });
            }
        });
    }
    
    /**
     * Gets maximum scroll amount
     * @return Maximum scroll amount
     */
    public double getMaxScrollAmount() {
        double answer = 0;
        // Returns 0 until a scroll view exists. Android's ScrollView.getMaxScrollAmount is half
        // the view's height, the largest single arrow-key scroll, not the full scroll range.
        if (m_YoutubeHandlerClass.m_scroll_view != null) {
            answer = m_YoutubeHandlerClass.m_scroll_view.getMaxScrollAmount();
            show_debug("getMaxScrollAmount: " + answer);
        }
        return answer;
    }
    
    /**
     * Gets current scroll Y position
     * @return Current scroll Y position
     */
    public double getScrollY() {
        double answer = 0;
        if (m_YoutubeHandlerClass.m_scroll_view != null) {
            // Current vertical scroll offset in pixels: 0 at the top and 0 while no scroll view
            // exists.
            answer = m_YoutubeHandlerClass.m_scroll_view.getScrollY();
        }
        return answer;
    }
    
    /**
     * Adds a thumbnail to the scroll view
     * @param posX Thumbnail X position
     * @param posY Thumbnail Y position
     * @param width Thumbnail width
     * @param height Thumbnail height
     * @param video_id YouTube video ID
     * @param title_text Video title
     * @param duration_text Video duration
     * @param _isFavorite Favorite state (1 = favorited, 0 = not favorited)
     * @param video_server_id Server-side video ID
     * @param _disableFavourite Disable favorite button (1 = disabled)
     */
    public void addThumbnail(double posX, double posY, double width,
                             double height, String video_id, String title_text, String duration_text,
                             double _isFavorite, String video_server_id, double _disableFavourite) {
        // Example: posX 100 and width 320 with x_adapter 1.5 give pos_x 150 and w 480.
        int pos_x = (int) Math.round(x_adapter * posX);
        int pos_y = (int) Math.round(y_adapter * posY);
        int w = (int) Math.round(x_adapter * width);
        int h = (int) Math.round(y_adapter * height);
        // Final copies for the anonymous runnable and listeners below.
        final int pos_x_top = pos_x;
        final int pos_y_top = pos_y;
        final int width_top = w;
        final int height_top = h;
        final String title = title_text;
        final String duration = duration_text;
        final int is_fav = (int) _isFavorite;
        final int disable_fav = (int) _disableFavourite;
        final String id = video_id;
        final String server_id = video_server_id;
        // Kept only for the log in removeYoutubeFragment. The button for this row uses
        // disable_fav.
        disableFavourite = _disableFavourite;
        
        if (m_YoutubeHandlerClass == null) {
            m_YoutubeHandlerClass = ApiManager.m_YoutubeHandler;
        }
        
        show_debug("ALDER addThumbnail x = " + pos_x + ", y = " + pos_y + ", w = " + w + ", h = " + h);
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // Create layout container
                RelativeLayout relativeLayout = new RelativeLayout(activity);
                RelativeLayout.LayoutParams parentLayoutParams = new RelativeLayout.LayoutParams(w, h);

                // The first thumbnail after the list is cleared gets 111; each later one takes the
                // last id plus one.
                if (m_YoutubeHandlerClass.m_thumbnail_id.isEmpty()) {
                    m_YoutubeHandlerClass.m_thumbnail_id.add(111);
                } else {
                    int new_id = m_YoutubeHandlerClass.m_thumbnail_id.get(
                            m_YoutubeHandlerClass.m_thumbnail_id.size() - 1) + 1;
                    m_YoutubeHandlerClass.m_thumbnail_id.add(new_id);
                }

                YouTubeThumbnailView newYouTubeThumbnail = new YouTubeThumbnailView(activity);
                newYouTubeThumbnail.setId(
                        m_YoutubeHandlerClass.m_thumbnail_id.get(m_YoutubeHandlerClass.m_thumbnail_id.size() - 1));
                // The tag passes the video id to both the loader and the click listener, so
                // neither keeps its own copy.
                newYouTubeThumbnail.setTag(id);
                
                // Modify YouTube Thumbnail image
                parentLayoutParams.leftMargin = pos_x;
                // These margins place the thumbnail's layout inside m_scroll_layout. The title,
                // duration and button below work out their own margins from the same values.
                parentLayoutParams.topMargin = pos_y;
                
                // Modify Title Text
                TextView tv_title = new TextView(activity);
                tv_title.setText(title);
                tv_title.setTextColor(Color.WHITE);
                tv_title.setTypeface(Typeface.DEFAULT_BOLD);
                tv_title.setGravity(Gravity.LEFT);
                tv_title.setTextSize(12);
                
                // The title box is 75% of the thumbnail width and 60% of its height: a 480x270
                // thumbnail gives 360x162.
                int tv_title_w = (int)(width_top * (0.75));
                int tv_title_h = (int)(height_top * (0.6));

                // Titles longer than 40 characters drop to 10 sp.
                if(title.length() > 40){
                    tv_title.setTextSize(10);
                }

                RelativeLayout.LayoutParams tv_title_params = new RelativeLayout.LayoutParams(tv_title_w, tv_title_h);
                tv_title_params.leftMargin = pos_x_top;
                // Placed 5 pixels below the thumbnail: pos_y 75 and height 270 give topMargin 350.
                tv_title_params.topMargin = pos_y_top + height_top + 5;
                tv_title.setLayoutParams(tv_title_params);
                
                // Modify Duration Text
                TextView tv_duration = new TextView(activity);
                tv_duration.setText(duration);
                tv_duration.setTextColor(Color.WHITE);
                tv_duration.setTypeface(Typeface.DEFAULT_BOLD);
                tv_duration.setGravity(Gravity.RIGHT);
                tv_duration.setTextSize(11);
                
                // The duration box is 20% of the width and right-aligned to the thumbnail's edge.
                // w 480 gives a 96-pixel box with leftMargin pos_x + 384.
                int tv_dur_w = (int)(width_top * (0.2));

                // Displays 1280 pixels or wider use smaller text, overriding the sizes above. The
                // 40-character rule is applied again at the smaller scale, 9 sp becoming 8 sp.
                if(device_w >= 1280)
                {
                    tv_title.setTextSize(9);
                    if(title.length() > 40){
                        tv_title.setTextSize(8);
                    }
                    tv_duration.setTextSize(8);
                }

                RelativeLayout.LayoutParams tv_dur_params = new RelativeLayout.LayoutParams(tv_dur_w, tv_title_h);
                tv_dur_params.leftMargin = pos_x_top + width_top - tv_dur_w;
                tv_dur_params.topMargin = pos_y_top + height_top + 5;
                tv_duration.setLayoutParams(tv_dur_params);
                
                // Modify Favorite Button
                final int favButtonWidth = 43;
                // The button size is fixed in raw pixels and is not scaled by x_adapter, y_adapter
                // or screen density.
                final int favButtonHeight = 40;
                Button favButton = new Button(activity);
                // Only exactly 1 shows a filled heart; any other value shows the empty one.
                if (is_fav == 1) {
                    favButton.setBackgroundResource(R.drawable.ic_heart_fill);
                } else {
                    favButton.setBackgroundResource(R.drawable.ic_heart_empty);
                }

                RelativeLayout.LayoutParams button_params = new RelativeLayout.LayoutParams(favButtonWidth, favButtonHeight);
                // Aligned with the duration box's left edge, 35 pixels below the thumbnail. On
                // displays of at least 1920x1080 the gap grows to 65.
                button_params.leftMargin = pos_x_top + width_top - tv_dur_w;
                button_params.topMargin = pos_y_top + height_top + 35;

                if(device_w >= 1920 && device_h >= 1080) {
                    button_params.topMargin = pos_y_top + height_top + 65;
                }

                favButton.setLayoutParams(button_params);
                // The tag holds the server id, so clickFavoriteButton can find every button for
                // that video by comparing tags.
                favButton.setTag(server_id);

                favButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        // Passes the server id captured for this row.
                        clickFavoriteButton(server_id);
                    }
                });

                // Disable favorite button if needed
                if(disable_fav == 1){
                    // GONE rather than INVISIBLE, so a disabled button takes no space and gets no
                    // clicks. Only exactly 1 disables it.
                    favButton.setVisibility(View.GONE);
                }

                // YouTube Thumbnail Initialization
                final YouTubeThumbnailView.OnInitializedListener thumbnailOnInitializedListener = new YouTubeThumbnailView.OnInitializedListener()
                {
                    @Override
                    public void onInitializationSuccess(YouTubeThumbnailView view, YouTubeThumbnailLoader loader)
                    {
                        // The id comes from the view's tag, so the same listener code serves any
                        // thumbnail.
                        String id_to_be_loaded = ( String ) view.getTag();
                        loader.setVideo(id_to_be_loaded);
                        // Kept so that removeThumbnail can release it. Loaders are appended in
                        // completion order.
                        m_YoutubeHandlerClass.m_Thumbnail_Loader_List.add(loader);
                        
                        // Send initialization callback
                        int dsMapIndex = RunnerJNILib.jCreateDsMap(null, null, null);
                        // One such event arrives per thumbnail that initializes. It carries no
                        // video id, so an event cannot be matched to a particular row.
                        RunnerJNILib.dsMapAddString(dsMapIndex, "type", "youtube_callback");
                        RunnerJNILib.dsMapAddString(dsMapIndex, "data", "thumbnail_initialized");
                        RunnerJNILib.CreateAsynEventWithDSMap(dsMapIndex, EVENT_OTHER_SOCIAL);
                    }
                    
                    @Override
                    public void onInitializationFailure(YouTubeThumbnailView view, YouTubeInitializationResult result)
                    {
                        // Handle failure if needed
                    }
                };

                // Thumbnail click listener
                newYouTubeThumbnail.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View yourView) 
                    {   
                        // Tapping opens a fragment player for this thumbnail's own video id, using
                        // the screen_type last passed to initYoutubePlayer.
                        String vid_id = (String) yourView.getTag();
                        createYoutubeFragment(vid_id);
                    }
                });

                // Initialization is asynchronous; the listener above loads the image once it
                // succeeds.
                newYouTubeThumbnail.initialize(YoutubeDeveloperKey.DEVELOPER_KEY, thumbnailOnInitializedListener);
                
                // Add components to list
                m_YoutubeHandlerClass.m_Thumbnail_List.add(newYouTubeThumbnail);
                m_YoutubeHandlerClass.m_Title_List.add(tv_title);
                m_YoutubeHandlerClass.m_Duration_List.add(tv_duration);
                m_YoutubeHandlerClass.m_Favorite_List.add(favButton);
                m_YoutubeHandlerClass.m_isFavorite.add(is_fav);

                // Appended in the same runnable as the other lists, so index i lines up across
                // them.
                m_YoutubeHandlerClass.m_Thumbnail_Layout.add(relativeLayout);

                // The first thumbnail creates the shared scroll layout that the scroll view,
                // fragment and teardown code rely on.
                if(m_YoutubeHandlerClass.m_scroll_layout == null)
                {
                    m_YoutubeHandlerClass.m_scroll_layout = new RelativeLayout(activity);

                }
                // The thumbnail fills its own layout, which takes the margin params set above and
                // is what setVisibility, borderyDetection and scrollThumbnail act on; the title,
                // duration and button carry their own params.
                relativeLayout.addView(newYouTubeThumbnail, new RelativeLayout.LayoutParams(w, h));
                m_YoutubeHandlerClass.m_scroll_layout.addView(relativeLayout, parentLayoutParams);

                // Each get(size - 1) picks the view just created in this runnable, since appends
                // happen on the single UI thread.
                m_YoutubeHandlerClass.m_scroll_layout.addView(
                        m_YoutubeHandlerClass.m_Title_List.get(
                                m_YoutubeHandlerClass.m_Title_List.size()-1));
                m_YoutubeHandlerClass.m_scroll_layout.addView(
                        m_YoutubeHandlerClass.m_Duration_List.get(
                                m_YoutubeHandlerClass.m_Duration_List.size()-1));
                m_YoutubeHandlerClass.m_scroll_layout.addView(
                        m_YoutubeHandlerClass.m_Favorite_List.get(
                                m_YoutubeHandlerClass.m_Favorite_List.size()-1));
            }
        });
    }
    
    /**
     * Places all thumbnails to the view
     */
    public void placeThumbnailToView() {
        if (m_YoutubeHandlerClass == null) {
            m_YoutubeHandlerClass = ApiManager.m_YoutubeHandler;
        }
        
        // Only logs the current thumbnail count; addThumbnail has already placed the views.
        show_debug("ALDER add thumbnail into parentLayout size = " + m_YoutubeHandlerClass.m_Thumbnail_List.size());
    }
    
    // ========== UTILITY METHODS ==========
    
    /**
     * Checks if YouTube app is installed on device
     * @return 1.0 if installed, 0.0 if not installed
     */
    public double checkYoutubeInstallation() {
        String packagename = "com.google.android.youtube";
        // Installation check for the YouTube app's package, passed to Android_Stats_CW.
        boolean isappinstalled = Android_Stats_CW.checkAppPackage(packagename);
        
        // Returned as 1.0 or 0.0 rather than a boolean.
        if (isappinstalled) {
            return 1.0;
        } else {
            return 0.0;
        }
    }
    
    /**
     * Opens YouTube app in Google Play
     */
    public void gotoYoutubePlayStore() {
        String packagename = "com.google.android.youtube";
        Android_Stats_CW.gotoPlayStorePage(packagename);
    }
    
    /**
     * Handles favorite button click and sends callback
     * @param server_id Video server ID
     */
    private void clickFavoriteButton(String server_id) {
        show_debug("video_game clickFavoriteButton server_id: " + server_id);
        
        // The game is told about the click first, with the server id. The local heart then toggles
        // however the game handles the event.
        int dsMapIndex = RunnerJNILib.jCreateDsMap(null, null, null);
        RunnerJNILib.dsMapAddString(dsMapIndex, "type", "youtube_callback");
        RunnerJNILib.dsMapAddString(dsMapIndex, "data", "click_favorite_button");
        RunnerJNILib.dsMapAddString(dsMapIndex, "fav_video_server_id", server_id);
        RunnerJNILib.CreateAsynEventWithDSMap(dsMapIndex, EVENT_OTHER_SOCIAL);
        
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // Every row whose button tag matches, ignoring case, toggles, so two rows that
                // share a server id both change.
                for(int i = 0; i < m_YoutubeHandlerClass.m_Thumbnail_List.size(); i++)
                {
                    String s_id = (String) m_YoutubeHandlerClass.m_Favorite_List.get(i).getTag();
                    
                    if (s_id.equalsIgnoreCase(server_id))
                    {
                        int toggle = 0;
                        // A stored 1 becomes 0 and any other value becomes 1. A row at 0 therefore
                        // flips to 1 and shows the filled heart.
                        if(m_YoutubeHandlerClass.m_isFavorite.get(i) == 1){
                            toggle = 0; // Making it 0 when clicked
                        } else {
                            toggle = 1; // Making it 1 when clicked
                        }
                        
                        // The flag is updated before the drawable so the next click reads the new
                        // state.
                        m_YoutubeHandlerClass.m_isFavorite.set(i, toggle);
                        
                        if (toggle == 1) {
                            m_YoutubeHandlerClass.m_Favorite_List.get(i).setBackgroundResource(R.drawable.ic_heart_fill);
                        } else {
                            m_YoutubeHandlerClass.m_Favorite_List.get(i).setBackgroundResource(R.drawable.ic_heart_empty);
                        }
                    }
                }
            }
        });
    }
    
    // ========== END UTILITY METHODS ==========
}
