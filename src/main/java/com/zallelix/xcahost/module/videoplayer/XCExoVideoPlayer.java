/*
 * Embeds an ExoPlayer video view into the activity's main_view layout and reports playback
 * lifecycle to a host Listener. init must run first: it builds the player and the PlayerView with
 * its custom controls on the UI thread, and the play methods later reuse them. Each play method
 * records the duration, prepares a media source for its format and may start a once-per-second
 * poll on the main looper that updates the position label and time bar. Player callbacks, the poll
 * and the center button all feed the _state transition methods, which swap controller visibility
 * and the center icon and notify the listener; _close tears it all down.
 */
package com.zallelix.xcahost.module.videoplayer;

import android.app.Activity;
import android.graphics.Color;
import android.net.Uri;
import android.os.Handler;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.google.android.exoplayer2.MediaItem;
import com.google.android.exoplayer2.PlaybackException;
import com.google.android.exoplayer2.PlaybackParameters;
import com.google.android.exoplayer2.Player;
import com.google.android.exoplayer2.SimpleExoPlayer;
import com.google.android.exoplayer2.source.LoadEventInfo;
import com.google.android.exoplayer2.source.MediaLoadData;
import com.google.android.exoplayer2.source.MediaSource;
import com.google.android.exoplayer2.source.MediaSourceEventListener;
import com.google.android.exoplayer2.source.ProgressiveMediaSource;
import com.google.android.exoplayer2.source.hls.HlsMediaSource;
import com.google.android.exoplayer2.trackselection.AdaptiveTrackSelection;
import com.google.android.exoplayer2.trackselection.DefaultTrackSelector;
import com.google.android.exoplayer2.ui.AspectRatioFrameLayout;
import com.google.android.exoplayer2.ui.DefaultTimeBar;
import com.google.android.exoplayer2.ui.PlayerView;
import com.google.android.exoplayer2.upstream.DefaultDataSourceFactory;
import com.google.android.exoplayer2.upstream.DefaultHttpDataSource;
import com.google.android.exoplayer2.util.EventLogger;
import com.google.android.exoplayer2.util.Util;
import com.zallelix.xcahost.R;

import java.io.IOException;
import java.util.Map;
import java.util.concurrent.atomic.AtomicBoolean;

import org.json.JSONObject;

/**
 * Public methods may be called off the UI thread: view and player work is posted with
 * runOnUiThread, while _state, _duration and _currentTime are assigned on the calling thread.
 */
public class XCExoVideoPlayer implements XCVideoPlayer {
    private final Activity _activity;
    private final Handler _handler;
    /**
     * Supplied at construction and returned unchanged by getCallbackID for the object's whole
     * lifetime.
     */
    private final int _callbackID;
    /**
     * Assigned by the host through setPlayerID; it stays 0 until then.
     */
    private int _playerID;
    private SimpleExoPlayer _player;
    /**
     * Playback state code: 0 before any transition, 1 playing, 2 paused, 3 ended, 4 error, 5
     * buffering. Each _on* method writes its own code and does nothing more if the state already
     * holds it, so repeated player callbacks cause no repeated UI work or listener calls.
     */
    private int _state = 0;
    /**
     * Expected duration in milliseconds from the play call: 0 hides the progress bar, -1 (playMP4
     * only) means unknown until the player reports one, and only positive values enable the
     * end-of-media checks.
     */
    private int _duration = 0;
    /**
     * Last polled position in milliseconds. The play methods seed it with the duration, so before
     * the first poll the remaining gap (_duration - _currentTime) reads 0.
     */
    private int _currentTime = 0;

    private PlayerView _playerView;
    private ImageButton _centerButton = null;
    private ImageButton _closeButton = null;
    private LinearLayout _playerBar = null;

    private TextView _videoPosition = null;
    private TextView _videoDuration = null;
    private DefaultTimeBar _timeBar = null;

    private XCVideoPlayer.Listener _listener;
    /**
     * Keeps updateProgress rescheduling itself. It is set by the play methods and cleared by
     * _onEnd, _onError and _close, and it is atomic because it is written on the calling thread
     * and read on the main looper.
     */
    private final AtomicBoolean _pollProgress = new AtomicBoolean(false);

