/*
 * Runs music playback inside a bound service. PlayerBinder forwards caller requests to service
 * methods that share one MediaPlayer, the playlist, currentMusic, playMode and the needsReload
 * flag. Track changes from next, previous, list replacement or completion set currentMusic and
 * needsReload, then call requestFocusAndPlay. That method requests audio focus and hands both
 * values to playTrack, which loads the source only when needsReload is true, starts playback,
 * notifies listeners and restarts the once-a-second progress messages. onCreate must run before
 * any binder call, because it builds the player, lists and binder.
 */
package com.music.player.service;

import android.annotation.SuppressLint;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Binder;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.util.Log;

import com.model.bean.MusicListResponse;
import com.model.bean.MusicListResponse.Data;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Random;

import common.util.tools.MusicJsonConverter;
import common.util.tools.SpUtils;
import playerapp.feature.util.common.stats.PlayCounter;

/**
 * 音乐播放专用服务。
 * 通过 Binder 向前台暴露播放控制能力，统一维护播放列表、进度与播放状态。
 */
@SuppressWarnings("deprecation")
public class MusicService extends Service {

    /**
     * 播放相关的 Binder，向页面侧提供播放控制与状态获取能力。
     */
    public class PlayerBinder extends Binder {
        /**
         * The given list is copied into the service's existing list, so later edits to the
         * caller's list do not change what the service plays.
         */
        public void setPlaylistAndPlay(int index, List<MusicListResponse.Data> playlist) {
            MusicService.this.replacePlaylistAt(index, playlist);
        }

        /**
         * Refills the list the same way as setPlaylistAndPlay but only selects the track, so
         * nothing is heard until a later play call.
         */
        public void setPlaylist(int index, List<MusicListResponse.Data> playlist) {
            MusicService.this.selectFromList(index, playlist);
        }

        public void seekTo(int pos) {
            MusicService.this.seekTo(pos);
        }

        public void setPlayMode(int mode) {
            MusicService.this.setPlayMode(mode);
        }

        public int getPlayMode() {
            return MusicService.this.getPlayMode();
        }

        public void addListener(PlaybackListener listener) {
            MusicService.this.listeners.add(listener);
        }

        public void removeListener(PlaybackListener listener) {
            MusicService.this.listeners.remove(listener);
        }

        public void playPrevious() {
            MusicService.this.playPreviousTrack();
        }

        public void playNext() {
            MusicService.this.playNextTrack();
        }

        public Data getCurrentMusic() {
            return MusicService.this.getCurrentMusic();
        }

        public boolean isPlaying() {
            return MusicService.this.isPlayingNow();
        }

        public void togglePlayPause() {
            // Before anything has played, the else branch still loads the source, because
            // selection and onCreate leave needsReload true or currentMusic null.
            if (mediaPlayer.isPlaying()) {
                MusicService.this.pausePlayback();
            } else {
                // This is the resume path. After a pause, needsReload is false, so the track
                // continues without reloading.
                MusicService.this.requestFocusAndPlay();
            }
        }

        /**
         * Returns the service's own list rather than a copy, so a caller that edits it changes
         * what next and previous step through.
         */
        public List<Data> getPlaylist() {
            return MusicService.this.getPlaylist();
        }


    }

