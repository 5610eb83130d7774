/*
 * Shows one audio playlist in a list with transport controls, playing it through a bound
 * AudioService and caching tracks through a bound AudioCacheService. onCreate either builds the
 * playlist from four parallel string-array resources or asks Audio251538_PlaylistManager to load
 * or expand a saved copy; that result returns through PlaylistManagerReceiver. onStart binds both
 * services and registers the local broadcast receivers, and onStop undoes each of those steps, so
 * the two must stay paired. User actions become Intents sent with startService, and
 * AudioServiceReceiver broadcasts feed state back into the seek bar, title and buttons.
 */
package com.valmelia.maknin.algerie;

import android.Manifest;
import android.app.Dialog;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.content.res.Resources;
import android.graphics.PorterDuff;
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.view.ContextMenu;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.View;
import android.view.ViewStub;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;

/**
 * One instance is the click listener for the play, pause, previous, next, shuffle and repeat
 * buttons and is also both adapter listeners; refreshTrackList passes this activity three times to
 * the AudioListAdapter constructor.
 */
public class Audio251538 extends AndromoActivity implements View.OnClickListener,
        AudioListAdapter.OnItemSelectedListener, AudioListAdapter.OnItemContextMenuListener
{
    
    private static boolean firstLaunch = true;
    
    /**
     * Static, so one helper is shared by every instance of this activity; isParentReachable asks
     * it whether the material theme is supported.
     */
    private static AndromoActivity.ThemeHelper themeHelper = new AndromoActivity.ThemeHelper();
    
    /**
     * Set true in onRetainCustomNonConfigurationInstance and reset to false in onPause.
     */
    private boolean retainingConfig;
    /**
     * Last toolbar swatch color other than -1, applied as the background of the music controls
     * bar.
     */
    private int toolbarColor;
    
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    /**
     * Holds -1 until onCreate fills it from AppInfo.getTitleIndex; the share actions pass it to
     * AppInfo.getTitle to build fallback text when no track can be described.
     */
    int listTopIndex = -1;
    
    /**
     * Set from the binder in playerConnection and null until that connection arrives, so most uses
     * first check it or go through isPlayingThisPlaylist.
     */
    private AudioService audioService;
    private boolean serviceBound = false;
    /**
     * True from a bindService call until onStop unbinds. Together with serviceBound it keeps
     * onStart from binding twice, and it lets onStop unbind a connection that has not reported
     * yet.
     */
    private boolean bindPending = false;
    
    private AudioCacheService audioCacheService;
    private AudioCacheControl cacheServiceRef;
    /**
     * Holds the result of bindService, so a failed bind leaves it false and the next onStart tries
     * again.
     */
    private boolean cacheBound;
    
    /**
     * In-process broadcast manager. The three receivers below are registered through it in onStart
     * and removed in onStop, and a null receiver field means that receiver is not registered.
     */
    private LocalBroadcastManager broadcastManager;
    private AudioServiceReceiver audioServiceReceiver;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    
    /**
     * Last text passed to setTrackTitle, kept even when the title view is missing. It is saved in
     * the instance state and compared with the no_track string to decide whether a real title is
     * showing.
     */
    private String statusText;
    
    /**
     * The list this activity shows. It is replaced when the playlist manager reports a loaded or
     * expanded list, and swapped for the service's own instance when both describe the same list.
     */
    private Playlist playlist;
    /**
     * True when Playlist.isExpandable reports that the list comes through the playlist manager
     * rather than straight from the bundled resources; such lists are loaded, expanded and saved
     * through Audio251538_PlaylistManager.
     */
    private boolean playlistExpandable;
    private boolean refreshPending;
    /**
     * True only while a spinner has been requested but the refresh menu item does not exist yet;
     * onCreateOptionsMenu starts the spinner when it sees this flag.
     */
    private boolean refreshAnimating;
    /**
     * Decides whether the refresh item survives onCreateOptionsMenu; it is set for expandable
     * playlists.
     */
    private boolean needRefreshAction;
    /**
     * Track index from the AutoPlayTrack launch extra, or -1 for none. refreshTrackList or
     * playerConnection consumes it once and then resets it to -1.
     */
    private int autoPlayTrack = -1;
    
    /**
     * The refresh item captured in onCreateOptionsMenu, or null when that item was removed; the
     * spinner is attached to it as an action view.
     */
    private MenuItem refreshMenuItem;
    /**
     * Cache reconciliation task, started when the cache service connects and cancelled in onStop.
     */
    private CacheSyncTask syncTask;
    
    /**
     * Together with the next field, remembers a ringtone request while the user goes through a
     * permission dialog or the write-settings screen. This field holds the menu group 1, 2 or 3
     * (ringtone, notification, alarm), and the next one holds the list position. -1 in both means
     * nothing is pending.
     */
    private int pendingRequestCode = -1;
    private int pendingPermissionType = -1;
    
    private PlaybackMode playerType = PlaybackMode.STREAM;
    
    /**
     * Single Toast reused by showToast, so a new message replaces the text of the one on screen
     * instead of queuing another.
     */
    private Toast toast = null;
    
    /**
     * Tint for play, pause, previous, next, the title and both time labels. applyThemeColors
     * overwrites it with the palette swatch or the toolbar theme's text color.
     */
    private int primaryColor = 0xdfffffff;
    /**
     * Tint for the shuffle and repeat indicators in their inactive state; applyThemeColors derives
     * it from the toolbar theme and primaryColor.
     */
    private int secondaryColor = 0xdfffffff;
    
    /**
     * Feature switches checked both when the context menu is built and when it is handled; a false
     * value hides the matching entry and ignores its action.
     */
    private boolean ringtoneEnabled = true;
    private boolean notificationEnabled = true;
    private boolean alarmEnabled = true;
    private boolean shareEnabled = true;
    /**
     * When true, the share item is pinned to the action bar with an icon; when false, it is
     * removed from the options menu.
     */
    private boolean shareInActionBar = true;
    
    /**
     * Control views are looked up lazily and cached. trackTitleView and seekBar are cleared in
     * onStop, so later calls fetch them again.
     */
    private ImageButton playButton;
    private ImageButton pauseButton;
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView trackTitleView;
    /**
     * Blinks the elapsed-time label while playback is paused, flipping its visibility on each
     * tick. startTimeBlink starts it at most once, and resetTimeBlink stops it and makes the label
     * visible again.
     */
    private RepeatingTimer timeBlinker = new RepeatingTimer(new Runnable()
    {
        public void run()
        {
            // setCurrentTime finds the label lazily, so it can still be null on the first ticks.
            if (currentTimeView != null)
            {
                currentTimeView.setVisibility(timeBlinkOn ? View.VISIBLE : View.INVISIBLE);
                // timeBlinkOn starts false, so the first tick hides the label and the second shows
                // it.
                timeBlinkOn = !timeBlinkOn;
            }
        }
    });
    private boolean timeBlinkOn = false;
    
    /**
     * A no-argument Handler binds to the looper of the thread that creates it, which for an
     * activity is the main thread; the info-task callbacks post their dialog changes through it.
     */
    private final Handler handler = new Handler();
    
    /**
     * URI of the last station whose info lookup returned nothing. isNewHtml skips a repeat lookup
     * for that same URI, and the value is saved across recreation.
     */
    volatile String lastBadHtml;
    
    /**
     * Display rotation recorded at the end of onCreate.
     */
    private int lastRotation = -1;
    
    /**
     * True while the track info dialog is up; its OK button and its cancel clear it. It is saved
     * together with the scroll offset and the six text fields below, so the dialog can be rebuilt
     * after recreation.
     */
    boolean showingTrackInfo;
    private View trackInfoView;
    int trackInfoScrollY;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Item whose details are being fetched; non-null means a lookup behind the progress dialog is
     * under way. It is saved as a Parcelable and cleared when the lookup finishes, fails or is
     * cancelled.
     */
    AudioItem pendingInfoItem;
    /**
     * Running lookup task, kept so the progress dialog's cancel and onDestroy can stop it.
     */
    TrackInfoTask infoTask;
    
    /**
     * Builds share text for one item: the title, then in parentheses whichever of album, artist
     * and year have text, then the link when the item has one; an untitled item falls back to its
     * URI. Title Song, album Best and year 1999 with no artist give Song (Best, 1999). The result
     * is always wrapped in the listening_to string, even for a null item.
     */
    private String describeTrack(AudioItem info)
    {
        String s = "";
        
        if (info != null)
        {
            String name = info.title;
            
            if (name != null && name.length() > 0)
            {
                String album = info.album;
                String artist = info.artist;
                String year = info.year;
                
                boolean haveAlbum = album != null && album.length() > 0;
                boolean haveArtist = artist != null && artist.length() > 0;
                boolean haveYear = year != null && year.length() > 0;
                
                // Parentheses are added only when at least one of the three extra fields has text,
                // so a bare title is never followed by an empty pair.
                if (haveAlbum || haveArtist || haveYear)
                {
                    s = name + " (";
                    
                    // Album leads when present, and artist and year follow it comma-separated.
                    // Without an album, artist leads and year follows; year alone stands by
                    // itself.
                    if (haveAlbum)
                    {
                        s += album;
                        if (haveArtist)
                        {
                            s += ", " + artist;
                        }
                        if (haveYear)
                        {
                            s += ", " + year;
                        }
                    }
                    else
                    {
                        if (haveArtist)
                        {
                            s += artist;
                            if (haveYear)
                            {
                                s += ", " + year;
                            }
                        }
                        else
                        {
                            if (haveYear)
                            {
                                s +=  year;
                            }
                        }
                    }
                    
                    s += ")";
                }
                else
                {
                    if (name != null)
                    {
                        s = name;
                    }
                }
                
                // A linked item gets its URI appended after a space, for example Song (Best)
                // followed by the item's URI.
                if (info.hasLink())
                {
                    if (s.length() > 0)
                    {
                        s += " ";
                    }
                    s += info.uri;
                }
            }
            else
            {
                // An untitled item is described by its URI alone, and only if that URI is
                // non-empty.
                String loc = info.uri;
                if (loc != null && loc.length() > 0)
                {
                    s = info.uri;
                }
            }
        }
        
        return getString(R.string.listening_to, s);
    }
    
    private static String getEventName()
    {
        return "audio_event";
    }
    
    /**
     * Up navigation to a parent is offered only when the theme helper reports support for the
     * material theme.
     */
    @Override
    protected boolean isParentReachable()
    {
        return themeHelper.isThemeSupported(this, "material");
    }
    
    @Override
    protected String getActivityTitleForAnalytics()
    {
        return getString(R.string.Audio251538_activity_title);
    }
    
    @Override
    protected String getActivityTypeForAnalytics()
    {
        return "Audio";
    }
    
    @Override
    protected boolean getHandleCustomWindowColor()
    {
        return false;
    }
    
    /**
     * Parent activity class names come from the activity_000_classes string array.
     */
    @Override
    public String[] getParentClassNamesArray()
    {
        return getResources().getStringArray(R.array.activity_000_classes);
    }
    
    @Override
    protected boolean isToolbarEnabled()
    {
        return true;
    }
    
    @Override
    protected boolean isDetailActivity()
    {
        return false;
    }
    
    /**
     * Receives palette colors for the toolbar, where -1 means no swatch was found. A real toolbar
     * color repaints the controls bar. The text color goes to applyThemeColors in both cases, so
     * the icons are tinted even without a toolbar swatch.
     */
    @Override
    protected void onToolbarSwatchReady(int toolbarSwatchColor, int textSwatchColor)
    {
        if (toolbarSwatchColor != -1)
        {
            toolbarColor = toolbarSwatchColor;
            LinearLayout controls = (LinearLayout) findViewById(R.id.music_controls);
            if (controls != null)
            {
                controls.setBackgroundColor(toolbarColor);
            }
        }
         
        applyThemeColors(textSwatchColor);
    }
    
    /**
     * Overridden with an empty body, so the base class's handling of this callback does not run.
     */
    @Override
    protected void onUserLeaveHint()
    {
    }
    
    @Override
    public void onBackPressed()
    {
        super.onBackPressed();
    }
    
    /**
     * Inflates audio_main, which supplies the music_controls stub and the recycler view that
     * onCreate looks up.
     */
    @Override
    protected void setContentView()
    {
        setContentView(R.layout.audio_main);
    }
    
    /**
     * Chooses the control-bar tints. The primary tint is the palette text color when one is given,
     * otherwise the toolbar theme's text color. The secondary tint is then derived from the
     * toolbar theme. Each view is optional and is tinted only if the layout contains it.
     */
    private void applyThemeColors(int textSwatchColor)
    {
        if (textSwatchColor == -1)
        {
            // No item color found in the palette, so use the toolbar theme.
            int theme = ThemeUtils.getAttrResId(this, R.attr.toolbar_theme);
            
            if (theme != 0)
            {
                // Note that this changes the primary color for ALL the image icon colors.
                primaryColor = ThemeUtils.getTextColor(ThemeUtils.resolveTheme(this, theme));
            }
        }
        else
        {
            primaryColor = textSwatchColor;
        }
        
        // The secondary tint defaults to the primary one, so the indicators still get a color when
        // there is no toolbar theme attribute.
        secondaryColor = primaryColor;
        
        int theme = ThemeUtils.getAttrResId(this, R.attr.toolbar_theme);
        
        if (theme != 0)
        {
            // Note that this changes the secondary color for the repeat and
            // shuffle image icons.
            secondaryColor = ThemeUtils.getSecondaryTextColor(ThemeUtils.resolveTheme(this, theme), primaryColor);
        }
        
        // These views come from the inflated control stub, which may be missing, hence the null
        // checks.
        ImageView play = (ImageView) findViewById(R.id.play);
        
        if (play != null)
        {
            play.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }
        
        ImageView pause = (ImageView) findViewById(R.id.pause);
        
        if (pause != null)
        {
            pause.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }
        
        TextView title = (TextView) findViewById(R.id.track_title);
        
        if (title != null)
        {
            title.setTextColor(primaryColor);
        }
        
        TextView current = (TextView) findViewById(R.id.time_current);
        
        if (current != null)
        {
            current.setTextColor(primaryColor);
        }
        
        ImageView prev = (ImageView) findViewById(R.id.prev);
        
        if (prev != null)
        {
            prev.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }
        
        ImageView next = (ImageView) findViewById(R.id.next);
        
        if (next != null)
        {
            next.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }
        
        ImageView shuffle = (ImageView) findViewById(R.id.indicator_shuffle);
        
        if (shuffle != null)
        {
            shuffle.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
        }
        
        ImageView repeat = (ImageView) findViewById(R.id.indicator_repeat);
        
        if (repeat != null)
        {
            repeat.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
        }
        
        TextView total = (TextView) findViewById(R.id.time_total);
        
        if (total != null)
        {
            total.setTextColor(primaryColor);
        }
    }
    
    /**
     * SEQUENTIAL shows the shuffle icon in the muted secondary tint. SHUFFLE keeps the current
     * drawable but tints it primary, so the indicator reads as lit. Any other mode falls back to
     * the muted look and returns early.
     */
    private void updateShuffleIcon(Playlist.ShuffleMode mode)
    {
        ImageButton shuffle = (ImageButton) findViewById(R.id.indicator_shuffle);
        
        if (shuffle != null)
        {
            int color;
            
            switch (mode)
            {
                case SEQUENTIAL:
                    shuffle.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    color = secondaryColor;
                    break;
                case SHUFFLE:
                    color = primaryColor;
                    break;
                default:
                    shuffle.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffle.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
                    return;
            }
            
            shuffle.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }
    
    /**
     * Applies a shuffle mode to both this activity's list and the service's list, then refreshes
     * the indicator, persists the mode and may show a toast. When both lists shuffle, the service
     * reuses this list's order where it fits, so the visible list and playback agree on what comes
     * next.
     */
    private void setShuffleMode(Playlist.ShuffleMode mode, String message)
    {
        if (playlist != null)
        {
            // Setting the mode does not reorder anything; shuffle() builds a fresh order, and only
            // when shuffle is being turned on.
            playlist.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE)
            {
                playlist.shuffle();
            }
        }
        
        Playlist serviceList;
        if (audioService != null)
        {
            serviceList = audioService.getPlaylist();
        }
        else
        {
            serviceList = null;
        }
        
        if (serviceList != null)
        {
            serviceList.shuffleMode = mode;
            
            if (mode == Playlist.ShuffleMode.SHUFFLE)
            {
                boolean copied = false;
                
                // Reuse this list's shuffle order when it fits the service's list.
                if (playlist != null && playlist.shuffleOrder != null
                        && (serviceList.items == null || serviceList.items.size() == 0
                        || playlist.shuffleOrder.size() == serviceList.items.size()))
                {
                    // A copy, so a later reshuffle of one list does not reorder the other. The
                    // order is taken only when the sizes match or the service list is empty: a
                    // local order of 10 with 10 service items is copied, while with 12 service
                    // items the service shuffles on its own.
                    serviceList.shuffleOrder = new ArrayList<>(playlist.shuffleOrder);
                    copied = true;
                }
                
                if (!copied)
                {
                    serviceList.shuffle();
                }
            }
        }
        
        updateShuffleIcon(mode);
        
        // Stored under PLAYLIST_MODE in the named file that getSavedShuffleMode reads, so the
        // choice outlives the activity; commit writes synchronously.
        SharedPreferences prefs = getPrefs();
        if (prefs != null)
        {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null)
            {
                editor.putString("PLAYLIST_MODE", mode.name());
                editor.commit();
            }
        }
        
        // Menu-driven changes pass null and stay silent, while the indicator buttons pass a
        // message to show.
        if (message != null && message.length() > 0)
        {
            showToast(message);
        }
    }
    
    /**
     * OFF shows the plain repeat icon in the muted tint, ONE_TRACK shows the repeat-one icon in
     * the primary tint, and ALL_TRACKS shows the plain icon in the primary tint. Unknown modes
     * fall back to the muted plain icon.
     */
    private void updateRepeatIcon(Playlist.RepeatMode mode)
    {
        ImageView repeat = (ImageView) findViewById(R.id.indicator_repeat);
        
        if (repeat != null)
        {
            int color;
            
            switch (mode)
            {
                case OFF:
                    repeat.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    color = secondaryColor;
                    break;
                case ONE_TRACK:
                    repeat.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    color = primaryColor;
                    break;
                case ALL_TRACKS:
                    repeat.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeat.setColorFilter(ThemeUtils.getAttrColor(this, R.attr.colorPrimary));
                    color = primaryColor;
                    break;
                default:
                    repeat.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeat.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
                    return;
            }
            
            repeat.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }
    
    /**
     * Pushes the repeat mode to the service first, then to the local list, then to the indicator
     * and to the REPEAT_MODE preference that getSavedRepeatMode reads back.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String message)
    {
        if (audioService != null)
        {
            audioService.setRepeatMode(mode);
        }
        
        if (playlist != null)
        {
            playlist.repeatMode = mode;
        }
        
        updateRepeatIcon(mode);
        
        SharedPreferences prefs = getPrefs();
        if (prefs != null)
        {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null)
            {
                editor.putString("REPEAT_MODE", mode.name());
                editor.commit();
            }
        }
        
        if (message != null && message.length() > 0)
        {
            showToast(message);
        }
    }
    
    /**
     * Inflates the options menu and then trims it. The share item is pinned with an icon or
     * removed, and the refresh item is kept only when needRefreshAction is set. Keeping
     * refreshMenuItem lets startRefreshAnimation attach a spinner later, and a spinner requested
     * before the menu existed is started here.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);
        
        if (shareInActionBar)
        {
            MenuItem shareItem = menu.findItem(R.id.share);
            
            if (shareItem != null)
            {
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                
                if (shareItem != null)
                {
                    shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        }
        else
        {
            menu.removeItem(R.id.share);
        }
        
        if (needRefreshAction)
        {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (refreshAnimating)
            {
                startRefreshAnimation();
            }
        }
        else
        {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }
        
        return super.onCreateOptionsMenu(inflater, menu, false);
    }
    
    /**
     * Before the menu shows, checks the submenu entries that match the current modes. Any shuffle
     * mode other than SEQUENTIAL checks shuffle_mode_on, and an unknown repeat mode checks
     * repeat_mode_off.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu)
    {
        MenuItem item = menu.findItem(R.id.shuffle_mode);
        if (item != null)
        {
            SubMenu sub = item.getSubMenu();
            if (sub != null)
            {
                int resId = getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL ? R.id.shuffle_mode_off : R.id.shuffle_mode_on;
                MenuItem subItem = sub.findItem(resId);
                if (subItem != null)
                {
                    subItem.setChecked(true);
                }
            }
        }
        
        item = menu.findItem(R.id.repeat_mode);
        if (item != null)
        {
            SubMenu sub = item.getSubMenu();
            if (sub != null)
            {
                Playlist.RepeatMode mode = getRepeatMode();
                
                int resId;
                
                switch (mode)
                {
                    case OFF:
                    default:
                        resId = R.id.repeat_mode_off;
                        break;
                    case ONE_TRACK:
                        resId = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        resId = R.id.repeat_mode_all;
                        break;
                }
                
                MenuItem subItem = sub.findItem(resId);
                if (subItem != null)
                {
                    subItem.setChecked(true);
                }
            }
        }
        
        return super.onPrepareOptionsMenu(menu);
    }
    
    /**
     * Handles the options menu. Items that set result to true are consumed here; everything else
     * goes to the base class.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        boolean result = false;
        
        switch (item.getItemId())
        {
            
            // Share text prefers what the service reports: its now-playing text, unless that is
            // the no_track placeholder, plus the current item's link. Without a prepared service,
            // the local current item is described instead, and if the text is still empty, the app
            // title is shared.
            case R.id.share:
            {
                String currentTrack = "";
                if (audioService != null && audioService.isPrepared())
                {
                    String s = audioService.getNowPlayingText();
                    if (s != null && s.length() > 0 && !s.equals(getString(R.string.no_track)))
                    {
                        currentTrack = getString(R.string.listening_to, s);
                    }
                    
                    AudioItem currentItem = audioService.getCurrentItem();
                    
                    if (currentItem != null && currentItem.hasLink())
                    {
                        if (currentTrack.length() > 0)
                        {
                            currentTrack += " ";
                        }
                        currentTrack += currentItem.uri;
                    }
                }
                else
                {
                    if (playlist != null && playlist.getCurrentIndex() != -1)
                    {
                        currentTrack = describeTrack(playlist.getCurrentItem());
                    }
                }
                
                if (currentTrack.length() == 0)
                {
                    currentTrack = getString(R.string.listening_to, AppInfo.getTitle(this, listTopIndex));
                }

                Intent sendIntent = new Intent(Intent.ACTION_SEND);
                sendIntent.setType("text/plain");
                sendIntent.putExtra(Intent.EXTRA_TEXT, currentTrack);
                startActivity(sendIntent);
                    
                result = true;
                break;
            }
                
            case R.id.refresh:
            {
                // The scroll position is saved before the list is replaced, so refreshTrackList
                // can restore it once the expanded list arrives.
                saveListPosition();
                // Expansion runs in the playlist manager and reports back through
                // PlaylistManagerReceiver, which installs the new list and stops the spinner.
                expandPlaylist();
                getEventName();
                getActivityTitleForAnalytics();
                result = true;
                break;
            }
                
            case R.id.goto_current_track:
            {
                // An index of -1 means there is no current track to scroll to, so a toast is shown
                // instead.
                if (playlist != null && playlist.getCurrentIndex() != -1)
                {
                    layoutManager.scrollToPositionWithOffset(playlist.getCurrentIndex(), 0);
                }
                else
                {
                    Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                }
                result = true;
                break;
            }
                
            case R.id.stop:
            {
                if (audioService != null)
                {
                    // Commands travel as Intents that carry the service's own action string and
                    // class, rather than as direct method calls.
                    Intent toService = new Intent(audioService.getActionStop(), null, this, audioService.getClass());
                    startService(toService);
                }
                    
                result = true;
                break;
            }
                
            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;

            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;

            // Repeat changes from the menu are ignored until a playlist exists.
            case R.id.repeat_mode_off:
                if (playlist != null)
                {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    result = true;
                }
                break;

            case R.id.repeat_mode_all:
                if (playlist != null)
                {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    result = true;
                }
                break;

            case R.id.repeat_mode_single:
                if (playlist != null)
                {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    result = true;
                }
                break;
                
        }

        return result || super.onOptionsItemSelected(item);
    }
    
    /**
     * On return to a stopped activity with an expandable list, the manager's last status decides
     * the refresh. EXPANDED triggers a new expansion, and SAVED triggers a reload that accepts a
     * saved copy up to 86400000 ms (one day) old.
     */
    @Override
    protected void onRestart()
    {
        super.onRestart();
        
        if (playlistExpandable)
        {
            AdHelper.reset();
            PlaylistManagerStatus readStatus = Audio251538_PlaylistManager.readStatus(this);
            if (readStatus == PlaylistManagerStatus.EXPANDED)
            {
                expandPlaylist();
            }
            else if (readStatus == PlaylistManagerStatus.SAVED)
            {
                loadPlaylist(86400000L);
            }
        }
    }
    
    /**
     * Request codes 1, 2 and 3 are the ringtone, notification and alarm requests from
     * requestRingtonePermission, and pendingPermissionType still holds the list position chosen in
     * the context menu. Only the first grant result is checked. The pending pair is cleared for
     * every request code, including those passed to the base class.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults)
    {
        boolean gotPermission = false;
        
        switch (requestCode)
        {

            case 1:
                gotPermission = grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED;
                if (gotPermission)
                {
                    setRingtoneFromMenu(pendingPermissionType, RingtoneManager.TYPE_RINGTONE);
                }
                break;
                
            case 2:
                gotPermission = grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED;
                if (gotPermission)
                {
                    setRingtoneFromMenu(pendingPermissionType, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
                
            case 3:
                gotPermission = grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED;
                if (gotPermission)
                {
                    setRingtoneFromMenu(pendingPermissionType, RingtoneManager.TYPE_ALARM);
                }
                break;
                
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
                
        }
        
        pendingRequestCode = -1;
        pendingPermissionType = -1;
    }
    
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        // 50 is the request code of the write settings screen.
        if (requestCode == 50)
        {
            // On return from the settings screen, if writing is now allowed, the remembered
            // request continues to the storage permission step; otherwise it is dropped.
            if (canWriteSettings())
            {
                if (pendingRequestCode != -1 && pendingPermissionType != -1)
                {
                    // Ask for permission to write External Storage.
                    requestRingtonePermission(pendingRequestCode, pendingPermissionType);
                }
            }
            else
            {
                pendingRequestCode = -1;
                pendingPermissionType = -1;
            }
        }
        
        super.onActivityResult(requestCode, resultCode, data);
    }
    
    /**
     * Dispatches taps from the control bar, sending playback commands to the service as Intents.
     */
    @Override
    public void onClick(View clicked)
    {
        if (clicked != null)
        {
            int resId = clicked.getId();
            
            if (resId == R.id.play)
            {
                if (audioService != null)
                {
                    // The service is handed this list before the play command so it plays from
                    // here. TRACK_INDEX is the list's current index, or 0 when there is no list;
                    // PLAYER_TYPE 0 is also sent by the bind and play-and-cache Intents.
                    audioService.setPlaylist(playlist);
                    audioService.resumePosition = 0;
                    Intent toService = new Intent(audioService.getActionPlay(), null, this, audioService.getClass());
                    toService.putExtra("com.valmelia.maknin.algerie.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
                    toService.putExtra("com.valmelia.maknin.algerie.extra.PLAYER_TYPE", 0);
                    startService(toService);
                    
                    getEventName();
                    getActivityTitleForAnalytics();
                }
            }
            else if (resId == R.id.pause)
            {
                if (audioService != null)
                {
                    Intent toService = new Intent(audioService.getActionPause(), null, this, audioService.getClass());
                    startService(toService);
                }
            }
            else if (resId == R.id.stop)
            {
                if (audioService != null)
                {
                    Intent toService = new Intent(audioService.getActionStop(), null, this, audioService.getClass());
                    startService(toService);
                }
            }
            else if (resId == R.id.prev)
            {
                // When the service is playing this list, previous and next go to the service.
                // Otherwise only the local cursor moves, and the list is redrawn to show the new
                // current row.
                if (isPlayingThisPlaylist())
                {
                    Intent toService = new Intent(audioService.getActionPrevious(), null, this, audioService.getClass());
                    startService(toService);
                }
                else
                {
                    if (playlist != null)
                    {
                        playlist.previous();
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null)
                        {
                            adapter.notifyDataSetChanged();
                        }
                    }
                    else
                    {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                }
            }
            else if (resId == R.id.next)
            {
                if (isPlayingThisPlaylist())
                {
                    Intent toService = new Intent(audioService.getActionNext(), null, this, audioService.getClass());
                    startService(toService);
                }
                else
                {
                    if (playlist != null)
                    {
                        playlist.next(Playlist.AdvanceReason.MANUAL);
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null)
                        {
                            adapter.notifyDataSetChanged();
                        }
                    }
                    else
                    {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                }
            }
            else if (resId == R.id.indicator_shuffle)
            {
                // Toggles between SEQUENTIAL and SHUFFLE and shows a toast naming the new state.
                boolean shuffled = getShuffleMode() != Playlist.ShuffleMode.SEQUENTIAL;
                setShuffleMode(shuffled ? Playlist.ShuffleMode.SEQUENTIAL
                        : Playlist.ShuffleMode.SHUFFLE, getString(shuffled ? R.string.audio_shuffle_is_off
                        : R.string.audio_shuffle_is_on));
            }
            else if (resId == R.id.indicator_repeat)
            {
                // Each tap advances the cycle OFF, ONE_TRACK, ALL_TRACKS and back to OFF. For
                // example, a tap while ONE_TRACK is active switches to ALL_TRACKS and shows
                // repeating_all_songs.
                Playlist.RepeatMode currRepeatMode = getRepeatMode();
                
                Playlist.RepeatMode newRepeatMode;
                String toast;
                
                switch (currRepeatMode)
                {
                    case OFF:
                        newRepeatMode = Playlist.RepeatMode.ONE_TRACK;
                        toast = getString(R.string.repeating_current_song);
                        break;
                    case ONE_TRACK:
                        newRepeatMode = Playlist.RepeatMode.ALL_TRACKS;
                        toast = getString(R.string.repeating_all_songs);
                        break;
                    case ALL_TRACKS:
                        newRepeatMode = Playlist.RepeatMode.OFF;
                        toast = getString(R.string.repeat_is_off);
                        break;
                    default:
                        return;
                }
                
                setRepeatMode(newRepeatMode, toast);
            }
        }
    }
    
    @Override
    public void onItemSelected(int position)
    {
        // A negative position is ignored; any other position starts that row through playTrackAt.
        if (position < 0)
        {
            return;
        }
        
        playTrackAt(position);
        
        getEventName();
        getActivityTitleForAnalytics();
    }
    
    /**
     * Builds the per-row context menu. The group id names the action and the item id carries the
     * row position, which onContextItemSelected reads back. Entries appear only when their action
     * can apply to that row.
     */
    @Override
    public void onAdapterContextMenu(ContextMenu menu, int position)
    {
        // Positions outside the list get no entries at all.
        if (playlist != null && playlist.isValidIndex(position))
        {
            AudioItem  item = playlist.getItem(position);
            
            if (item != null)
            {
                menu.setHeaderTitle(item.title);
                // Group 6 opens the track info lookup.
                menu.add(6, position, 0, R.string.audio_context_menu_track_info);
            }
            else
            {
                // A null item still gets the ringtone, notification, alarm and share entries,
                // under a generic header.
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            
            // A ringtone is offered only when hasTelephony reports a phone.
            if (ringtoneEnabled && hasTelephony())
            {
                menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
            }
            
            if (notificationEnabled)
            {
                menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
            }
            
            if (alarmEnabled)
            {
                menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
            }
            
            if (shareEnabled)
            {
                menu.add(4, position, 0, R.string.audio_context_menu_share);
            }
            
            // Groups 11 to 19 are the cache and player actions, each offered where its handler acts.
            if (item != null)
            {
                // A remote, non-live track that is neither cached nor queued offers play-and-cache
                // and queue; a queued or downloading track offers removal from the queue; a cached
                // track offers removal from the cache. Without a bound cache service, the state
                // counts as NONE.
                CacheItem.ItemState cacheState = audioCacheService != null ? audioCacheService.getItem(item.uri).state : CacheItem.ItemState.NONE;
                boolean queued = cacheState == CacheItem.ItemState.QUEUED || cacheState == CacheItem.ItemState.DOWNLOADING;
                boolean cached = audioCacheService != null && audioCacheService.isItemCached(item.uri);
                if (audioCacheService != null && item.isRemote() && !item.type.isLiveStream() && !cached && !queued)
                {
                    menu.add(11, position, 0, R.string.audio_context_menu_play_and_cache);
                    menu.add(12, position, 0, R.string.audio_context_menu_queue_for_cache);
                }
                if (queued)
                {
                    menu.add(13, position, 0, R.string.audio_context_menu_remove_from_cache_queue);
                }
                // Exactly one play entry is added: group 15 when the track is cached, 14
                // otherwise. Both groups are handled the same way.
                menu.add(cached ? 15 : 14, position, 0, cached ? R.string.audio_context_menu_play_from_cache : R.string.audio_context_menu_play);
                // Pause and stop are offered only on the row the service is playing from this same
                // list.
                if (audioService != null && playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(position))
                {
                    menu.add(16, position, 0, R.string.audio_context_menu_pause);
                    menu.add(17, position, 0, R.string.audio_context_menu_stop);
                }
                // Restart needs both services, because it clears the cache's stored resume point.
                if (audioService != null && audioCacheService != null)
                {
                    menu.add(18, position, 0, R.string.audio_context_menu_restart);
                }
                if (cached)
                {
                    menu.add(19, position, 0, R.string.audio_context_menu_remove_from_cache);
                }
            }
        }
    }
    
    /**
     * Decodes a context menu choice: the item id is the row position and the group id is the
     * action. An id of -1 or an unknown group is passed to the base class.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item)
    {
        boolean result = true;
        int itemPosition = item.getItemId();
        
        if (itemPosition != -1)
        {
            int group = item.getGroupId();
            
            switch (group)
            {
                
                // Track info
                case 6:
                    if (playlist != null)
                    {
                        AudioItem info = playlist.getItem(itemPosition);
                        
                        if (info != null)
                        {
                            pendingInfoItem = info;
                            // showDialog leads to onPrepareDialog, which starts the lookup for
                            // pendingInfoItem.
                            showDialog(DIALOG_GETTING_INFO);
                        }
                    }
                    break;
                    
                // Ringtone
                case 1:
                    if (ringtoneEnabled)
                    {
                        // Setting a sound first needs the write-settings permission where the
                        // platform requires it. The kind and position are remembered across that
                        // detour and the storage permission step that follows.
                        if (canWriteSettings())
                        {
                            requestRingtonePermission(1, itemPosition);
                        }
                        else
                        {
                            requestWriteSettingsPermission(1, itemPosition);
                        }
                    }
                    break;
                    
                // Notification sound
                case 2:
                    if (notificationEnabled)
                    {
                        if (canWriteSettings())
                        {
                            requestRingtonePermission(2, itemPosition);
                        }
                        else
                        {
                            requestWriteSettingsPermission(2, itemPosition);
                        }
                    }
                    break;
                    
                // Alarm sound
                case 3:
                    if (alarmEnabled)
                    {
                        if (canWriteSettings())
                        {
                            requestRingtonePermission(3, itemPosition);
                        }
                        else
                        {
                            requestWriteSettingsPermission(3, itemPosition);
                        }
                    }
                    break;
                    
                // Share
                case 4:
                {
                    if (shareEnabled)
                    {
                        Intent shareIntent = null;
                        
                        String currentTrack = "";
                        
                        if (playlist != null)
                        {
                            AudioItem selectedItem = playlist.getItem(itemPosition);
                            
                            if (selectedItem != null)
                            {
                                // The selected row is described even if it is not the current
                                // track, with the app title as fallback.
                                currentTrack = describeTrack(selectedItem);
                                
                                if (currentTrack.length() == 0)
                                {
                                    currentTrack = getString(R.string.listening_to, AppInfo.getTitle(this, listTopIndex));
                                }
                                
                                shareIntent = new Intent(Intent.ACTION_SEND);
                                shareIntent.setType("text/plain");
                                shareIntent.putExtra(Intent.EXTRA_TEXT, currentTrack);
                            }
                            else
                            {
                                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                            }
                        }
                        else
                        {
                            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                        }
                        
                        if (shareIntent != null)
                        {
                            startActivity(shareIntent);
                        }
                    }
                    
                    break;
                }
                
                // Play and cache
                case 11:
                {
                    if (playlist != null)
                    {
                        AudioItem info = playlist.getItem(itemPosition);
                        
                        if (info != null && info.isRemote() && !info.type.isLiveStream())
                        {
                            // The play PendingIntent and the nested load PendingIntent each get
                            // their own request code from RequestCodes.next.
                            int playRequestCode = RequestCodes.next();
                            Playlist list = playlist;
                            String title = info.title;
                            // The play command is wrapped in a PendingIntent handed to the cache
                            // for automatic playback. It carries the track index, playlist id,
                            // manager prefix, the title when present, and a second PendingIntent
                            // that loads the saved playlist file.
                            Intent playIntent = new Intent("com.valmelia.maknin.algerie.audio.action.PLAY", null, this,
                                    AudioService.class);
                            playIntent.putExtra("com.valmelia.maknin.algerie.extra.TRACK_INDEX", itemPosition);
                            playIntent.putExtra("com.valmelia.maknin.algerie.extra.PLAYER_TYPE", 0);
                            if (list != null)
                            {
                                playIntent.putExtra("com.valmelia.maknin.algerie.extra.PLAYLIST_ID", list.id);
                            }
                            playIntent.putExtra("com.valmelia.maknin.algerie.extra.PLAYLIST_MANAGER_PREFIX", Audio251538_PlaylistManager.getPrefix());
                            if (title != null && !title.isEmpty())
                            {
                                playIntent.putExtra("com.valmelia.maknin.algerie.extra.TITLE", title);
                            }
                            Intent loadIntent = Audio251538_PlaylistManager.buildLoadIntent(this, "Audio251538_playlist.json");
                            playIntent.putExtra("com.valmelia.maknin.algerie.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(this, RequestCodes.next(), loadIntent, 0));
                            PendingIntent playPendingIntent = PendingIntent.getService(this, playRequestCode, playIntent, 0);
                            if (playPendingIntent != null)
                            {
                                if (audioCacheService != null)
                                {
                                    // With the cache service bound, the download is requested
                                    // directly; otherwise the same request goes out as a DOWNLOAD
                                    // Intent that starts the service.
                                    audioCacheService.download(info.uri, false, true,
                                            playPendingIntent);
                                }
                                else
                                {
                                    Intent downloadIntent = new Intent("com.valmelia.maknin.algerie.AudioCache.action.DOWNLOAD", null, this.getApplicationContext(),
                                            AudioCacheService.class);
                                    downloadIntent.putExtra("com.valmelia.maknin.algerie.extra.FROM_URI", info.uri);
                                    downloadIntent.putExtra("com.valmelia.maknin.algerie.extra.AUTOPLAY", true);
                                    downloadIntent.putExtra("com.valmelia.maknin.algerie.extra.AUTOPLAY_INTENT", playPendingIntent);
                                    startService(downloadIntent);
                                }
                                
                                getEventName();
                                getActivityTitleForAnalytics();
                            }
                            else
                            {
                                Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                            }
                        }
                    }
                    break;
                }
                
                // Queue for cache
                case 12:
                    if (playlist != null)
                    {
                        AudioItem cacheItem = playlist.getItem(itemPosition);
                        
                        if (cacheItem != null && cacheItem.isRemote() && !cacheItem.type.isLiveStream())
                        {
                            if (audioCacheService != null)
                            {
                                // Queues the download only. The unbound path sends AUTOPLAY false
                                // and no play intent.
                                audioCacheService.queueDownload(cacheItem.uri);
                            }
                            else
                            {
                                Intent downloadIntent = new Intent("com.valmelia.maknin.algerie.AudioCache.action.DOWNLOAD", null, this.getApplicationContext(),
                                        AudioCacheService.class);
                                downloadIntent.putExtra("com.valmelia.maknin.algerie.extra.FROM_URI", cacheItem.uri);
                                downloadIntent.putExtra("com.valmelia.maknin.algerie.extra.AUTOPLAY", false);
                                startService(downloadIntent);
                            }
                        }
                    }
                    break;
                    
                // Remove from cache queue
                case 13:
                    if (playlist != null && audioCacheService != null)
                    {
                        AudioItem queuedItem = playlist.getItem(itemPosition);
                        
                        if (queuedItem != null)
                        {
                            AudioCacheService service = audioCacheService;
                            String uri = queuedItem.uri;
                            
                            // Only queued or downloading entries are cancelled. The request goes
                            // to FileDownloader with the URI, a timestamp and the file name of the
                            // cache map currently open.
                            if (service.currentMap != null && uri != null && uri.length() > 0)
                            {
                                CacheItem.ItemState state = service.currentMap.getState(uri);
                                
                                if (state == CacheItem.ItemState.QUEUED || state == CacheItem.ItemState.DOWNLOADING)
                                {
                                    Intent cancelIntent = new Intent("com.valmelia.maknin.algerie.FileDownloader.action.CANCEL",
                                            null, service.getApplicationContext(), FileDownloader.class);
                                    cancelIntent.putExtra("com.valmelia.maknin.algerie.extra.FROM_URI", uri);
                                    cancelIntent.putExtra("com.valmelia.maknin.algerie.extra.TIMESTAMP", System.currentTimeMillis());
                                    cancelIntent.putExtra("com.valmelia.maknin.algerie.extra.AUDIO_CACHE_FILENAME", service.currentFile);
                                    service.startService(cancelIntent);
                                }
                            }
                        }
                    }
                    break;
                    
                // Play
                case 14:
                case 15:
                    playTrackAt(itemPosition);
                    getEventName();
                    getActivityTitleForAnalytics();
                    break;
                    
                // Pause
                case 16:
                    if (audioService != null && playlist != null &&
                            (playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(itemPosition)))
                    {
                        // The resume position and resuming flag are cleared before pausing from
                        // the menu; stop below does the same.
                        audioService.resumePosition = 0;
                        audioService.setResuming(false);
                        Intent toService = new Intent(audioService.getActionPause(), null, this,
                                audioService.getClass());
                        startService(toService);
                    }
                    break;
                    
                // Stop
                case 17:
                    if (audioService != null && playlist != null &&
                            (playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(itemPosition)))
                    {
                        audioService.resumePosition = 0;
                        audioService.setResuming(false);
                        Intent toService = new Intent(audioService.getActionStop(), null, this,
                                audioService.getClass());
                        startService(toService);
                    }
                    break;
                    
                // Restart from the beginning
                case 18:
                    if (audioService != null && playlist != null)
                    {
                        boolean changed = false;
                        
                        // On the playing row, the service seeks to 0 and the cache's stored resume
                        // point is cleared. On any other row, only the stored resume point is
                        // cleared, and only when the cache service is bound. The list is redrawn
                        // if either happened.
                        if (playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(itemPosition))
                        {
                            audioService.resumePosition = 0;
                            audioService.setResuming(false);
                            audioService.seekTo(0);
                            if (audioCacheService != null)
                            {
                                audioCacheService.setResumePosition(playlist.getItemUri(itemPosition), 0);
                            }
                            changed = true;
                        }
                        else if (audioCacheService != null)
                        {
                            audioCacheService.setResumePosition(playlist.getItemUri(itemPosition), 0);
                            changed = true;
                        }
                        
                        if (changed)
                        {
                            RecyclerView.Adapter adapter = recyclerView.getAdapter();
                            if (adapter != null)
                            {
                                adapter.notifyDataSetChanged();
                            }
                        }
                    }
                    break;
                    
                // Remove from cache
                case 19:
                    if (playlist != null)
                    {
                        AudioItem cachedItem = playlist.getItem(itemPosition);
                        
                        if (cachedItem != null)
                        {
                            if (audioCacheService != null)
                            {
                                // Deletion goes straight to the bound cache service, or as a
                                // DELETE Intent when it is not bound.
                                audioCacheService.deleteItem(cachedItem.uri);
                            }
                            else
                            {
                                Intent removeIntent = new Intent("com.valmelia.maknin.algerie.AudioCache.action.DELETE", null, this.getApplicationContext(),
                                        AudioCacheService.class);
                                removeIntent.putExtra("com.valmelia.maknin.algerie.extra.FROM_URI", cachedItem.uri);
                                startService(removeIntent);
                            }
                        }
                    }
                    break;
                    
                default:
                    result = super.onContextItemSelected(item);
                    break;
                    
            }
        }
        else
        {
            result = super.onContextItemSelected(item);
        }
        
        return result;
    }
    
    /**
     * Saves the dialog, refresh and title state. The keys must match those read back in onCreate,
     * including LastBad7Html.
     */
    @Override
    public void onSaveInstanceState(Bundle outState)
    {
        super.onSaveInstanceState(outState);
        
        // Save UI state changes to the savedInstanceState.
        // This bundle will be passed to onCreate if the process is
        // killed and restarted.
        
        if (pendingInfoItem != null)
        {
            outState.putParcelable("GettingTrackInfo", pendingInfoItem);
        }
        
        outState.putString("LastBad7Html", lastBadHtml);
        
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        
        // The scroll offset is read live from the dialog's scroll view only while the dialog
        // shows. Otherwise the key is not written, and onCreate reads the default 0.
        if (showingTrackInfo && trackInfoView != null)
        {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            
            if (scrollView != null)
            {
                trackInfoScrollY = scrollView.getScrollY();
                outState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }
        
        outState.putString("TrackInfoTitle", trackInfoTitle);
        outState.putString("TrackInfoAlbum", trackInfoAlbum);
        outState.putString("TrackInfoArtist", trackInfoArtist);
        outState.putString("TrackInfoYear", trackInfoYear);
        outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        outState.putString("TrackInfoDescription", trackInfoDescription);
    
        // refreshAnimating is saved as StartProgressWhenActionReady, so a spinner still waiting
        // for its menu item survives recreation.
        outState.putBoolean("StartProgressWhenActionReady", refreshAnimating);
        
        outState.putBoolean("NeedRefreshAction", needRefreshAction);
        
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        
        outState.putString("StatusText", statusText);
    }
    
    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState)
    {
        super.onRestoreInstanceState(savedInstanceState);
    }
    
    @Override
    public Object onRetainCustomNonConfigurationInstance()
    {
        // Marks that the framework asked for a retained instance; onPause clears the flag again.
        retainingConfig = true;
        
        return super.onRetainCustomNonConfigurationInstance();
    }
    
    @Override
    public void onPause()
    {
        super.onPause();
        
        // The scroll position is stored on every pause, not only before a refresh.
        saveListPosition();
        
        retainingConfig = false;
    }
    
    /**
     * Wires the controls, restores saved state, then chooses the playlist source. When the manager
     * is idle, an expandable list is loaded through the manager and any other list is built from
     * resources. While the manager is busy, only the refresh flags and the spinner are set.
     */
    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        
        broadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Audio251538_activity_title);
    
        // The controls are inflated from the music_controls stub; if inflation yields nothing, the
        // stub is hidden.
        ViewStub controlsStub = (ViewStub) findViewById(R.id.music_controls);
        if (controlsStub != null)
        {
            controlsStub.setLayoutResource(R.layout.music_controls);
            // The inflated controls keep the ID given in their own layout.
            controlsStub.setInflatedId(View.NO_ID);
            View inflated = controlsStub.inflate();
            if (inflated == null)
            {
                controlsStub.setVisibility(View.GONE);
            }
        }
        
        // Buttons may already be cached; a button missing from the layout is simply left without a
        // listener.
        if (playButton == null)
        {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null)
        {
            playButton.setOnClickListener(this);
        }
    
        if (pauseButton == null)
        {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null)
        {
            pauseButton.setOnClickListener(this);
        }
        
        ImageButton prevButton = (ImageButton) findViewById(R.id.prev);
        
        if (prevButton != null)
        {
            prevButton.setOnClickListener(this);
        }
        
        ImageButton nextButton = (ImageButton) findViewById(R.id.next);
        
        if (nextButton != null)
        {
            nextButton.setOnClickListener(this);
        }
        
        ImageButton shuffleIndicator = (ImageButton) findViewById(R.id.indicator_shuffle);
        
        if (shuffleIndicator != null)
        {
            shuffleIndicator.setOnClickListener(this);
        }
        
        ImageButton repeatIndicator = (ImageButton) findViewById(R.id.indicator_repeat);
        
        if (repeatIndicator != null)
        {
            repeatIndicator.setOnClickListener(this);
        }
        
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        // A fixed size lets the recycler view skip re-measuring itself when its items change.
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);
        
        if (listTopIndex == -1)
        {
            listTopIndex = AppInfo.getTitleIndex(this);
        }
        
        boolean showTrackInfo = false;

        // A non-null pending item means a lookup was interrupted; showTrackInfo records that for
        // the load below.
        if (savedInstanceState != null)
        {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            pendingInfoItem = savedInstanceState.getParcelable("GettingTrackInfo");
            
            showTrackInfo = pendingInfoItem != null;
            
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

            statusText = savedInstanceState.getString("StatusText");
            // Puts the saved title back before any service reports one.
            if (statusText != null)
            {
                setTrackTitle(statusText);
            }
    
            refreshAnimating = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }
        
        Intent launchIntent = getIntent();
        
        if (launchIntent != null)
        {
            // -1 when the launch Intent has no AutoPlayTrack extra.
            autoPlayTrack = launchIntent.getIntExtra("AutoPlayTrack", -1);
            launchIntent.getBooleanExtra("fromNotification", false);
        }
    
        refreshPending = false;
        
        // Avoids starting a second load or expansion while the manager is still working on one.
        if (!Audio251538_PlaylistManager.isLoadingOrExpanding(this))
        {
            playlistExpandable = Playlist.isExpandable(this);
            
            if (playlistExpandable)
            {
                // A saved copy up to 86400000 ms old is normally accepted. When the track info
                // dialog was showing or a lookup was pending, 0 is passed instead.
                needRefreshAction = true;
    
                // Issue a load request for a saved (expanded) playlist on internal storage.
                loadPlaylist(!showingTrackInfo && !showTrackInfo ? 86400000L : 0L);
            }
            else
            {
                // Build the playlist from the track resources.
                Playlist.Builder builder = new Playlist.Builder(this);
                // The path and id match those expandPlaylist uses, so both routes build lists with
                // the same path and id.
                builder.path = "Audio251538/playlist_0";
                builder.state = Playlist.Builder.State.LOADING;
                Resources res = getResources();
                
                String[] itemFilesArray = res.getStringArray(R.array.Audio251538_track_files);
                String[] itemTitlesArray = res.getStringArray(R.array.Audio251538_track_titles);
                String[] itemDescriptionsArray = res.getStringArray(R.array.Audio251538_track_descriptions);
                String[] itemTypesArray = res.getStringArray(R.array.Audio251538_track_types);
                
                builder.items = null;
                builder.state = Playlist.Builder.State.LOADING;
                
                buildItems:
                {
                    // The four arrays are parallel and must all be present with equal lengths. Any
                    // mismatch leaves items null: three files with two titles build no items, yet
                    // the builder is still marked LOADED.
                    if (itemFilesArray != null && itemTitlesArray != null && itemDescriptionsArray != null && itemTypesArray != null
                            && itemFilesArray.length == itemTitlesArray.length && itemFilesArray.length == itemDescriptionsArray.length
                            && itemFilesArray.length == itemTypesArray.length)
                    {
                        builder.items = new ArrayList<>(itemFilesArray.length);
                        
                        for (int i = 0; i < itemFilesArray.length; i++)
                        {
                            if (builder.state == Playlist.Builder.State.CANCELLED)
                            {
                                break buildItems;
                            }
                            
                            String itemFile = itemFilesArray[i];
                            
                            // valueOf throws if a type string is not the exact name of an
                            // AudioItem.Type constant.
                            AudioItem.Type type = AudioItem.Type.valueOf(itemTypesArray[i]);
                            
                            AudioItem.Builder itemBuilder = new AudioItem.Builder();
                            itemBuilder.uri = itemFile;
                            itemBuilder.title = itemTitlesArray[i];
                            itemBuilder.description = itemDescriptionsArray[i];
                            itemBuilder.type = type;
                            
                            AudioItem item = itemBuilder.build();
                            
                            builder.items.add(item);
                        }
                    }
                    
                    // Reached whether or not items were built; only the CANCELLED break skips it.
                    builder.timestamp = System.currentTimeMillis();
                    builder.state = Playlist.Builder.State.LOADED;
                }
                
                builder.type = Playlist.Type.AUTOMATIC;
                // The modes come from preferences, so a rebuilt list keeps the user's choices.
                builder.shuffleMode = getShuffleMode();
                builder.repeatMode = getRepeatMode();
                builder.id = getClass().getName();
    
                playlist = builder.build();
                
                refreshTrackList();
            }
        }
        else
        {
            if (savedInstanceState == null)
            {
                // Only on a fresh start; a recreated activity has already restored both flags from
                // its bundle.
                needRefreshAction = playlistExpandable = Playlist.isExpandable(this);
            }
    
            // Be sure to start the animation spinner in case we are
            // still expanding the playlist.
            if (Audio251538_PlaylistManager.isExpanding(this))
            {
                startRefreshAnimation();
            }
        }
        
        // Volume keys adjust music volume while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
    
        AdHelper.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
        
        Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        
        if (display != null)
        {
            lastRotation = display.getRotation();
        }
        
        // Initial tint from the toolbar theme; onToolbarSwatchReady may repaint the controls
        // later.
        applyThemeColors(-1);
    }
    
    @Override
    public void onDelayedAdLoad()
    {
        super.onDelayedAdLoad();
        AdHelper.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }
    
    /**
     * Managed dialog ids used with showDialog and removeDialog.
     */
    private static final int DIALOG_TRACK_INFO = 2;
    private static final int DIALOG_GETTING_INFO = 3;
    
    /**
     * The info dialog's view is kept in trackInfoView so onPrepareDialog can fill it each time it
     * shows; both of its buttons clear showingTrackInfo so it is not restored later. Cancelling
     * the progress dialog stops the running task and removes the dialog, so the next request
     * builds a fresh one.
     */
    @Override
    protected Dialog onCreateDialog(int id)
    {
        Dialog dialog;
        
        switch (id)
        {
            case DIALOG_TRACK_INFO:
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                AlertDialog.Builder builder = new AlertDialog.Builder(this);
                builder.setTitle(R.string.track_info_dialog_title);
                builder.setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener()
                        {
                            public void onClick(DialogInterface dialog, int id)
                            {
                                showingTrackInfo = false;
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener()
                        {
                            public void onCancel(DialogInterface dialog)
                            {
                                showingTrackInfo = false;
                            }
                        });
                
                dialog = builder.create();
                break;
                
            case DIALOG_GETTING_INFO:
                ProgressDialog progressDialog = new ProgressDialog(this);
                dialog = progressDialog;
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener()
                {
                    public void onCancel(DialogInterface dialog)
                    {
                        if (infoTask != null)
                        {
                            infoTask.cancel(true);
                            infoTask = null;
                            pendingInfoItem = null;
                            removeDialog(DIALOG_GETTING_INFO);
                        }
                    }
                });
                break;
                
            default:
                dialog = super.onCreateDialog(id);
                break;
        }
        
        return dialog;
    }
    
    /**
     * For the info dialog, copies the six saved fields into the view and hides the heading,
     * divider and text of any empty section. For the progress dialog, starts the lookup for
     * pendingInfoItem.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog)
    {
        super.onPrepareDialog(id, dialog);
        
        if (id == DIALOG_TRACK_INFO)
        {
            // Refresh the data shown in the dialog.
            
            if (showingTrackInfo && trackInfoView != null)
            {
                TextView titleText = (TextView) trackInfoView.findViewById(R.id.title_text);
                if (titleText != null)
                {
                    String title = "";
                    // An empty title shows the track_has_no_title string instead of a blank line.
                    if (trackInfoTitle != null && trackInfoTitle.length() > 0)
                    {
                        title = trackInfoTitle;
                    }
                    else
                    {
                        title = getString(R.string.track_has_no_title);
                    }
                    titleText.setText(title);
                }
                
                // Each section here follows one pattern. Text present shows the heading, line and
                // text; text absent hides all three with GONE, so no gap is left.
                View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
                View artistLine = trackInfoView.findViewById(R.id.artist_line);
                TextView artistText = (TextView) trackInfoView.findViewById(R.id.artist_text);
                if (trackInfoArtist != null && trackInfoArtist.length() > 0)
                {
                    if (artistHeading != null)
                    {
                        artistHeading.setVisibility(View.VISIBLE);
                    }
                    if (artistLine != null)
                    {
                        artistLine.setVisibility(View.VISIBLE);
                    }
                    if (artistText != null)
                    {
                        artistText.setText(trackInfoArtist);
                        artistText.setVisibility(View.VISIBLE);
                    }
                }
                else
                {
                    if (artistHeading != null)
                    {
                        artistHeading.setVisibility(View.GONE);
                    }
                    if (artistLine != null)
                    {
                        artistLine.setVisibility(View.GONE);
                    }
                    if (artistText != null)
                    {
                        artistText.setVisibility(View.GONE);
                    }
                }
                
                View albumHeading = trackInfoView.findViewById(R.id.album_heading);
                View albumLine = trackInfoView.findViewById(R.id.album_line);
                TextView albumText = (TextView) trackInfoView.findViewById(R.id.album_text);
                if (trackInfoAlbum != null && trackInfoAlbum.length() > 0)
                {
                    if (albumHeading != null)
                    {
                        albumHeading.setVisibility(View.VISIBLE);
                    }
                    if (albumLine != null)
                    {
                        albumLine.setVisibility(View.VISIBLE);
                    }
                    if (albumText != null)
                    {
                        albumText.setText(trackInfoAlbum);
                        albumText.setVisibility(View.VISIBLE);
                    }
                }
                else
                {
                    if (albumHeading != null)
                    {
                        albumHeading.setVisibility(View.GONE);
                    }
                    if (albumLine != null)
                    {
                        albumLine.setVisibility(View.GONE);
                    }
                    if (albumText != null)
                    {
                        albumText.setVisibility(View.GONE);
                    }
                }
                
                View yearHeading = trackInfoView.findViewById(R.id.year_heading);
                View yearLine = trackInfoView.findViewById(R.id.year_line);
                TextView yearText = (TextView) trackInfoView.findViewById(R.id.year_text);
                if (trackInfoYear != null && trackInfoYear.length() > 0)
                {
                    if (yearHeading != null)
                    {
                        yearHeading.setVisibility(View.VISIBLE);
                    }
                    if (yearLine != null)
                    {
                        yearLine.setVisibility(View.VISIBLE);
                    }
                    if (yearText != null)
                    {
                        yearText.setText(trackInfoYear);
                        yearText.setVisibility(View.VISIBLE);
                    }
                }
                else
                {
                    if (yearHeading != null)
                    {
                        yearHeading.setVisibility(View.GONE);
                    }
                    if (yearLine != null)
                    {
                        yearLine.setVisibility(View.GONE);
                    }
                    if (yearText != null)
                    {
                        yearText.setVisibility(View.GONE);
                    }
                }
                
                View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
                View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
                TextView shoutcastText = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0)
                {
                    if (shoutcastHeading != null)
                    {
                        shoutcastHeading.setVisibility(View.VISIBLE);
                    }
                    if (shoutcastLine != null)
                    {
                        shoutcastLine.setVisibility(View.VISIBLE);
                    }
                    if (shoutcastText != null)
                    {
                        shoutcastText.setText(trackInfoShoutcast);
                        shoutcastText.setVisibility(View.VISIBLE);
                    }
                }
                else
                {
                    if (shoutcastHeading != null)
                    {
                        shoutcastHeading.setVisibility(View.GONE);
                    }
                    if (shoutcastLine != null)
                    {
                        shoutcastLine.setVisibility(View.GONE);
                    }
                    if (shoutcastText != null)
                    {
                        shoutcastText.setVisibility(View.GONE);
                    }
                }
                
                View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
                View descriptionLine = trackInfoView.findViewById(R.id.description_line);
                TextView descriptionText = (TextView) trackInfoView.findViewById(R.id.description_text);
                if (trackInfoDescription != null && trackInfoDescription.length() > 0)
                {
                    if (descriptionHeading != null)
                    {
                        descriptionHeading.setVisibility(View.VISIBLE);
                    }
                    if (descriptionLine != null)
                    {
                        descriptionLine.setVisibility(View.VISIBLE);
                    }
                    
                    if (descriptionText != null)
                    {
                        descriptionText.setText(trackInfoDescription);
                        descriptionText.setVisibility(View.VISIBLE);
                        // trackInfoScrollY is the offset saved in onSaveInstanceState, or 0 after
                        // a fresh lookup.
                        final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                        
                        if (scrollView != null)
                        {
                            // Ensure that scrolling after setting visibility is initiated on the next UI cycle.
                            scrollView.post(new Runnable()
                            {
                                public void run()
                                {
                                    scrollView.scrollTo(0, trackInfoScrollY);
                                }
                            });
                        }
                    }
                }
                else
                {
                    if (descriptionHeading != null)
                    {
                        descriptionHeading.setVisibility(View.GONE);
                    }
                    if (descriptionLine != null)
                    {
                        descriptionLine.setVisibility(View.GONE);
                    }
                    if (descriptionText != null)
                    {
                        descriptionText.setVisibility(View.GONE);
                    }
                }
            }
        }
        else if (id == DIALOG_GETTING_INFO)
        {
            final AudioItem askItem = pendingInfoItem;
            if (askItem != null)
            {
                // A live stream gets station info, unless its URI returned nothing last time; in
                // that case the dialog shows the item with empty station info straight away.
                if (askItem.type.isLiveStream())
                {
                    if (isNewHtml(askItem.uri))
                    {
                        pendingInfoItem = askItem;
                        
                        StationInfoTask urlTask = new StationInfoTask(new TaskCallbacks<AudioItem, Void, StationInfo>()
                        {
                            @Override
                            public void onPreExecute()
                            {
                            }

                            @Override
                            public void onCancelled()
                            {
                                // Cancellation clears the pending state. Removing the dialog is
                                // posted to the handler, so it happens after the current callback
                                // returns.
                                infoTask = null;
                                pendingInfoItem = null;
                                if (handler != null)
                                {
                                    handler.post(new Runnable()
                                    {
                                        public void run()
                                        {
                                            removeDialog(DIALOG_GETTING_INFO);
                                        }
                                    });
                                }
                            }

                            @Override
                            public void onPostExecute(StationInfo info)
                            {
                                if (info == null)
                                {
                                    // Remember the station so it is not asked again.
                                    lastBadHtml = askItem.uri;
                                    // An empty StationInfo makes showTrackInfo skip the station
                                    // lines.
                                    info = StationInfo.empty();
                                }
                                showTrackInfo(askItem, info);
                            }
                        });
                        infoTask = urlTask;
                        urlTask.execute(askItem.uri);
                    }
                    else
                    {
                        showTrackInfo(askItem, StationInfo.empty());
                    }
                }
                else
                {
                    pendingInfoItem = askItem;
    
                    // Shared by the asset and URI tasks. On completion, the progress dialog is
                    // removed and the info fields are filled from the metadata, falling back to
                    // the item's own title; without metadata, album, artist and year become empty
                    // strings.
                    final TaskCallbacks<AudioItem, Void, TrackMetadata> callback = new TaskCallbacks<AudioItem, Void, TrackMetadata>()
                    {
                        @Override
                        public void onPreExecute()
                        {
                        }

                        @Override
                        public void onCancelled()
                        {
                            infoTask = null;
                            pendingInfoItem = null;
                            if (handler != null)
                            {
                                handler.post(new Runnable()
                                {
                                    public void run()
                                    {
                                        removeDialog(DIALOG_GETTING_INFO);
                                    }
                                });
                            }
                        }
                
                        @Override
                        public void onPostExecute(final TrackMetadata metadata)
                        {
                            infoTask = null;
                            pendingInfoItem = null;
                            if (handler != null)
                            {
                                handler.post(new Runnable()
                                {
                                    public void run()
                                    {
                                        removeDialog(DIALOG_GETTING_INFO);
                                        
                                        if (metadata != null && metadata.title != null && metadata.title.length() > 0)
                                        {
                                            trackInfoTitle = metadata.title;
                                        }
                                        else
                                        {
                                            trackInfoTitle = askItem.title;
                                        }
                                        
                                        trackInfoAlbum = metadata != null ? metadata.album : "";
                                        trackInfoArtist = metadata != null ? metadata.artist : "";
                                        trackInfoYear = metadata != null ? metadata.year : "";
                                        trackInfoShoutcast = "";
                                        trackInfoDescription = askItem.description;
                                        trackInfoScrollY = 0;
                                        showingTrackInfo = true;
                                        showDialog(DIALOG_TRACK_INFO);
                                    }
                                });
                            }
                        }
                    };
                    // Read from the assets if the item is packaged with the app.
                    if (askItem.isAsset())
                    {
                        AssetInfoTask assetTask = new AssetInfoTask(callback);
                        infoTask = assetTask;
                        try
                        {
                            // Assets are opened under the playlist folder when it has one: folder
                            // tracks with item a.mp3 opens tracks/a.mp3.
                            String loc = askItem.uri;
                            String folder = playlist.folder;
                            if (folder != null && !"".equals(folder))
                                loc = folder + "/" + loc;
                            AssetFileDescriptor afd = getAssets().openFd(loc);
                            assetTask.execute(afd);
                        }
                        catch (IOException e)
                        {
                            // A missing asset still opens the info dialog, showing the item's
                            // title and description only.
                            e.printStackTrace();
                            infoTask = null;
                            pendingInfoItem = null;
                            if (handler != null)
                            {
                                handler.post(new Runnable()
                                {
                                    public void run()
                                    {
                                        showTrackInfo(askItem, StationInfo.empty());
                                    }
                                });
                            }
                        }
                    }
                    else
                    {
                        // Anything not packaged as an asset is read through its URI.
                        UriInfoTask fileTask = new UriInfoTask(callback);
                        infoTask = fileTask;
                        fileTask.execute(askItem.uri);
                    }
                }
            }
            else
            {
                // With no item to look up, the progress dialog is removed.
                if (handler != null)
                {
                    handler.post(new Runnable()
                    {
                        public void run()
                        {
                            removeDialog(DIALOG_GETTING_INFO);
                        }
                    });
                }
            }
        }
    }
    
    /**
     * True for a non-null URI other than lastBadHtml. With lastBadHtml set to station A, asking
     * for A gives false and asking for B gives true.
     */
    @SuppressWarnings("UnusedReturnValue")
    private boolean isNewHtml(String html)
    {
        return html != null && !html.equals(lastBadHtml);
    }
    
    /**
     * Fills the info fields for a stream and shows the info dialog, all inside a handler post, so
     * the dialog changes run after the calling callback. A known song title goes below the item
     * title after a blank line, and the station's status, listener counts and bitrate fill the
     * station section.
     */
    private void showTrackInfo(AudioItem info, StationInfo rds)
    {
        infoTask = null;
        pendingInfoItem = null;
        if (handler != null)
        {
            handler.post(new Runnable()
            {
                public void run()
                {
                    removeDialog(DIALOG_GETTING_INFO);
        
                    String lineSep = System.getProperty("line.separator");
        
                    // Station lines are skipped for null and for the object StationInfo.empty()
                    // returns. A non-zero status reads as online.
                    if (rds != null && rds != StationInfo.empty() && rds.getSongTitle().length() > 0)
                    {
                        trackInfoTitle = info.title
                                + lineSep + lineSep
                                + rds.getSongTitle();
                    }
                    else
                    {
                        trackInfoTitle = info.title;
                    }
            
                    if (rds != null && rds != StationInfo.empty())
                    {
                        trackInfoShoutcast = (rds.status != 0
                                ? getString(R.string.metadata_status_online)
                                : getString(R.string.metadata_status_offline)) + lineSep
                                + getString(R.string.metadata_current_listeners, rds.currentListeners,
                                rds.uniqueListeners) + lineSep
                                + getString(R.string.metadata_peak_listeners, rds.peakListeners) + lineSep
                                + getString(R.string.metadata_max_listeners, rds.maxListeners) + lineSep
                                + getString(R.string.metadata_bitrate, rds.bitrate);
                    }
                    else
                    {
                        trackInfoShoutcast = "";
                    }
            
                    trackInfoArtist = "";
        
                    trackInfoAlbum = "";
        
                    trackInfoYear = "";
        
                    trackInfoDescription = info.description;
            
                    trackInfoScrollY = 0;
            
                    showingTrackInfo = true;
                    showDialog(DIALOG_TRACK_INFO);
                    isNewHtml(info.uri);
                }
            });
        }
    }
    
    /**
     * Binds the player and cache services, registers the three receivers, then syncs the controls.
     * Each step is guarded, so a repeated onStart binds and registers nothing twice.
     */
    @Override
    public void onStart()
    {
        super.onStart();
        playerType = PodcastPreferences.getPlaybackMode(this);
    
        if (!serviceBound && !bindPending)
        {
            // Set before binding, so a second onStart before the connection arrives does not bind
            // again.
            bindPending = true;
            Intent startIntent = new Intent("com.valmelia.maknin.algerie.audio.action.START", null, this,
                    AudioService.class);
            // PLAYER_TYPE 0 matches the value the play requests send.
            startIntent.putExtra("com.valmelia.maknin.algerie.extra.PLAYER_TYPE", 0);
            bindService(startIntent, playerConnection, Context.BIND_AUTO_CREATE);
        }
        
        if (!cacheBound)
        {
            cacheBound = bindService(new Intent("com.valmelia.maknin.algerie.AudioCache.action.START", null, this,
                    AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
        }
        
        if (audioServiceReceiver == null)
        {
            // Receives playback state, position, now-playing text, track changes and errors from
            // the audio service.
            IntentFilter serviceFilter = new IntentFilter("com.valmelia.maknin.algerie.broadcast.STATE_CHANGED");
            serviceFilter.addAction("com.valmelia.maknin.algerie.broadcast.NOW_PLAYING_TEXT_CHANGED");
            serviceFilter.addAction("com.valmelia.maknin.algerie.broadcast.POSITION_CHANGED");
            serviceFilter.addAction("com.valmelia.maknin.algerie.broadcast.TRACK_CHANGED");
            serviceFilter.addAction("com.valmelia.maknin.algerie.broadcast.ERROR");
            serviceFilter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null)
            {
                broadcastManager.registerReceiver(audioServiceReceiver, serviceFilter);
            }
        }
        
        if (ringtoneReceiver == null)
        {
            // Receives the ringtone service's success and error reports.
            IntentFilter ringtoneFilter = new IntentFilter("com.valmelia.maknin.algerie.SetRingtoneService.RINGTONE_SET");
            ringtoneFilter.addAction("com.valmelia.maknin.algerie.SetRingtoneService.ERROR");
            ringtoneFilter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null)
            {
                broadcastManager.registerReceiver(ringtoneReceiver, ringtoneFilter);
            }
        }
        
        if (playlistReceiver == null)
        {
            // Receives the playlist manager's load, expand, save and error results.
            IntentFilter statusFilter = new IntentFilter("com.valmelia.maknin.algerie.Audio251538.PlaylistManager.broadcast.PLAYLIST_LOADED");
            statusFilter.addAction("com.valmelia.maknin.algerie.Audio251538.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            statusFilter.addAction("com.valmelia.maknin.algerie.Audio251538.PlaylistManager.broadcast.PLAYLIST_SAVED");
            statusFilter.addAction("com.valmelia.maknin.algerie.Audio251538.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            statusFilter.addAction("com.valmelia.maknin.algerie.Audio251538.PlaylistManager.broadcast.ERROR");
            statusFilter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null)
            {
                broadcastManager.registerReceiver(playlistReceiver, statusFilter);
            }
        }
        
        updateControls();
    }
    
    /**
     * Reverses onStart. It saves an expandable list unless the manager is already saving or
     * expanding it, cancels the cache sync, unbinds both services, unregisters the receivers,
     * drops cached views and stops the spinner.
     */
    @Override
    public void onStop()
    {
        super.onStop();
        
        if (playlistExpandable && !Audio251538_PlaylistManager.isSavingOrExpanding(this))
        {
            savePlaylist();
        }
        
        if (syncTask != null)
        {
            syncTask.cancel(true);
            syncTask = null;
        }
        
        // bindPending also covers a bind whose connection has not reported, which still has to be
        // unbound.
        if (serviceBound || bindPending)
        {
            unbindService(playerConnection);
            serviceBound = false;
            bindPending = false;
        }
        
        if (cacheBound)
        {
            unbindService(cacheConnection);
            cacheBound = false;
        }
        
        if (audioServiceReceiver != null)
        {
            broadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }
    
        if (ringtoneReceiver != null)
        {
            broadcastManager.unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }
        
        if (playlistReceiver != null)
        {
            broadcastManager.unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }
        
        // Clearing these makes setTrackTitle and updateControls look the views up again after a
        // restart, and it ends progressUpdater, which reschedules itself only while seekBar is
        // set.
        trackTitleView = null;
        seekBar = null;
    
        stopRefreshAnimation();
    }
    
    @Override
    public void onResume()
    {
        super.onResume();
    }
    
    @Override
    public void onDestroy()
    {
        // Cancels any info lookup still running and drops the service reference before the
        // activity is destroyed.
        if (infoTask != null)
        {
            infoTask.cancel(true);
            infoTask = null;
        }
        
        pendingInfoItem = null;
        audioService = null;
        
        super.onDestroy();
    }
    
    /**
     * True when the service is bound and Playlist.isSameAs reports that its list is the same list
     * as this activity's.
     */
    private boolean isPlayingThisPlaylist()
    {
        return audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist());
    }
    
    /**
     * Before API 23 (M), the write-settings permission is granted at install, so the check returns
     * true.
     */
    private boolean canWriteSettings()
    {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ? Settings.System.canWrite(this) : true;
    }
    
    /**
     * A missing TelephonyManager counts as telephony being present; only a reported phone type of
     * NONE disables the ringtone entries.
     */
    private boolean hasTelephony()
    {
        TelephonyManager telephony = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        return telephony == null || telephony.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }
    
    private static boolean isExternalStorageMounted()
    {
        // A read-only mount does not count here.
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }
    
    /**
     * True only when the cache service is bound and the named file exists at the path that service
     * reports.
     */
    private boolean cacheFileExists(String fileName)
    {
        return audioCacheService != null && fileName != null && fileName.length() > 0
                && new File(audioCacheService.getItemFilePath(fileName)).exists();
    }
    
    /**
     * Hands a newly loaded list to the service while keeping playback on the same track. Without a
     * bound service and a list, nothing happens; if the service has no list, the new one is simply
     * installed. If this activity's list differs from the service's in any compared field, the new
     * list must match the service's by isSameAs, or the method returns without installing it; the
     * service's track is then located in the new list.
     */
    private void syncServicePlaylist(Playlist newList)
    {
        if (audioService != null && newList != null)
        {
            Playlist serviceList = audioService.getPlaylist();
            
            if (serviceList != null)
            {
                // Runs once per sync, before any comparison.
                Playlist.prepareSync();
                Playlist current = playlist;
                boolean unchanged = true;
                
                if (current != serviceList)
                {
                    // instanceof is false only for a null current list, which counts as changed.
                    if (current instanceof Playlist)
                    {
                        if (!ObjectUtils.equal(serviceList.title, current.title)
                                || !ObjectUtils.equal(serviceList.id, current.id)
                                || !ObjectUtils.equal(serviceList.path, current.path)
                                || !ObjectUtils.equal(serviceList.folder, current.folder)
                                || !ObjectUtils.equal(serviceList.shuffleMode, current.shuffleMode)
                                || !ObjectUtils.equal(serviceList.type, current.type)
                                || !ObjectUtils.equal(serviceList.repeatMode, current.repeatMode)
                                || !ObjectUtils.equal(serviceList.lastModified, current.lastModified)
                                || !ObjectUtils.equal(serviceList.items, current.items)
                                || !ObjectUtils.equal(serviceList.shuffleOrder, current.shuffleOrder))
                        {
                            unchanged = false;
                        }
                    }
                    else
                    {
                        unchanged = false;
                    }
                }
                
                if (!unchanged)
                {
                    if (!serviceList.isSameAs(newList))
                    {
                        return;
                    }
                    
                    // Starts from the service's index, which is kept only if the service's item at
                    // that index is still the one it is playing.
                    int index = serviceList.getCurrentIndex();
                    
                    // Find the track the service is on in the new list.
                    findIndex:
                    {
                        if (index == -1 || !AudioItem.isSame(serviceList.getItem(index), audioService.getCurrentItem()))
                        {
                            AudioItem currentItem = audioService.getCurrentItem();
                            
                            if (currentItem != null)
                            {
                                // First searches the new list for an equal item. Failing that, it
                                // compares URIs ignoring case, so a URI differing only in letter
                                // case still matches.
                                findExact:
                                {
                                    if (newList.items != null && currentItem != null)
                                    {
                                        int size = newList.items.size();
                                        for (index = 0; index < size; index++)
                                        {
                                            if (currentItem.equals(newList.items.get(index)))
                                            {
                                                break findExact;
                                            }
                                        }
                                    }
                                    index = -1;
                                }
                                
                                if (index == -1)
                                {
                                    String uri = currentItem.uri;
                                    if (newList.items != null && uri != null)
                                    {
                                        int size = newList.items.size();
                                        for (index = 0; index < size; index++)
                                        {
                                            if (uri.equalsIgnoreCase(newList.items.get(index).uri))
                                            {
                                                break findIndex;
                                            }
                                        }
                                        index = -1;
                                    }
                                    else
                                    {
                                        index = -1;
                                    }
                                }
                            }
                            else
                            {
                                index = -1;
                            }
                        }
                    }
                    
                    // An index that was not found (-1) leaves the new list's own current index
                    // alone.
                    if (newList.isValidIndex(index))
                    {
                        newList.setCurrentIndex(index);
                    }
                }
                
                // The new list takes over the service's playback state whenever the service
                // already had a list.
                newList.state = audioService.getState();
            }
            
            audioService.setPlaylist(newList);
            // The resume position is reset each time the service receives a list from here.
            audioService.resumePosition = 0;
        }
    }
    
    /**
     * Asks the playlist manager to rebuild the list from the track resources. A placeholder list
     * with the same path, id and modes is stored in the manager first. The Intent carries the four
     * array resource ids and the file to save into afterwards; completion arrives as
     * PLAYLIST_EXPANDED, and the spinner runs until then.
     */
    private void expandPlaylist()
    {
        Intent msgIntent = new Intent("com.valmelia.maknin.algerie.Audio251538.PlaylistManager.action.EXPAND", null,
                getApplicationContext(), Audio251538_PlaylistManager.class);

        Playlist.Builder builder = new Playlist.Builder(this);
        builder.path = "Audio251538/playlist_0";
        builder.type = Playlist.Type.AUTOMATIC;
        builder.shuffleMode = getShuffleMode();
        builder.repeatMode = getRepeatMode();
        builder.id = getClass().getName();

        Audio251538_PlaylistManager.setCurrentPlaylist(builder.build());

        msgIntent.putExtra("com.valmelia.maknin.algerie.PlaylistManager.extra.FILES_RES_ID", R.array.Audio251538_track_files);
        msgIntent.putExtra("com.valmelia.maknin.algerie.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio251538_track_titles);
        msgIntent.putExtra("com.valmelia.maknin.algerie.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio251538_track_descriptions);
        msgIntent.putExtra("com.valmelia.maknin.algerie.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio251538_track_types);
        msgIntent.putExtra("com.valmelia.maknin.algerie.PlaylistManager.extra.FILENAME", "Audio251538_playlist.json");
        msgIntent.putExtra("com.valmelia.maknin.algerie.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

        startService(msgIntent);
        startRefreshAnimation();
    }
    
    private void loadPlaylist(long expirationMillis)
    {
        // Request the saved playlist; the result arrives via the playlist broadcast receiver.
    
        Intent msgIntent = new Intent("com.valmelia.maknin.algerie.Audio251538.PlaylistManager.action.LOAD", null,
                this, Audio251538_PlaylistManager.class);
    
        // expirationMillis caps how old the saved file may be. A PLAYLIST_NOT_LOADED answer makes
        // the receiver start an expansion instead.
        msgIntent.putExtra("com.valmelia.maknin.algerie.PlaylistManager.extra.FILENAME", "Audio251538_playlist.json");
        
        msgIntent.putExtra("com.valmelia.maknin.algerie.PlaylistManager.extra.MAX_AGE_MILLISECS", expirationMillis);
    
        startService(msgIntent);
    }
    
    /**
     * The list reaches the manager through its static current-playlist slot, which is set here
     * before the SAVE request is started.
     */
    private void savePlaylist()
    {
        Intent msgIntent = new Intent("com.valmelia.maknin.algerie.Audio251538.PlaylistManager.action.SAVE", null, this,
                Audio251538_PlaylistManager.class);
    
        msgIntent.putExtra("com.valmelia.maknin.algerie.PlaylistManager.extra.FILENAME", "Audio251538_playlist.json");
        
        Audio251538_PlaylistManager.setCurrentPlaylist(playlist);
        
        startService(msgIntent);
    }

    /**
     * statusText is updated even when the view cannot be found, so the text is still saved and
     * restored.
     */
    private void setTrackTitle(String title)
    {
        statusText = title;
        
        if (trackTitleView == null)
        {
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }
        
        if (trackTitleView != null)
        {
            trackTitleView.setText(title);
        }
    }
    
    private void setCurrentTime(String timeString)
    {
        if (currentTimeView == null)
        {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        
        if (currentTimeView != null)
        {
            currentTimeView.setText(timeString);
        }
    }
    
    private void setTotalTime(String timeString)
    {
        if (totalTimeView == null)
        {
            totalTimeView = (TextView) findViewById(R.id.time_total);
        }
        
        if (totalTimeView != null)
        {
            totalTimeView.setText(timeString);
        }
    }
    
    /**
     * Reads REPEAT_MODE with OFF as the default. A stored name that is not a RepeatMode constant
     * makes valueOf throw.
     */
    private Playlist.RepeatMode getSavedRepeatMode()
    {
        Playlist.RepeatMode mode = null;
        
        SharedPreferences prefs = getPrefs();
        if (prefs != null)
        {
            mode = Playlist.RepeatMode.valueOf(
                    prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
        }
        
        return mode;
    }
    
    /**
     * The preference wins. The list, then the service, then OFF are consulted only when
     * getSavedRepeatMode returns null, which happens only without a preferences object.
     */
    private Playlist.RepeatMode getRepeatMode()
    {
        Playlist.RepeatMode mode = getSavedRepeatMode();
        
        if (mode == null)
        {
            if (playlist != null)
            {
                mode = playlist.repeatMode;
            }
            else if (audioService != null)
            {
                mode = audioService.getRepeatMode();
            }
            else
            {
                mode = Playlist.RepeatMode.OFF;
            }
        }
        
        return mode;
    }
    
    /**
     * Reads PLAYLIST_MODE with SEQUENTIAL as the default; an unknown stored name makes valueOf
     * throw.
     */
    private Playlist.ShuffleMode getSavedShuffleMode()
    {
        Playlist.ShuffleMode mode = null;
        
        SharedPreferences prefs = getPrefs();
        if (prefs != null)
        {
            mode = Playlist.ShuffleMode.valueOf(
                    prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name()));
        }
        
        return mode;
    }
    
    /**
     * Same precedence as getRepeatMode: the preference first, then the list, the service and
     * SEQUENTIAL only when no preferences object exists.
     */
    private Playlist.ShuffleMode getShuffleMode()
    {
        Playlist.ShuffleMode mode = getSavedShuffleMode();
        
        if (mode == null)
        {
            if (playlist != null)
            {
                mode = playlist.shuffleMode;
            }
            else if (audioService != null)
            {
                mode = audioService.getShuffleMode();
            }
            else
            {
                mode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }
        
        return mode;
    }
    
    /**
     * Attaches a progress bar to the refresh item when that item exists; otherwise marks the
     * spinner as pending so onCreateOptionsMenu starts it. refreshAnimating therefore stays true
     * only while it waits for the item.
     */
    private void startRefreshAnimation()
    {
        boolean pending;
        if (refreshMenuItem != null)
        {
            refreshMenuItem.setActionView(new android.widget.ProgressBar(this));
            pending = false;
        }
        else
        {
            // Start it once the menu item exists.
            pending = true;
        }
        refreshAnimating = pending;
    }
    
    /**
     * Removes the spinner and also cancels one that is still pending.
     */
    private void stopRefreshAnimation()
    {
        if (refreshMenuItem != null)
        {
            refreshMenuItem.setActionView(null);
        }
        refreshAnimating = false;
    }
    
    /**
     * Shuffle and repeat live in a named file rather than in getPreferences, so any screen using
     * the same file name shares them.
     */
    private SharedPreferences getPrefs()
    {
        return getSharedPreferences("com.valmelia.maknin.algerie.AudioActivity", MODE_PRIVATE);
    }
    
    /**
     * Records the first fully visible row, or 0 when no row is fully visible, plus the list's
     * state and current index, in this activity's own preferences.
     */
    private void saveListPosition()
    {
        if (layoutManager != null)
        {
            int firstVisible = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (firstVisible == -1)
            {
                // No item is completely visible, so fall back to the top of the list.
                firstVisible = 0;
            }
            
            SharedPreferences prefs = getPreferences(MODE_PRIVATE);
            if (prefs != null)
            {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null)
                {
                    editor.putInt("listIndex", firstVisible);
                    
                    if (playlist != null)
                    {
                        editor.putString("playerState", playlist.state.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    
                    editor.commit();
                }
            }
        }
    }
    
    /**
     * Scrolls back to the row saved by saveListPosition, or to the top when none was saved.
     */
    private void restoreListPosition()
    {
        SharedPreferences prefs = getPreferences(MODE_PRIVATE);
        if (prefs != null)
        {
            int firstVisible = prefs.getInt("listIndex", 0);
            
            if (layoutManager != null)
            {
                layoutManager.scrollToPosition(firstVisible);
            }
        }
    }
    
    /**
     * Attaches the playlist to the list view, creating the adapter on first use with this activity
     * as its listener, then restores the scroll position. With a bound service it may also start
     * playback: the auto-play track, or track 0 when refreshPending is set.
     */
    private void refreshTrackList()
    {
        if (recyclerView == null)
        {
            return;
        }
    
        if (recyclerView.getAdapter() == null)
        {
            recyclerView.setAdapter(new AudioListAdapter(this, this, this, playlist));
        }
        else
        {
            AudioListAdapter adapter = (AudioListAdapter) recyclerView.getAdapter();
            if (adapter != null)
            {
                adapter.setPlaylist(playlist);
            }
        }
        
        restoreListPosition();
        
        if (playlist != null && audioService != null)
        {
            if (autoPlayTrack >= 0)
            {
                boolean isCurrentList = playlist.isSameAs(audioService.getPlaylist());
                // Plays when the service is stopped, or paused on some other list. && binds
                // tighter than ||, so a stopped service plays whichever list it holds.
                if (audioService.isStopped() || audioService.isPaused() && !isCurrentList)
                {
                    playTrackAt(autoPlayTrack);
                }
                // Only auto-play once.
                autoPlayTrack = -1;
                refreshPending = false;
            }
            else if (refreshPending)
            {
                boolean isCurrentList = playlist.isSameAs(audioService.getPlaylist());
                if (audioService.isStopped() || audioService.isPaused() && !isCurrentList)
                {
                    playTrackAt(0);
                }
                
                refreshPending = false;
            }
        }
    }
    
    /**
     * Moves the list cursor to index and sends a PLAY command for it. The item is looked up
     * through the adapter, so an index the adapter cannot resolve starts nothing, although the
     * cursor has already moved.
     */
    private void playTrackAt(int index)
    {
        if (playlist != null)
        {
            playlist.setCurrentIndex(index);
        }
        
        AudioListAdapter adapter = (AudioListAdapter) recyclerView.getAdapter();
    
        AudioItem item = adapter != null ? adapter.getItem(index) : null;
        
        if (item != null)
        {
            if (audioService != null)
            {
                audioService.setPlaylist(playlist);
                audioService.resumePosition = 0;
                audioService.setResuming(false);
                Intent toService = new Intent(audioService.getActionPlay(), null, this, audioService.getClass());
                // Playlist index is handled by being passed in here.
                toService.putExtra("com.valmelia.maknin.algerie.extra.TRACK_INDEX", index);
                
                startService(toService);
    
                // Clearing the view reference makes updateControls treat the title as missing and
                // refresh it from the service.
                trackTitleView = null;
                
                // If the service is not bound yet, binds with the same Intent; playerConnection
                // then updates the controls.
                if (!serviceBound)
                {
                    bindPending = true;
                    bindService(toService, playerConnection, Context.BIND_AUTO_CREATE);
                }
                else
                {
                    updateControls();
                }
            }
        }
    }
    
    /**
     * Syncs the control bar with the service. When this list is playing, the seek bar range is the
     * duration, the position and times are shown, and while playing progressUpdater refreshes
     * every 1000 ms. Otherwise everything resets to 0:00 with the no_track title, and the list is
     * redrawn.
     */
    private void updateControls()
    {
        seekBar = (SeekBar) findViewById(R.id.seekbar);
    
        if (seekBar == null)
        {
            return;
        }

        if (audioService != null && isPlayingThisPlaylist())
        {
            seekBar.setEnabled(true);
    
            if (audioService.isPrepared())
            {
                seekBar.setMax(audioService.getDuration());
                
                // The title is refreshed only when none is showing: no view cached, no status
                // text, or the no_track placeholder.
                if (trackTitleView == null ||
                    statusText == null || statusText.equals(getString(R.string.no_track)))
                {
                    // If there is no text visible, try to show the track title.
                    setTrackTitle(audioService.getNowPlayingText());
                }
    
                int currentPosition = audioService.getCurrentPosition();
    
                // -1 from the service means there is no position, and both labels fall back to
                // 0:00.
                if (currentPosition != -1)
                {
                    seekBar.setProgress(currentPosition);
                    setCurrentTime(TimeFormatter.format(currentPosition));
                }
                else
                {
                    seekBar.setProgress(0);
                    setCurrentTime("0:00");
                }
                
                int duration = audioService.getDuration();
    
                if (duration != -1)
                {
                    setTotalTime(TimeFormatter.format(duration));
                }
                else
                {
                    setTotalTime("0:00");
                }
    
                //update the progress every second
                if (audioService.isPlaying())
                {
                    seekBar.postDelayed(progressUpdater, 1000);
                }
            }
            else
            {
                seekBar.setProgress(0);
            }
    
            // Only user drags seek; progress set by code arrives with fromUser false and is
            // ignored. If another list has started playing since, the label moves but the service
            // does not seek.
            seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener()
            {
                public void onStopTrackingTouch(SeekBar seekBar)
                {
                }
        
                public void onStartTrackingTouch(SeekBar seekBar)
                {
                }
        
                public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser)
                {
                    if (fromUser && audioService != null)
                    {
                        if (isPlayingThisPlaylist())
                        {
                            audioService.seekTo(progress);
                        }
                        setCurrentTime(TimeFormatter.format(progress));
                    }
                }
            });
            
            updatePlayPauseButtons(audioService.isPlaying());
        }
        else
        {
            seekBar.setEnabled(false);
            seekBar.setProgress(0);
            updatePlayPauseButtons(false);
            setCurrentTime("0:00");
            setTotalTime("0:00");
            setTrackTitle(getString(R.string.no_track));
            resetTimeBlink();
            RecyclerView.Adapter adapter = recyclerView.getAdapter();
            if (adapter != null)
            {
                adapter.notifyDataSetChanged();
            }
        }
    }
    
    /* Updates the buttons showing on the UI. */
    private void updatePlayPauseButtons(boolean playing)
    {
        // When both buttons exist, exactly one is visible: pause while this list is playing, and
        // play otherwise, even when the service is playing another list.
        boolean isPlaying = playing && isPlayingThisPlaylist();
        
        if (playButton == null)
        {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null)
        {
            if (!isPlaying)
            {
                playButton.setVisibility(View.VISIBLE);
            }
            else
            {
                playButton.setVisibility(View.GONE);
            }
        }
        
        if (pauseButton == null)
        {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null)
        {
            if (isPlaying)
            {
                pauseButton.setVisibility(View.VISIBLE);
            }
            else
            {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }
    
    /**
     * Self-rescheduling tick. It updates the seek bar and elapsed time, then posts itself again
     * after 1000 ms while the service plays. It therefore stops by itself on pause or stop, and
     * when onStop clears seekBar.
     */
    private Runnable progressUpdater = new Runnable()
    {
        public void run()
        {
            if (audioService != null)
            {
                if (seekBar != null)
                {
                    int currentPosition = audioService.getCurrentPosition();
    
                    if (currentPosition != -1)
                    {
                        seekBar.setProgress(currentPosition);
                        setCurrentTime(TimeFormatter.format(currentPosition));
                    }
                    else
                    {
                        seekBar.setProgress(currentPosition);
                        setCurrentTime("0:00");
                    }

                    if (audioService.isPlaying())
                    {
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                }
            }
        }
    };
    
    /**
     * Puts the seek bar and elapsed time back to the start, looking up the bar if it is not
     * cached.
     */
    private void resetSeekBar()
    {
        if (seekBar == null)
        {
            seekBar = (SeekBar) findViewById(R.id.seekbar);
        }
        if (seekBar != null)
        {
            seekBar.setProgress(0);
        }
        setCurrentTime("0:00");
    }
    
    /**
     * Posts the first blink after the timer's interval and marks the timer running. The running
     * check keeps repeated Paused broadcasts from stacking extra blink callbacks.
     */
    private void startTimeBlink()
    {
        if (timeBlinker != null)
        {
            RepeatingTimer blinker = timeBlinker;
            if (!blinker.running)
            {
                blinker.handler.postDelayed(blinker.runnable, blinker.interval);
                blinker.running = true;
            }
        }
    }
    
    /**
     * Stops the blinking and forces the label visible, since a stop can land on a hidden phase. It
     * is skipped when the label was never looked up.
     */
    private void resetTimeBlink()
    {
        if (timeBlinker != null && currentTimeView != null)
        {
            timeBlinker.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }
    
    /**
     * Maps a RingtoneManager type to its display name for messages; any other type throws
     * IllegalArgumentException.
     */
    private String getRingtoneTypeName(int type)
    {
        String s = "";
        
        switch (type)
        {
            case RingtoneManager.TYPE_RINGTONE:
                s = getString(R.string.ringtone);
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                s = getString(R.string.notification_sound);
                break;
            case RingtoneManager.TYPE_ALARM:
                s = getString(R.string.alarm_sound);
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + String.valueOf(type));
        }
        
        return s;
    }
    
    /**
     * One listener serves both buttons and tells them apart by the which argument; the cancel
     * listener covers dismissal without a button.
     */
    private void showPermissionDialog(String message, DialogInterface.OnClickListener clickListener,
            DialogInterface.OnCancelListener cancelListener)
    {
        new AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, clickListener).setNegativeButton(android.R.string.cancel, clickListener)
                .setOnCancelListener(cancelListener).create().show();
    }
    
    /**
     * Explains the need first, then sends the user to the system write-settings screen for this
     * package with request code 50, where onActivityResult picks up. Declining or cancelling
     * clears the pending request.
     */
    private void requestWriteSettingsPermission(int type, int itemId)
    {
        pendingRequestCode = type;
        pendingPermissionType = itemId;
        
        showPermissionDialog(getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener()
                {
                    public void onClick(DialogInterface dialog, int which)
                    {
                        switch (which)
                        {
                            case DialogInterface.BUTTON_POSITIVE:
                            {
                                Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                // The package URI must name this app's package for the settings
                                // screen to show its switch.
                                intent.setData(Uri.parse("package:com.valmelia.maknin.algerie"));
                                startActivityForResult(intent, 50);
                                break;
                            }
                            default:
                            case DialogInterface.BUTTON_NEGATIVE:
                                pendingRequestCode = -1;
                                pendingPermissionType = -1;
                                break;
                        }
                    }
                },
                new DialogInterface.OnCancelListener()
                {
                    public void onCancel(DialogInterface dialog)
                    {
                        pendingRequestCode = -1;
                        pendingPermissionType = -1;
                    }
                });
    }
    
    /**
     * Second permission step: writing to external storage. If not granted, it either explains
     * first and then requests, or requests at once; both use the sound kind (1 to 3) as the
     * request code, so onRequestPermissionsResult can tell them apart. If already granted, it sets
     * the sound immediately and clears the pending pair.
     */
    private void requestRingtonePermission(final int type, final int itemId)
    {
        pendingRequestCode = type;
        pendingPermissionType = itemId;
        
        if (ContextCompat.checkSelfPermission(this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED)
        {
            // Permission is not granted.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE))
            {
                // Explain to the user first, then request the permission.
                showPermissionDialog(getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener()
                        {
                            public void onClick(DialogInterface dialog, int which)
                            {
                                switch (which)
                                {
                                    case DialogInterface.BUTTON_POSITIVE:
                                        ActivityCompat.requestPermissions(Audio251538.this,
                                                new String[]{ Manifest.permission.WRITE_EXTERNAL_STORAGE },
                                                pendingRequestCode);
                                        break;
                                    default:
                                    case DialogInterface.BUTTON_NEGATIVE:
                                        pendingRequestCode = -1;
                                        pendingPermissionType = -1;
                                        break;
                                }
                            }
                        },
                        new DialogInterface.OnCancelListener()
                        {
                            public void onCancel(DialogInterface dialog)
                            {
                                pendingRequestCode = -1;
                                pendingPermissionType = -1;
                            }
                        });
            }
            else
            {
                // No explanation needed, we can request the permission.
                ActivityCompat.requestPermissions(this,
                        new String[]{ Manifest.permission.WRITE_EXTERNAL_STORAGE },
                        type);
            }
        }
        else
        {
            // Permission is already granted.
            switch (type)
            {
                // A type outside 1 to 3 sets nothing, but the pending pair is still cleared.
                case 1:
                    setRingtoneFromMenu(itemId, RingtoneManager.TYPE_RINGTONE);
                    break;
                case 2:
                    setRingtoneFromMenu(itemId, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case 3:
                    setRingtoneFromMenu(itemId, RingtoneManager.TYPE_ALARM);
                    break;
            }
            
            pendingRequestCode = -1;
            pendingPermissionType = -1;
        }
    }
    
    /**
     * Validates and hands off. It requires writable mounted external storage, a valid row and a
     * non-live item; a ringtone also requires telephony, while notification and alarm sounds do
     * not. SetRingtoneService receives the item, the playlist folder and the type.
     */
    private void setRingtoneFromMenu(int selPosition, int ringtoneType)
    {
        if (!isExternalStorageMounted())
        {
            String message = getString(R.string.unable_to_set_no_external_storage,
                    getRingtoneTypeName(ringtoneType));
            
            Toast.makeText(this, message, Toast.LENGTH_LONG).show();
        }
        else
        {
            if (playlist != null)
            {
                AudioItem item = null;
                
                if (playlist.isValidIndex(selPosition))
                {
                    item = playlist.getItem(selPosition);
                }
                
                if (item != null)
                {
                    if (item.type.isLiveStream())
                    {
                        String message = getString(R.string.unable_to_set_live_stream,
                                getRingtoneTypeName(ringtoneType));
                        Toast.makeText(this, message, Toast.LENGTH_LONG).show();
                    }
                    else
                    {
                        // Devices without telephony can't have a ringtone.
                        if (!hasTelephony())
                        {
                            if (ringtoneType == RingtoneManager.TYPE_RINGTONE)
                            {
                                Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                                
                                return;
                            }
                        }

                        Intent ringtoneIntent = new Intent(this, SetRingtoneService.class);
                        ringtoneIntent.putExtra("com.valmelia.maknin.algerie.SetRingtoneService.AUDIO_ITEM", item);
                        String audioFolder = playlist.folder;
                        ringtoneIntent.putExtra("com.valmelia.maknin.algerie.SetRingtoneService.AUDIO_FOLDER", audioFolder);
                        ringtoneIntent.putExtra("com.valmelia.maknin.algerie.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
                        startService(ringtoneIntent);
                    }
                }
                else
                {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            }
            else
            {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        }
    }
    
    /**
     * Null or empty messages are ignored. The single Toast is created lazily and reshown with the
     * new text.
     */
    protected void showToast(String message)
    {
        if (message != null && message.length() > 0)
        {
            if (toast == null)
            {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            
            if (toast != null)
            {
                toast.setText(message);
                toast.show();
            }
        }
    }
    
    /** Defines callbacks for service binding, passed to bindService() */
    private ServiceConnection playerConnection = new ServiceConnection()
    {
        // Takes the service from the binder, syncs the controls, and resumes the time blink if the
        // service is paused on this list. If the service holds a non-empty list that is the same
        // as this one, this activity adopts the service's instance, so both share one cursor and
        // state; if the service has no list, it receives this one. A different non-empty list is
        // left alone, and pending auto-play or refresh playback runs last.
        public void onServiceConnected(ComponentName className, IBinder iBinder)
        {
            LocalBinder binder = (LocalBinder) iBinder;
            audioService = (AudioService) binder.serviceRef.get();
            serviceBound = true;
            updateControls();
    
            // The service may already be paused on this playlist.
            if (audioService != null && isPlayingThisPlaylist()
                    && audioService.getState() == AudioService.State.Paused)
            {
                startTimeBlink();
            }
    
            if (playlist != null && audioService != null)
            {
                Playlist playerList = audioService.getPlaylist();
                
                if (playerList != null && playerList.size() != 0)
                {
                    boolean isSameList = playlist.isSameAs(playerList);
                    
                    if (isSameList)
                    {
                        // Use the service's instance of the same list.
                        playlist = playerList;
                        audioService.resumePosition = 0;
                        audioService.setResuming(false);
    
                        AudioListAdapter adapter = (AudioListAdapter) recyclerView.getAdapter();
                        if (adapter != null)
                        {
                            adapter.setPlaylist(playerList);
                        }
                    }
                }
                else
                {
                    // The service has no list yet, so hand it this one.
                    audioService.setPlaylist(playlist);
                    audioService.resumePosition = 0;
                    audioService.setResuming(false);
                }
    
                if (autoPlayTrack >= 0)
                {
                    playTrackAt(autoPlayTrack);
                    // Only auto-play once.
                    autoPlayTrack = -1;
                    refreshPending = false;
                }
                else if (refreshPending)
                {
                    playTrackAt(0);
                    refreshPending = false;
                }
            }
    
            // Update the repeat and shuffle indicators.
            updateShuffleIcon(getShuffleMode());
            updateRepeatIcon(getRepeatMode());
        }
        
        public void onServiceDisconnected(ComponentName className)
        {
            serviceBound = false;
        }
    };
    
    /** Defines callbacks for service binding, passed to bindService() */
    private ServiceConnection cacheConnection = new ServiceConnection()
    {
        // Points the cache service at the shared audio_cache.dat map. A map already open under
        // another name is registered and saved first; one with no file name is switched with the
        // flag true; no map at all is switched with false. This activity's own cache file is then
        // merged in and deleted by AudioCacheLoader, unless it is missing or already current, and
        // a CacheSyncTask reconciles the entries.
        @Override
        public void onServiceConnected(ComponentName className, IBinder iBinder)
        {
            LocalBinder binder = (LocalBinder) iBinder;
            audioCacheService = (AudioCacheService) binder.serviceRef.get();
            cacheBound = true;
            
            String audioCacheFile = "audio_cache.dat";
            
            if (audioCacheFile.length() > 0)
            {
                if (audioCacheService.currentMap != null)
                {
                    if (!audioCacheFile.equals(audioCacheService.currentFile))
                    {
                        if (audioCacheService.currentFile == null || audioCacheService.currentFile.length() <= 0)
                        {
                            audioCacheService.switchCache(audioCacheFile, true);
                        }
                        else
                        {
                            // The outgoing map is registered and saved under its own file name
                            // before the service switches away from it.
                            AudioCacheService.registerMap(audioCacheService.currentFile, audioCacheService.currentMap);

                            audioCacheService.saveCache(audioCacheService.currentFile);

                            audioCacheService.switchCache(audioCacheFile, false);
                        }
                    }
                }
                else
                {
                    audioCacheService.switchCache(audioCacheFile, false);
                }
            }
    
            String loaderCachePath = "Audio251538_cache.dat";
            
            if (loaderCachePath.length() > 0)
            {
                if (!AudioCacheService.isNotFound(audioCacheService, loaderCachePath))
                {
                    if (!loaderCachePath.equals(audioCacheService.currentFile))
                    {
                        // Merge this activity's cache file into the shared cache.
                        Intent loadIntent = new Intent(audioCacheService, AudioCacheLoader.class);
                        loadIntent.putExtra("com.valmelia.maknin.algerie.extra.FILENAME", loaderCachePath);
                        loadIntent.putExtra("com.valmelia.maknin.algerie.extra.MERGE_AND_DELETE", true);
                        audioCacheService.startService(loadIntent);
                    }
                }
            }
            
            syncTask = new CacheSyncTask();
            syncTask.activity = Audio251538.this;
            syncTask.execute();
        }
        
        @Override
        public void onServiceDisconnected(ComponentName className)
        {
            cacheBound = false;
            cacheServiceRef = null;
        }
    };
    
    /**
     * activity must be set before execute, since doInBackground dereferences it at once;
     * cacheConnection.onServiceConnected sets it.
     */
    final class CacheSyncTask extends AsyncTask<Object, Void, Boolean>
    {
        /**
         * Set by cacheConnection before execute; the background pass reads the activity's list and
         * services directly through it.
         */
        Audio251538 activity;
    
        @Override
        protected final void onCancelled()
        {
        
        }
    
        @Override
        protected final void onPostExecute(Boolean result)
        {
            // Redraws the list only when the background pass changed some cache entry.
            if (!isCancelled() && result && activity.recyclerView != null)
            {
                // Refresh the UI.
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null)
                {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    
        /**
         * Walks the playlist and reconciles each cached entry with its file and with playback.
         * Kept entries lose keep when their file is gone, downloaded entries gain keep or drop to
         * NONE, and play states are corrected. Returns true when any entry changed.
         */
        @Override
        protected final Boolean doInBackground(Object... params)
        {
            boolean result = false;
    
            if (activity.playlist != null && activity.audioCacheService != null)
            {
                // Unlike isExternalStorageMounted, a read-only mount counts here, because files
                // only need to be found, not written.
                String dirState = Environment.getExternalStorageState();
                boolean canAccessExt = Environment.MEDIA_MOUNTED.equals(dirState)
                        || Environment.MEDIA_MOUNTED_READ_ONLY.equals(dirState);
    
                // Queued downloads are re-queued only when DownloadPolicy allows it.
                boolean queuedDownloadsEnabled = DownloadPolicy.isAllowed();
    
                if (activity.audioService != null)
                {
                    boolean isCurrentList = activity.playlist.isSameAs(activity.audioService.getPlaylist());
                    
                    // When the service plays another list, isCurrentList is false, so no row is
                    // treated as playing whatever this placeholder holds.
                    AudioItem currentItem = isCurrentList ? activity.audioService.getCurrentItem() : AudioItem.empty();
                    
                    int playlistSize = activity.playlist.size();
    
                    for (int i = 0; i < playlistSize && !isCancelled(); i++)
                    {
                        AudioItem item = activity.playlist.getItem(i);
    
                        if (item != null)
                        {
                            String uri = item.uri;
    
                            boolean isPlayingMedia;
    
                            // Compares normalized URIs, ignoring case, to decide which row the
                            // service is playing.
                            if (currentItem != null && item.uri != null && currentItem.uri != null)
                            {
                                isPlayingMedia = AudioItem.normalizeUri(item.uri)
                                        .equalsIgnoreCase(AudioItem.normalizeUri(currentItem.uri));
                            }
                            else
                            {
                                isPlayingMedia = false;
                            }
    
                            if (activity.audioCacheService.hasItem(uri))
                            {
                                CacheItem cacheItem = activity.audioCacheService.getItem(uri);
    
                                // A kept entry whose file is missing, or unreachable because
                                // storage is not mounted, loses its keep flag.
                                if (cacheItem.keep)
                                {
                                    // Check if the kept file still exists.
                                    if (!(canAccessExt && activity.cacheFileExists(cacheItem.filename)))
                                    {
                                        activity.audioCacheService.setItemKeep(uri, false);
                                        result = true;
                                    }
                                }
                                else if (cacheItem.state == CacheItem.ItemState.DOWNLOADED)
                                {
                                    // Check if the downloaded file still exists.
                                    if (canAccessExt && activity.cacheFileExists(cacheItem.filename))
                                    {
                                        activity.audioCacheService.setItemKeep(uri, true);
                                    }
                                    else
                                    {
                                        activity.audioCacheService.setItemState(uri, CacheItem.ItemState.NONE);
                                    }
    
                                    result = true;
                                }
    
                                // playState comes from the cacheItem fetched before the updates
                                // above.
                                CacheItem.ItemState playState = cacheItem.state;
    
                                if (queuedDownloadsEnabled && playState == CacheItem.ItemState.QUEUED)
                                {
                                    if (item.isRemote() && !item.type.isLiveStream())
                                    {
                                        activity.audioCacheService.queueDownload(item.uri);
                                    }
                                }
                                else if ((playState == CacheItem.ItemState.PLAYING || playState == CacheItem.ItemState.STREAMING)
                                        && (!isCurrentList || !isPlayingMedia))
                                {
                                    activity.audioCacheService.setItemState(uri, CacheItem.ItemState.STOPPED);
                                    result = true;
                                }
                            }
    
                            // The playing row gets its real state: STREAMING or PLAYING while
                            // playing, PAUSED while paused. A stopped service leaves it unchanged.
                            if (isCurrentList && isPlayingMedia)
                            {
                                if (activity.audioService.isPlaying())
                                {
                                    if (activity.audioService.isStreaming())
                                    {
                                        activity.audioCacheService.setItemState(uri, CacheItem.ItemState.STREAMING);
                                    }
                                    else
                                    {
                                        activity.audioCacheService.setItemState(uri, CacheItem.ItemState.PLAYING);
                                    }
                                    result = true;
                                }
                                else if (activity.audioService.isPaused())
                                {
                                    activity.audioCacheService.setItemState(uri, CacheItem.ItemState.PAUSED);
                                    result = true;
                                }
                            }
                        }
                    }
                }
                else
                {
                    // Without a bound player, only the keep and DOWNLOADED checks run, and any
                    // entry that reaches the end of the body counts as a change.
                    int playlistSize = activity.playlist.size();
    
                    for (int i = 0; i < playlistSize && !isCancelled(); i++)
                    {
                        AudioItem item = activity.playlist.getItem(i);
    
                        if (item != null)
                        {
                            String uri = item.uri;
    
                            if (activity.audioCacheService.hasItem(uri))
                            {
                                CacheItem cacheItem = activity.audioCacheService.getItem(uri);
    
                                if (cacheItem.keep)
                                {
                                    if (canAccessExt && activity.cacheFileExists(cacheItem.filename))
                                    {
                                        continue;
                                    }
                                    activity.audioCacheService.setItemKeep(uri, false);
                                }
                                else
                                {
                                    if (cacheItem.state != CacheItem.ItemState.DOWNLOADED)
                                    {
                                        continue;
                                    }
                                    
                                    if (canAccessExt && activity.cacheFileExists(cacheItem.filename))
                                    {
                                        activity.audioCacheService.setItemKeep(uri, true);
                                    }
                                    else
                                    {
                                        activity.audioCacheService.setItemState(uri, CacheItem.ItemState.NONE);
                                    }
                                }
    
                                result = true;
                            }
                        }
                    }
                }
            }
    
            return result;
        }
    }
    
    /**
     * Applies the playlist manager's results. LOADED and EXPANDED both install the manager's
     * current list, keep the shuffle and repeat modes from before the swap, and sync the service;
     * LOADED also saves the list and refreshes the controls, while EXPANDED stops the spinner.
     * NOT_LOADED starts an expansion, and ERROR_EXPANDING stops the spinner.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver
    {
        public PlaylistManagerReceiver()
        {
            super();
        }
        
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();
            
            if ("com.valmelia.maknin.algerie.Audio251538.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action))
            {
                // Decided before the swap: the service should receive the new list when it has
                // none, or when it holds the list being replaced.
                boolean loadingNewPlaylist = audioService != null
                        && (audioService.getPlaylist() == null
                        || audioService.getPlaylist().isSameAs(playlist));
                
                // Read before playlist changes, because getRepeatMode and getShuffleMode can fall
                // back to the current list.
                Playlist.RepeatMode oldRepeat = getRepeatMode();
                Playlist.ShuffleMode oldShuffle = getShuffleMode();
                
                Playlist newList = Audio251538_PlaylistManager.getCurrentPlaylist();
                
                if (newList != null)
                {
                    // Switch to the loaded list and restore the repeat and shuffle modes.
                    playlist = newList;
                    playlist.repeatMode = oldRepeat;
                    playlist.shuffleMode = oldShuffle;
                    syncServicePlaylist(playlist);
                    refreshTrackList();
                    updateShuffleIcon(getShuffleMode());
                    updateRepeatIcon(getRepeatMode());
                    // Writes the loaded list back through the manager straight away.
                    savePlaylist();
        
                    if (loadingNewPlaylist)
                    {
                        audioService.setPlaylist(playlist);
                        audioService.resumePosition = 0;
                    }
        
                    updateControls();
        
                    // The service may already be paused on this playlist.
                    if (audioService != null && isPlayingThisPlaylist()
                            && audioService.getState() == AudioService.State.Paused)
                    {
                        startTimeBlink();
                    }
                }
            }
            else if ("com.valmelia.maknin.algerie.Audio251538.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action))
            {
                // With no usable saved copy, the list is rebuilt from the resources.
                expandPlaylist();
            }
            else if ("com.valmelia.maknin.algerie.Audio251538.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action))
            {
                boolean loadingNewPlaylist = audioService != null
                        && (audioService.getPlaylist() == null
                        || audioService.getPlaylist().isSameAs(playlist));
                
                Playlist.RepeatMode oldRepeat = getRepeatMode();
                Playlist.ShuffleMode oldShuffle = getShuffleMode();
                
                Playlist newList = Audio251538_PlaylistManager.getCurrentPlaylist();
                
                if (newList != null)
                {
                    // Switch to the expanded list and restore the repeat and shuffle modes.
                    playlist = newList;
                    playlist.repeatMode = oldRepeat;
                    playlist.shuffleMode = oldShuffle;
                    syncServicePlaylist(playlist);
                    refreshTrackList();
                    updateShuffleIcon(getShuffleMode());
                    updateRepeatIcon(getRepeatMode());
        
                    if (loadingNewPlaylist)
                    {
                        audioService.setPlaylist(playlist);
                        audioService.resumePosition = 0;
                    }
                }
    
                // The spinner stops even when the manager returned no list.
                stopRefreshAnimation();
            }
            else if ("com.valmelia.maknin.algerie.Audio251538.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action))
            {
                // Nothing to do here.
            }
            else if ("com.valmelia.maknin.algerie.Audio251538.PlaylistManager.broadcast.ERROR".equals(action))
            {
                String statusString = intent.getStringExtra("com.valmelia.maknin.algerie.PlaylistManager.extra.STATUS");

                if (statusString != null)
                {
                    // valueOf throws if the status string is not a PlaylistManagerStatus constant.
                    PlaylistManagerStatus status = PlaylistManagerStatus.valueOf(statusString);

                    switch (status)
                    {
                        case ERROR_EXPANDING:
                            stopRefreshAnimation();
                            break;
                        default:
                            break;
                    }
                }
            }
        }
    }
    
    public class AudioCacheServiceReceiver extends BroadcastReceiver
    {
        public AudioCacheServiceReceiver()
        {
            super();
        }
    
        public void onReceive(Context context, Intent intent)
        {
        }
    }
    
    public class AudioServiceReceiver extends BroadcastReceiver
    {
        public AudioServiceReceiver()
        {
            super();
        }
        
        /**
         * Ignores each broadcast while the service is not playing this activity's list, then maps
         * the action onto the controls.
         */
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();
            
            // Only update the interface for this activity's own playlist.
            if (!isPlayingThisPlaylist())
            {
                return;
            }
            
            if ("com.valmelia.maknin.algerie.broadcast.STATE_CHANGED".equals(action))
            {
                String newState = intent.getStringExtra("com.valmelia.maknin.algerie.extra.STATE");
                intent.getIntExtra("com.valmelia.maknin.algerie.extra.PLAYER_TYPE", 0);
                
                // A missing or unknown STATE extra makes valueOf throw. Preparing shows pause and
                // resets the time; Stopped resets the bar and blanks a shown title; Playing
                // refreshes everything; Paused shows play and starts the blink.
                switch (AudioService.State.valueOf(newState))
                {
                    case Preparing:
                        if (audioService != null)
                        {
                            setTrackTitle(audioService.getNowPlayingText());
                        }
                        
                        updatePlayPauseButtons(true);
                        
                        resetTimeBlink();
                        
                        if (seekBar != null)
                        {
                            seekBar.setProgress(0);
                        }
                        setCurrentTime("0:00");
                        break;
                    case Stopped:
                        resetSeekBar();
                        updatePlayPauseButtons(false);
                        
                        resetTimeBlink();
                        
                        if (statusText != null && !statusText.equals(getString(R.string.no_track)))
                        {
                            setTrackTitle("");
                        }
                        break;
                    case Playing:
                        updateControls();
                        updatePlayPauseButtons(true);
                        resetTimeBlink();
                        break;
                    case Paused:
                        updatePlayPauseButtons(false);
                        startTimeBlink();
                        break;
                    default:
                        break;
                }
    
                // The list is redrawn after every state change, so row indicators follow playback.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null)
                {
                    adapter.notifyDataSetChanged();
                }
            }
            else if ("com.valmelia.maknin.algerie.broadcast.POSITION_CHANGED".equals(action))
            {
                // Ignore the update if the UI isn't visible.
                if (seekBar != null)
                {
                    // The position defaults to 0 when the extra is absent.
                    int currentPosition = intent.getIntExtra("com.valmelia.maknin.algerie.extra.SEEK_POSITION", 0);
                    
                    seekBar.setProgress(currentPosition);
                    
                    setCurrentTime(TimeFormatter.format(currentPosition));
                }
            }
            else if ("com.valmelia.maknin.algerie.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
            {
                String currentText = intent.getStringExtra("com.valmelia.maknin.algerie.extra.NOW_PLAYING_TEXT");
                
                // Empty text shows the no_track placeholder. Non-empty text that arrives while the
                // service is stopped and a real title is shown blanks the title instead: with
                // state Stopped and statusText Song A, an update to Song B sets the title to
                // empty.
                if (currentText == null || currentText.length() == 0)
                {
                    currentText = getString(R.string.no_track);
                }
                else
                {
                    if (audioService != null && audioService.getState() == AudioService.State.Stopped &&
                        statusText != null && !statusText.equals(getString(R.string.no_track)))
                    {
                        currentText = "";
                    }
                }
                
                setTrackTitle(currentText);
            }
            else if ("com.valmelia.maknin.algerie.broadcast.TRACK_CHANGED".equals(action))
            {
                // Nothing to do here.
            }
            else if ("com.valmelia.maknin.algerie.broadcast.ERROR".equals(action))
            {
                String msg = intent.getStringExtra("com.valmelia.maknin.algerie.extra.ERROR_MESSAGE");
    
                // An error message replaces the track title; a missing message leaves the title as
                // it is.
                if (msg != null)
                {
                    setTrackTitle(msg);
                }
            }
        }
    }
    
    public class SetRingtoneReceiver extends BroadcastReceiver
    {
        public SetRingtoneReceiver()
        {
            super();
        }
        
        /**
         * Both ringtone service actions are received without changing the screen.
         */
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();
            
            if ("com.valmelia.maknin.algerie.SetRingtoneService.RINGTONE_SET".equals(action))
            {
                // Nothing to do here.
            }
            else if ("com.valmelia.maknin.algerie.SetRingtoneService.ERROR".equals(action))
            {
                // Nothing to do here.
            }
        }
    }
    
}