    public XCExoVideoPlayer(Activity activity, int callbackID) {
        _activity = activity;
        _callbackID = callbackID;
        // Bound to the main looper, so the progress poll runs on the UI thread and may touch views
        // directly.
        _handler = new Handler(_activity.getMainLooper());
    }

    @Override
    public int getCallbackID() {
        return _callbackID;
    }

    @Override
    public int getPlayerID() {
        return _playerID;
    }

    @Override
    public void setPlayerID(int id) {
        _playerID = id;
    }

    @Override
    public void init(Listener listener) {
        _listener = listener;
        // _player and the views exist only once this runnable has run, which the listener learns
        // through onInit.
        _activity.runOnUiThread(() -> {
            try {
                // Playerの生成
                _player = new SimpleExoPlayer.Builder(_activity).build();
                _player.addListener(new Player.Listener() {
                    @Override
                    public void onLoadingChanged(boolean loadingIsNowLoading) {
                        Log.i("HLS_Player", "onLoadingChanged:" + loadingIsNowLoading);
                    }

                    @Override
                    public void onPlayerStateChanged(boolean playWhenReady, int playbackState) {
                        Log.i("HLS_Player", "onPlayerStateChanged - playWhenReady:" + playWhenReady + " playbackState:" + switch (playbackState) {
                            case Player.STATE_IDLE -> "IDLE";
                            case Player.STATE_BUFFERING -> "BUFFERING";
                            case Player.STATE_READY -> "READY";
                            case Player.STATE_ENDED -> "END";
                            default -> "";
                        });
                        switch (playbackState) {
                            case Player.STATE_ENDED:
                                _onEnd();
                                break;
                            case Player.STATE_READY:
                                if (playWhenReady) {
                                    _onPlaying();
                                } else {
                                    _onPause();
                                }
                                break;
                            case Player.STATE_BUFFERING:
                                _onBuffering();
                                break;
                        }
                    }

                    @Override
                    public void onRepeatModeChanged(int repeatMode) {
                        Log.i("HLS_Player", "onRepeatModeChanged:" + repeatMode);
                    }

                    @Override
                    public void onPositionDiscontinuity(int reason) {
                        Log.i("HLS_Player", "onPositionDiscontinuity:" + reason);
                    }

                    @Override
                    public void onPlaybackParametersChanged(PlaybackParameters playbackParameters) {
                        Log.i("HLS_Player", "onPlaybackParametersChanged:" + playbackParameters);
                    }

                    @Override
                    public void onPlayerError(PlaybackException e) {
                        Log.i("HLS_Player", "onPlayerError:" + e.getMessage() + " gap:" + (_duration - _currentTime));
                        // An error close to the known end is treated as the end of playback
                        if (_duration > 0 && _duration - _currentTime <= 5000) {
                            // For example, with _duration 60000 and a last polled position of
                            // 57000 the gap is 3000, so the error ends playback; at 50000 the gap
                            // is 10000 and the error goes to _onError. Since _currentTime starts
                            // equal to the duration, an error before the first poll also gives gap
                            // 0.
                            _onEnd();
                        } else {
                            _onError(e);
                        }
                    }
                });
                // Playback begins on its own once a prepared source is READY; the center button
                // later toggles this flag to pause and resume.
                _player.setPlayWhenReady(true);

                AdaptiveTrackSelection.Factory videoTrackSelectionFactory = new AdaptiveTrackSelection.Factory();
                DefaultTrackSelector.Parameters trackSelectionParameters = new DefaultTrackSelector.ParametersBuilder().build();
                DefaultTrackSelector trackSelector = new DefaultTrackSelector(_activity, videoTrackSelectionFactory);
                trackSelector.setParameters(trackSelectionParameters);

                // Attaches ExoPlayer's EventLogger for detailed playback event logs.
                _player.addAnalyticsListener(new EventLogger(trackSelector));

                _playerView = new PlayerView(_activity);
                _playerView.setBackgroundColor(Color.parseColor("#262626"));
                _playerView.setShutterBackgroundColor(Color.parseColor("#262626"));
                // The spinner shows during any buffering, and RESIZE_MODE_FIT letterboxes the
                // video inside the full-size view.
                _playerView.setShowBuffering(PlayerView.SHOW_BUFFERING_ALWAYS);
                _playerView.setResizeMode(AspectRatioFrameLayout.RESIZE_MODE_FIT);
                _playerView.setPlayer(_player);
                // These IDs must exist in the player view's controller layout. A missing view
                // yields null, and the following setOnClickListener throws, which the catch below
                // reports through onInit with the error.
                _centerButton = _playerView.findViewById(R.id.exo_centerbutton);
                _centerButton.setOnClickListener(v -> _onCenterButtonClick());

                _playerBar = _playerView.findViewById(R.id.exo_playerbar);

                _closeButton = _playerView.findViewById(R.id.exo_close);
                // The close button runs the same teardown as close().
                _closeButton.setOnClickListener(v -> _close());

                _videoPosition = _playerView.findViewById(R.id.exo_video_position);
                _videoDuration = _playerView.findViewById(R.id.exo_video_duration);

                _timeBar = _playerView.findViewById(R.id.exo_timebar);
                _timeBar.setPlayedColor(Color.parseColor("#3090C7"));
                _timeBar.setBufferedColor(Color.GRAY);

                // The activity must provide a RelativeLayout with id main_view. The player fills
                // it completely, and _close removes the view from the same layout.
                RelativeLayout layout = _activity.findViewById(R.id.main_view);

                _playerView.setLayoutParams(new RelativeLayout.LayoutParams(
                        ViewGroup.LayoutParams.MATCH_PARENT,
                        ViewGroup.LayoutParams.MATCH_PARENT));

                layout.addView(_playerView);
                if (_listener != null) {
                    // onInit reports success once the view is attached to main_view, so a failed
                    // attach is reported only once, as the failure.
                    _listener.onInit(this, null);
                }
            } catch (Exception e) {
                e.printStackTrace();

                if (_listener != null) {
                    _listener.onInit(this, e);
                }
            }
        });
    }