    /**
     * Stays null until onCreate runs, and onBind hands out this instance.
     */
    public PlayerBinder binder;
    public MediaPlayer mediaPlayer;
    /**
     * After onCreate it is only cleared and refilled in place, so a reference from getPlaylist
     * keeps tracking the current contents.
     */
    public List<Data> playlist;
    // 播放相关状态字段
    public List<PlaybackListener> listeners;
    public Data currentMusic;
    /**
     * Only 4313 and 4414 are checked anywhere; every other value, including this default, moves
     * through the list in order.
     */
    public int playMode = 4212; // 默认为顺序播放
    /**
     * playTrack sets this true after each start and only pausePlayback clears it, so only a pause
     * followed by a play resumes without a reload.
     */
    public boolean needsReload; // 下次播放时是否需要重新加载数据源
    public boolean pausedByFocus; // 是否因为暂时丢失焦点而暂停过
    // 播放完毕时：单曲循环则重新播放当前曲目，否则播放下一首
    public MediaPlayer.OnCompletionListener completionListener = new MediaPlayer.OnCompletionListener() {
        @Override
        public void onCompletion(MediaPlayer mp) {
            PlayCounter.count++;
            // 4313：单曲循环
            if (playMode == 4313) {
                // currentMusic is left unchanged, and the forced reload prepares the same source
                // again, so the track restarts from zero.
                needsReload = true;
                requestFocusAndPlay();
            } else {
                // In shuffle mode the random pick can land on the track that just finished.
                playNextTrack();
            }
        }
    };

