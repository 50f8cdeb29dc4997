package com.model.bean

class CollectChangedEvent

class PausePlayEvent

class MusicPlayingEvent(val current: MusicListResponse.Data, val isPlaying: Boolean)

class PlayInfoEvent(val current: MusicListResponse.Data, val isStop: Boolean, val musicNewList: List<MusicListResponse.Data>)

class CurrentMusicEvent(val mList: List<MusicListResponse.Data>)

class PlayingInfo(val position: Int, val mList: MutableList<MusicListResponse.Data>)