    @Override
    public void playHLS(String url, int duration) {
        _duration = duration;
        _currentTime = duration;
        _activity.runOnUiThread(() -> {
            try {
                // A zero duration hides the bar and zeroes the labels, since no progress can be
                // shown.
                if (_duration == 0) {
                    _playerBar.setVisibility(View.INVISIBLE);
                    _videoDuration.setText("00:00");
                    _videoPosition.setText("00:00");
                    _timeBar.setDuration(0);
                } else {
                    _playerBar.setVisibility(View.VISIBLE);

                    // Formats milliseconds as mm:ss. For example, 125000 gives 2 minutes and 5
                    // seconds, shown as 02:05; minutes are not capped at 59, so 3600000 shows
                    // 60:00.
                    long dm = _duration / 60000;
                    long ds = _duration % 60000 / 1000;
                    dm = Math.round(dm);
                    ds = Math.round(ds);
                    _videoDuration.setText(String.format("%02d:%02d", dm, ds));
                    _videoPosition.setText("00:00");
                    _timeBar.setDuration(_duration);
                }

                Uri uri = Uri.parse(url);

                // Set up the HTTP data source factory for the media source.
                DefaultDataSourceFactory dataSourceFactory;
                {
                    DefaultHttpDataSource.Factory f = new DefaultHttpDataSource.Factory();
                    f.setUserAgent(Util.getUserAgent(_activity, ""));
                    // Uses 20 s connect and read timeouts. Cross-protocol redirects let an http
                    // URL redirect to https and the reverse.
                    f.setConnectTimeoutMs(20000);
                    f.setReadTimeoutMs(20000);
                    f.setAllowCrossProtocolRedirects(true);
                    dataSourceFactory = new DefaultDataSourceFactory(_activity, f);
                }
                // Chunkless preparation lets the HLS source prepare from playlist information
                // alone, without first downloading media segments.
                MediaSource mediaSource = new HlsMediaSource.Factory(dataSourceFactory).setAllowChunklessPreparation(true).createMediaSource(MediaItem.fromUri(uri));

                // The empty Handler subclass is created on the UI thread, so these load events,
                // which are only logged, arrive on the main looper.
                mediaSource.addEventListener(new Handler() {
                }, new MediaSourceEventListener() {
                    @Override
                    public void onLoadStarted(int windowIndex, MediaSource.MediaPeriodId mediaPeriodId, LoadEventInfo loadEventInfo, MediaLoadData mediaLoadData) {
                        Log.i("HLS_MediolaSource", "onLoadStarted:" + windowIndex);
                    }

                    @Override
                    public void onLoadCompleted(int windowIndex, MediaSource.MediaPeriodId mediaPeriodId, LoadEventInfo loadEventInfo, MediaLoadData mediaLoadData) {
                        Log.i("HLS_MediolaSource", "onLoadCompleted:" + windowIndex);
                    }

                    @Override
                    public void onLoadCanceled(int windowIndex, MediaSource.MediaPeriodId mediaPeriodId, LoadEventInfo loadEventInfo, MediaLoadData mediaLoadData) {
                        Log.i("HLS_MediolaSource", "onLoadCanceled:" + windowIndex);
                    }

                    @Override
                    public void onLoadError(int windowIndex, MediaSource.MediaPeriodId mediaPeriodId, LoadEventInfo loadEventInfo, MediaLoadData mediaLoadData, IOException error, boolean wasCanceled) {
                        Log.i("HLS_MediolaSource", "onLoadError:" + windowIndex + " error:" + error.getMessage());
                    }

                    @Override
                    public void onUpstreamDiscarded(int windowIndex, MediaSource.MediaPeriodId mediaPeriodId, MediaLoadData mediaLoadData) {
                        Log.i("HLS_MediolaSource", "onUpstreamDiscarded:" + windowIndex);
                    }

                    @Override
                    public void onDownstreamFormatChanged(int windowIndex, MediaSource.MediaPeriodId mediaPeriodId, MediaLoadData mediaLoadData) {
                        Log.i("HLS_MediolaSource", "onDownstreamFormatChanged:" + windowIndex);
                    }

                });

                // Clears any error text left by an earlier attempt before the new source is
                // prepared.
                _playerView.setCustomErrorMessage(null);
                // prepare replaces any earlier source. Because playWhenReady was set in init,
                // playback starts once the source is ready.
                _player.prepare(mediaSource);
                // onStart is sent right after prepare, before the first frame plays. A failure
                // anywhere above skips it and goes to onError instead.
                _start();
            } catch (Exception e) {
                e.printStackTrace();

                if (_listener != null) {
                    _listener.onError(this, e);
                }
            }
        });

        // Polling begins only for a positive duration; a duration of 0 gets no position updates.
        if (duration > 0) {
            _pollProgress.set(true);
            updateProgress();
        }

        // とりあえずBufferingにしておく
        _onBuffering();
    }