    // 播放进度更新（1 秒周期）
    // 处理进度更新消息，每秒回调一次给界面
    @SuppressLint("HandlerLeak")
    public Handler progressHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            if (msg.what == 0x42) {
                long currentPosition = mediaPlayer.getCurrentPosition();
                long duration = mediaPlayer.getDuration();
                // 分发播放进度回调，让界面更新进度条、当前时间等信息
                for (PlaybackListener listener : listeners) {
                    listener.onProgress(currentPosition, duration);
                }
                // The message re-posts itself, so one send keeps updates running every second
                // until removeMessages; pausing does not remove it, so listeners keep receiving
                // the frozen position while paused.
                sendEmptyMessageDelayed(0x42, 1000);
            }
        }
    };

    public AudioManager audioManager;

    // 音频焦点变化监听，用于处理来电、其它播放器抢占焦点等情况
    public AudioManager.OnAudioFocusChangeListener focusListener =
            new AudioManager.OnAudioFocusChangeListener() {
                @Override
                public void onAudioFocusChange(int focusChange) {
                    switch (focusChange) {
                        // 音频焦点丢失
                        case AudioManager.AUDIOFOCUS_LOSS:
                            // 正在播放时直接暂停，不再自动恢复
                            if (mediaPlayer.isPlaying()) {
                                // Cleared so that a later AUDIOFOCUS_GAIN does not restart a track
                                // the user lost to another app.
                                pausedByFocus = false;
                                pausePlayback();
                            }
                            break;
                        // 音频焦点暂时丢失
                        case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT:
                            // 短暂失去焦点时记录暂停原因，稍后可自动恢复
                            if (mediaPlayer.isPlaying()) {
                                pausedByFocus = true;
                                pausePlayback();
                            }
                            break;

                        // 瞬时失去焦点，例如通知音，同样暂停并在稍后恢复
                        case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK:
                            if (mediaPlayer.isPlaying()) {
                                // Ducking is handled as a full pause rather than a lower volume.
                                pausedByFocus = true;
                                pausePlayback();
                            }
                            break;
                        // 重新获得焦点
                        case AudioManager.AUDIOFOCUS_GAIN:
                            // 重新获得焦点后如果之前是自动暂停的，则恢复播放
                            if (!mediaPlayer.isPlaying() && pausedByFocus) {
                                // 唤醒音乐播放
                                pausedByFocus = false;
                                // pausePlayback left needsReload false, so this resumes from the
                                // paused position instead of reloading.
                                requestFocusAndPlay();
                            }
                            break;
                    }
                }
            };

    @Override
    public IBinder onBind(Intent intent) {
        return binder;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // The list must exist before the first binder call, since getPlaylist, playNext and
        // playPrevious read it without a null check.
        initPlaylist();
        listeners = new ArrayList<>();
        mediaPlayer = new MediaPlayer();
        mediaPlayer.setOnCompletionListener(completionListener);
        binder = new PlayerBinder();
        audioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        
        // 如果正在播放，先停止
        if (mediaPlayer.isPlaying()) {
            mediaPlayer.stop();
        }
        // 释放MediaPlayer
        mediaPlayer.release();
        
        // 清空播放列表和监听器
        playlist.clear();
        listeners.clear();
        
        // 清除Handler消息
        progressHandler.removeMessages(0x42);
        
        // 释放音频焦点
        audioManager.abandonAudioFocus(focusListener);
    }

    public final void initPlaylist() {
        playlist = new ArrayList<>();
        if (playlist.size() > 0) {
            currentMusic = playlist.get(0);
            needsReload = true;
        }
    }

    /** 当前是否正在播放。 */
    public final boolean isPlayingNow() {
        return mediaPlayer.isPlaying();
    }

    /**
     * 播放指定音乐，并可选择是否重新准备数据源。
     *
     * @param music  要播放的音乐
     * @param reload 是否需要重置并重新加载数据源
     */
    public final void playTrack(Data music, boolean reload) {
        if (music == null) return;
        Log.d("MusicService","playTrack: 当前的音乐"+currentMusic.getTitle());
        // 记录当前正在播放的音乐，便于页面恢复 UI
        SpUtils.put("currentMusic", MusicJsonConverter.toJson(music));
        // 需要时重置并加载数据源
        if (reload) {
            // prepare() is synchronous and blocks the calling thread until the source is ready.
            // A source that cannot be loaded or prepared is not started, and listeners are not told.
            if (!prepareSource(music)) return;
        }
        // 直接启动播放
        mediaPlayer.start();
        // 通知所有监听者当前歌曲已切换
        for (PlaybackListener listener : listeners) {
            listener.onTrackChanged(music);
        }
        // Set after starting so that any later play without a pause in between reloads the source.
        needsReload = true;
        // 重新开始进度刷新
        progressHandler.removeMessages(0x42);
        // Removing first keeps a single one-second chain; without it each track change would add
        // another chain and multiply the callbacks.
        progressHandler.sendEmptyMessage(0x42);
    }

    /** 暂停播放并通知监听者。 */
    public final void pausePlayback() {
        mediaPlayer.pause();
        // 通知所有监听者
        for (PlaybackListener listener : listeners) {
            listener.onPause();
        }
        // A false value makes the next requestFocusAndPlay call start() directly and continue from
        // the current position.
        needsReload = false;
    }

    /** 根据当前播放模式切换到上一首，处理边界情况与随机模式。 */
    public final void playPreviousTrack() {
        // With an empty playlist there is no track to move to.
        if (playlist.isEmpty()) return;
        // 4414：随机播放
        if (this.playMode == 4414) {
            // 随机模式下随机挑选一首
            Random random = new Random();
            // nextInt(size) gives 0 to size-1, for example 0 to 4 for five tracks, and it may
            // repeat the current track.
            int index = random.nextInt(playlist.size());
            currentMusic = playlist.get(index);
        } else {
            // indexOf matches by equals and returns the first match, so with duplicate entries the
            // position is taken from the earliest one.
            int currentPosition = playlist.indexOf(currentMusic);
            // 尝试前移一位
            int previousPosition = currentPosition - 1;
            if (previousPosition >= 0) {
                currentMusic = playlist.get(previousPosition);
            } else {
                // 如果已经在第一首，则切换到列表最后一首
                if (currentPosition == 0) {
                    // With five tracks and position 0, this selects index 4; when currentMusic is
                    // not in the list, indexOf gives -1, neither branch runs and the same track is
                    // reloaded.
                    currentMusic = playlist.get(playlist.size() - 1);
                }
            }
        }
        needsReload = true;
        requestFocusAndPlay();
    }

    public final void playNextTrack() {
        Log.d("MusicService","playNextTrack: 当前播放类型"+this.playMode);
        // With an empty playlist there is no track to move to.
        if (playlist.isEmpty()) return;
        // 随机播放策略：随机挑选一个索引播放
        if (this.playMode == 4414) {
            // 随机播放
            Random random = new Random();
            int index = random.nextInt(playlist.size());
            currentMusic = playlist.get(index);
        } else {
            // 顺序播放时直接向后移动一位，超出尾部则回到首项
            int currentPosition = playlist.indexOf(currentMusic);
            Log.d("MusicService","当前位置----"+currentPosition);
            // With three tracks, position 1 moves to 2 and position 2 wraps to 0; a track not
            // found gives -1, which also moves to index 0.
            if (currentPosition < playlist.size() - 1) {
                // 播放下一首
                currentMusic = playlist.get(currentPosition + 1);
            } else {
                // 播放到最后一首，再播放第一首
                currentMusic = playlist.get(0);
            }
        }
        needsReload = true;
        requestFocusAndPlay();
    }

    /**
     * 根据传入索引与数据刷新当前播放列表，并立即开始播放。
     */
    public final void replacePlaylistAt(int index, List<Data> data) {
        playlist.clear();
        playlist.addAll(data);
        // An index outside the new list throws IndexOutOfBoundsException after the old contents
        // have already been replaced.
        currentMusic = playlist.get(index);
        needsReload = true;
        requestFocusAndPlay();
    }

    // 刷新播放列表并选中指定索引的曲目，但不立即播放
    public final void selectFromList(int index, List<Data> data) {
        // Same refill rules as replacePlaylistAt. The choice is saved to prefs without starting
        // playback; needsReload makes the first play load the source.
        playlist.clear();
        playlist.addAll(data);
        currentMusic = playlist.get(index);
        needsReload = true;
        // Saved here because playTrack, which normally stores the track, is not called on this
        // path.
        SpUtils.put("currentMusic", MusicJsonConverter.toJson(currentMusic));
    }

    /** 请求音频焦点后播放当前曲目，是播放流程的统一入口。 */
    public final void requestFocusAndPlay() {
        // 向系统请求音乐类型的音频焦点
        audioManager.requestAudioFocus(
                focusListener,
                AudioManager.STREAM_MUSIC,
                AudioManager.AUDIOFOCUS_GAIN
        );
        // A null current track with a non-empty list falls back to the first entry, which has to
        // be loaded.
        if (currentMusic == null && playlist.size() > 0) {
            currentMusic = playlist.get(0);
            needsReload = true;
        }
        playTrack(currentMusic, needsReload);
    }

    /** 重置并加载指定音乐数据源，封装失败处理逻辑。 */
    public final boolean prepareSource(Data data) {
        try {
            // Resetting first returns the player to its idle state, so setDataSource is accepted
            // whatever state the player was in.
            mediaPlayer.reset();
            mediaPlayer.setDataSource(this, Uri.parse(data.getAudiourl()));
            mediaPlayer.prepare();
            return true;
        } catch (IOException e) {
            e.printStackTrace();
            // Only IOException is caught here; returning false makes playTrack return without
            // starting playback or notifying listeners.
            return false;
        }
    }

    public final int getPlayMode() {
        return playMode;
    }
    public final Data getCurrentMusic() {
        return currentMusic;
    }
    public final void seekTo(int position) {
        // MediaPlayer takes the position in milliseconds, the same unit as the onProgress values.
        mediaPlayer.seekTo(position);
    }

    public final void setPlayMode(int mode) {
        // Any int is stored as given; values other than 4313 and 4414 act as in-order play.
        this.playMode = mode;
    }

    public List<Data> getPlaylist() {
        return playlist;
    }

    /**
     * onProgress arrives on the thread that created progressHandler, while onPause and
     * onTrackChanged run on whichever thread called the service method that triggered them.
     */
    public interface PlaybackListener {
        /** 播放进度变化时回调，单位为毫秒。 */
        void onProgress(long position, long length);

        /** 暂停状态变更时回调。 */
        void onPause();

        /** 当前音轨切换时回调，用于刷新 UI。 */
        void onTrackChanged(Data nextMusic);
    }

}