    @Override
    public void playFLV(String url, int duration) {
        _duration = duration;
        _currentTime = duration;
        _activity.runOnUiThread(() -> {
            try {
                if (_duration == 0) {
                    _playerBar.setVisibility(View.INVISIBLE);
                    _videoDuration.setText("00:00");
                    _videoPosition.setText("00:00");
                    _timeBar.setDuration(0);
                } else {
                    _playerBar.setVisibility(View.VISIBLE);

                    long dm = _duration / 60000;
                    long ds = _duration % 60000 / 1000;
                    dm = Math.round(dm);
                    ds = Math.round(ds);
                    _videoDuration.setText(String.format("%02d:%02d", dm, ds));
                    _videoPosition.setText("00:00");
                    _timeBar.setDuration(_duration);
                }

                Uri uri = Uri.parse(url);

                // Set up the HTTP data source factory for the media source.
                DefaultDataSourceFactory dataSourceFactory;
                {
                    DefaultHttpDataSource.Factory f = new DefaultHttpDataSource.Factory();
                    f.setUserAgent(Util.getUserAgent(_activity, ""));
                    f.setConnectTimeoutMs(20000);
                    f.setReadTimeoutMs(20000);
                    f.setAllowCrossProtocolRedirects(true);
                    dataSourceFactory = new DefaultDataSourceFactory(_activity, f);
                }
                MediaSource mediaSource = new ProgressiveMediaSource.Factory(dataSourceFactory).createMediaSource(MediaItem.fromUri(uri));

                mediaSource.addEventListener(new Handler() {
                }, new MediaSourceEventListener() {
                    @Override
                    public void onLoadStarted(int windowIndex, MediaSource.MediaPeriodId mediaPeriodId, LoadEventInfo loadEventInfo, MediaLoadData mediaLoadData) {
                        Log.i("HLS_MediolaSource", "onLoadStarted:" + windowIndex);
                    }

                    @Override
                    public void onLoadCompleted(int windowIndex, MediaSource.MediaPeriodId mediaPeriodId, LoadEventInfo loadEventInfo, MediaLoadData mediaLoadData) {
                        Log.i("HLS_MediolaSource", "onLoadCompleted:" + windowIndex);
                    }

                    @Override
                    public void onLoadCanceled(int windowIndex, MediaSource.MediaPeriodId mediaPeriodId, LoadEventInfo loadEventInfo, MediaLoadData mediaLoadData) {
                        Log.i("HLS_MediolaSource", "onLoadCanceled:" + windowIndex);
                    }

                    @Override
                    public void onLoadError(int windowIndex, MediaSource.MediaPeriodId mediaPeriodId, LoadEventInfo loadEventInfo, MediaLoadData mediaLoadData, IOException error, boolean wasCanceled) {
                        Log.i("HLS_MediolaSource", "onLoadError:" + windowIndex + " error:" + error.getMessage());
                    }

                    @Override
                    public void onUpstreamDiscarded(int windowIndex, MediaSource.MediaPeriodId mediaPeriodId, MediaLoadData mediaLoadData) {
                        Log.i("HLS_MediolaSource", "onUpstreamDiscarded:" + windowIndex);
                    }

                    @Override
                    public void onDownstreamFormatChanged(int windowIndex, MediaSource.MediaPeriodId mediaPeriodId, MediaLoadData mediaLoadData) {
                        Log.i("HLS_MediolaSource", "onDownstreamFormatChanged:" + windowIndex);
                    }

                });

                _playerView.setCustomErrorMessage(null);
                _player.prepare(mediaSource);
                _start();
            } catch (Exception e) {
                e.printStackTrace();

                if (_listener != null) {
                    _listener.onError(this, e);
                }
            }
        });

        // As in playHLS, only a positive duration starts the poll.
        if (duration > 0) {
            _pollProgress.set(true);
            updateProgress();
        }

        // とりあえずBufferingにしておく
        _onBuffering();
    }

    @Override
    public void playMP4(String url, int duration, JSONObject header) {
        _duration = duration;
        _currentTime = duration;
        _activity.runOnUiThread(() -> {
            try {
                if (_duration == 0) {
                    _playerBar.setVisibility(View.INVISIBLE);
                    _videoDuration.setText("00:00");
                    _videoPosition.setText("00:00");
                    _timeBar.setDuration(0);
                } else {
                    _playerBar.setVisibility(View.VISIBLE);

                    long dm = _duration / 60000;
                    long ds = _duration % 60000 / 1000;
                    dm = Math.round(dm);
                    ds = Math.round(ds);
                    _videoDuration.setText(String.format("%02d:%02d", dm, ds));
                    _videoPosition.setText("00:00");
                    _timeBar.setDuration(_duration);
                }

                Uri uri = Uri.parse(url);

                // Set up the HTTP data source factory for the media source.
                DefaultDataSourceFactory dataSourceFactory;
                {
                    DefaultHttpDataSource.Factory f = new DefaultHttpDataSource.Factory();
                    f.setUserAgent(Util.getUserAgent(_activity, ""));
                    f.setConnectTimeoutMs(20000);
                    f.setReadTimeoutMs(20000);
                    f.setAllowCrossProtocolRedirects(true);

                    // Only the authorization key of header is read; other keys are ignored. When
                    // the key is present, its value is sent as the Authorization request header on
                    // every request this factory makes.
                    if (header != null && header.has("authorization")) {
                        String auth = header.getString("authorization");
                        if (auth != null) {
                            f.setDefaultRequestProperties(Map.of("Authorization", auth));
                        }
                    }
                    dataSourceFactory = new DefaultDataSourceFactory(_activity, f);
                }
                MediaSource mediaSource = new ProgressiveMediaSource.Factory(dataSourceFactory).createMediaSource(MediaItem.fromUri(uri));

                mediaSource.addEventListener(new Handler() {
                }, new MediaSourceEventListener() {
                    @Override
                    public void onLoadStarted(int windowIndex, MediaSource.MediaPeriodId mediaPeriodId, LoadEventInfo loadEventInfo, MediaLoadData mediaLoadData) {
                        Log.i("HLS_MediolaSource", "onLoadStarted:" + windowIndex);
                    }

                    @Override
                    public void onLoadCompleted(int windowIndex, MediaSource.MediaPeriodId mediaPeriodId, LoadEventInfo loadEventInfo, MediaLoadData mediaLoadData) {
                        Log.i("HLS_MediolaSource", "onLoadCompleted:" + windowIndex);
                    }

                    @Override
                    public void onLoadCanceled(int windowIndex, MediaSource.MediaPeriodId mediaPeriodId, LoadEventInfo loadEventInfo, MediaLoadData mediaLoadData) {
                        Log.i("HLS_MediolaSource", "onLoadCanceled:" + windowIndex);
                    }

                    @Override
                    public void onLoadError(int windowIndex, MediaSource.MediaPeriodId mediaPeriodId, LoadEventInfo loadEventInfo, MediaLoadData mediaLoadData, IOException error, boolean wasCanceled) {
                        Log.i("HLS_MediolaSource", "onLoadError:" + windowIndex + " error:" + error.getMessage());
                    }

                    @Override
                    public void onUpstreamDiscarded(int windowIndex, MediaSource.MediaPeriodId mediaPeriodId, MediaLoadData mediaLoadData) {
                        Log.i("HLS_MediolaSource", "onUpstreamDiscarded:" + windowIndex);
                    }

                    @Override
                    public void onDownstreamFormatChanged(int windowIndex, MediaSource.MediaPeriodId mediaPeriodId, MediaLoadData mediaLoadData) {
                        Log.i("HLS_MediolaSource", "onDownstreamFormatChanged:" + windowIndex);
                    }

                });

                _playerView.setCustomErrorMessage(null);
                _player.prepare(mediaSource);
                _start();
            } catch (Exception e) {
                e.printStackTrace();

                if (_listener != null) {
                    _listener.onError(this, e);
                }
            }
        });

        // -1 also starts polling, because the poll is what discovers and displays the real
        // duration.
        if (duration > 0 || duration == -1) {
            _pollProgress.set(true);
            updateProgress();
        }

        // とりあえずBufferingにしておく
        _onBuffering();
    }

    @Override
    public void playRTSP(String url, String params) throws Exception {
        throw new IllegalAccessException("not support rtsp");
    }

    @Override
    public void close() {
        _close();
    }

    /**
     * Keeps the controller pinned on screen and hides the center button while loading. It is
     * called by the play methods on their calling thread and by player callbacks.
     */
    private void _onBuffering() {
        if (_state != 5) {
            _state = 5;
            _activity.runOnUiThread(() -> {
                _playerView.setControllerHideOnTouch(false);
                _playerView.showController();
                _centerButton.setVisibility(View.GONE);
            });
        }
    }

    /**
     * Lets a touch hide the controller, hides it now and shows the pause icon on the center
     * button.
     */
    private void _onPlaying() {
        if (_state != 1) {
            _state = 1;
            _activity.runOnUiThread(() -> {
                _playerView.setControllerHideOnTouch(true);
                _playerView.hideController();
                _centerButton.setVisibility(View.VISIBLE);
                _centerButton.setBackgroundResource(R.drawable.videoplayer_pause);
            });
        }
    }

    /**
     * Pins the controller and shows the play icon so the user can resume.
     */
    private void _onPause() {
        if (_state != 2) {
            _state = 2;
            _activity.runOnUiThread(() -> {
                _playerView.setControllerHideOnTouch(false);
                _playerView.showController();
                _centerButton.setVisibility(View.VISIBLE);
                _centerButton.setBackgroundResource(R.drawable.videoplayer_play);
            });
        }
    }

    private void _onEnd() {
        // Cleared before the state check, so the poll stops on every call, including repeats.
        _pollProgress.set(false);

        if (_state != 3) {
            _state = 3;
            _activity.runOnUiThread(() -> {
                // stop() leaves the player idle. The center button then offers replay through
                // onReplay.
                _player.stop();
                _playerView.setControllerHideOnTouch(false);
                _playerView.showController();
                _centerButton.setVisibility(View.VISIBLE);
                _centerButton.setBackgroundResource(R.drawable.videoplayer_replay);

                // With a known duration, the label and time bar are pinned to the full length,
                // since the last poll may have stopped short of it.
                if (_duration > 0) {
                    _videoPosition.setText(_videoDuration.getText());
                    _videoPosition.invalidate();
                    _timeBar.setPosition(_duration);
                    _timeBar.invalidate();
                }
            });

            // onEnd runs on the calling thread, possibly before the UI runnable above has
            // executed.
            _listener.onEnd(this);
        }
    }

    private void _onError(Exception e) {
        _pollProgress.set(false);

        if (_state != 4) {
            _state = 4;
            // The listener hears of the error before the error icon is posted to the UI thread.
            _listener.onError(this, e);
            _activity.runOnUiThread(() -> {
                _playerView.setControllerHideOnTouch(false);
                _playerView.showController();
                _centerButton.setVisibility(View.VISIBLE);
                _centerButton.setBackgroundResource(R.drawable.videoplayer_error);
            });
        }
    }

    /**
     * Toggles between playing and paused, and in the ended state asks the listener to replay.
     * While buffering (button hidden) or in error it does nothing. _state is updated at once, and
     * the player change is posted to the UI thread.
     */
    private void _onCenterButtonClick() {
        if (_state == 1) {
            _state = 2;
            _activity.runOnUiThread(() -> {
                _player.setPlayWhenReady(false);
                _playerView.setControllerHideOnTouch(false);
                _playerView.showController();
                _centerButton.setVisibility(View.VISIBLE);
                _centerButton.setBackgroundResource(R.drawable.videoplayer_play);

            });
        } else if (_state == 2) {
            _state = 1;
            _activity.runOnUiThread(() -> {
                _player.setPlayWhenReady(true);
                _playerView.setControllerHideOnTouch(true);
                _playerView.hideController();
                _centerButton.setVisibility(View.VISIBLE);
                _centerButton.setBackgroundResource(R.drawable.videoplayer_pause);
            });
        } else if (_state == 3) {
            _listener.onReplay(this);
        }
    }

    /**
     * Runs once per second on the main looper and reschedules itself while _pollProgress is set.
     * Each tick reads the player position, moves the time bar and the mm:ss label, and checks
     * whether playback should be treated as ended.
     */
    private void updateProgress() {
        _handler.postDelayed(() -> {
            long progress = 0;
            long dur = _player.getDuration();
            // A duration of -1 means it is unknown until the player reports it
            if (dur > 0 && _duration == -1) {
                // For duration -1, the label and bar take the player's duration once it is
                // positive. _duration itself stays -1, so the end checks below never fire, and the
                // end comes only from STATE_ENDED.
                long dm = dur / 60000;
                long ds = dur % 60000 / 1000;
                dm = Math.round(Math.floor(dm));
                ds = Math.round(Math.floor(ds));

                _videoDuration.setText(String.format("%02d:%02d", dm, ds));
                _timeBar.setDuration(dur);
            }

            if (_player != null) {
                progress = _player.getCurrentPosition();
            }

            _timeBar.setPosition(progress);
            _currentTime = Math.round(progress);

            Log.i("HLS_Player", "current time:" + _currentTime + " duration:" + (_duration != -1 ? _duration : dur));

            // The position is formatted like the duration; for example, 75400 ms gives 01:15.
            long pm = _currentTime / 60000;
            long ps = _currentTime % 60000 / 1000;
            pm = Math.round(pm);
            ps = Math.round(ps);

            _videoPosition.setText(String.format("%02d:%02d", pm, ps));

            // Playing at least 1 s past the expected duration ends playback: with _duration 60000,
            // a position of 61000 or more ends it. In the error state, being within 5 s of the
            // expected end (for example 56000 of 60000) also counts as the end.
            if (_state == 1 && _duration > 0 && _currentTime - _duration >= 1000) {
                _onEnd();
            } else if (_state == 4 && _duration > 0 && _duration - _currentTime <= 5000) {
                // 終了してるはずなのでとりあえずエラー状態に意味はないが一応遷移
                _onEnd();
            } else if (_pollProgress.get()) {
                // Reschedules only while the flag is set. _onEnd, _onError and _close clear it, so
                // the loop stops at the next tick.
                updateProgress();
            }
        }, 1000);
    }

    private void _close() {
        // The listener hears onClose before the player is released and the view is removed on the
        // UI thread.
        _pollProgress.set(false);
        _listener.onClose(this);
        _activity.runOnUiThread(() -> {
            _player.release();
            RelativeLayout layout = _activity.findViewById(R.id.main_view);
            layout.removeView(_playerView);
        });
    }

    private void _start() {
        // Reports that a source was prepared; it is reached only from the play methods' success
        // path.
        _listener.onStart(this);
    }
}
