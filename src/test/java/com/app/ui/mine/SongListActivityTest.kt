/*
 * Robolectric tests for SongListActivity. Each test builds the activity from an intent that
 * carries a title, a type, an index and the song list as JSON. It then clicks row views and checks
 * the adapter count, the stored collection or playlists, and the events posted on EventBus. The
 * type extra decides what a delete touches: "collect" rewrites the collection store, "song"
 * rewrites one saved playlist, and other types only drop the row. Rows are reached through
 * waitFor, because view holders exist only after the looper has run the RecyclerView layout.
 */
package com.app.ui.mine

import android.content.Context
import android.content.Intent
import android.view.View
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import androidx.test.core.app.ApplicationProvider
import com.model.bean.CollectChangedEvent
import com.model.bean.MusicListResponse
import com.model.bean.PlayInfoEvent
import com.music.player.service.PlayerActivity
import com.talvitra.singing.changyin.R
import common.util.tools.MusicJsonConverter
import musicapp.ext.util.readCollectMusic
import musicapp.ext.util.readSongList
import musicapp.ext.util.saveCollectMusic
import musicapp.ext.util.saveSongList
import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe
import org.junit.Assert.*
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import testutil.AppTest
import testutil.TestEnv

class SongListActivityTest : AppTest() {
    /**
     * Three songs with ids s1 to s3 and titles t1 to t3, all pointing at the same tone on the
     * local server at port 18080.
     */
    private val songs = (1..3).map { MusicListResponse.Data("s$it", "t$it", "x", null, "http://127.0.0.1:18080/media/tone.wav") }

    /**
     * The index is always 1. The deletion test shows that this index picks the second saved
     * playlist, the one named "b".
     */
    private fun open(type: String, list: List<MusicListResponse.Data> = songs) = Robolectric.buildActivity(SongListActivity::class.java,
        Intent(ApplicationProvider.getApplicationContext<Context>(), SongListActivity::class.java).putExtra("title", "T")
            .putExtra("type", type).putExtra("index", 1).putExtra("songList", MusicJsonConverter.toJson(list))).setup().get()

    /**
     * Runs the main looper until a holder for position i exists, then returns the child with the
     * given id. waitFor throws on timeout, so the !! is reached only after the holder was found.
     */
    private fun row(a: SongListActivity, i: Int, id: Int): View {
        val rv = a.findViewById<RecyclerView>(R.id.rv_song_list)
        TestEnv.waitFor { rv.findViewHolderForAdapterPosition(i) != null }
        return rv.findViewHolderForAdapterPosition(i)!!.itemView.findViewById(id)
    }

    private fun count(a: SongListActivity) = a.findViewById<RecyclerView>(R.id.rv_song_list).adapter!!.itemCount

    /**
     * Parses stored JSON back into songs and keeps only their ids, so assertions compare plain
     * lists such as [s2, s3].
     */
    private fun stored(json: String) = MusicJsonConverter.stringToList(json, MusicListResponse.Data::class.java).map { it.id }

    /**
     * Records every PlayInfoEvent it receives. Tests register it on the default bus, and AppTest
     * unregisters anything left over after each test.
     */
    class Events {
        val got = mutableListOf<PlayInfoEvent>()
        @Subscribe fun on(e: PlayInfoEvent) { got += e }
    }

    @Test fun emptyListShowsEmptyView() {
        val a = open("search", emptyList())
        assertEquals(View.VISIBLE, a.findViewById<View>(R.id.fy_empty).visibility)
        assertEquals("T", a.findViewById<TextView>(R.id.tv_title).text)
    }

    /**
     * The first tap on row 1 posts one event with s2 current and all three songs, and starts
     * PlayerActivity. A second tap on the same, now playing, row posts nothing more but still
     * opens the player.
     */
    @Test fun playMarksPostsListAndOpensPlayerPlayingOneOnlyOpens() {
        val ev = Events().also { EventBus.getDefault().register(it) }
        val a = open("column")
        row(a, 1, R.id.iv_play).performClick()
        assertEquals("s2", ev.got.single().current.id)
        assertEquals(3, ev.got.single().musicNewList.size)
        assertEquals(PlayerActivity::class.java.name, shadowOf(a).nextStartedActivity.component!!.className)
        row(a, 1, R.id.iv_play).performClick()
        assertEquals(1, ev.got.size)
        assertEquals(PlayerActivity::class.java.name, shadowOf(a).nextStartedActivity.component!!.className)
        EventBus.getDefault().unregister(ev)
    }

    @Test fun deleteCollectSavesCollection() {
        saveCollectMusic(songs)
        val a = open("collect")
        row(a, 0, R.id.iv_delete).performClick()
        assertEquals(2, count(a))
        assertEquals(listOf("s2", "s3"), stored(readCollectMusic()))
    }

    @Test fun deleteSongSavesThatPlaylist() {
        saveSongList(listOf(MusicListResponse(songs.toMutableList(), "a"), MusicListResponse(songs.toMutableList(), "b")))
        val a = open("song")
        row(a, 2, R.id.iv_delete).performClick()
        val lists = MusicJsonConverter.stringToList(readSongList(), MusicListResponse::class.java)
        // Deleting row 2 (s3) with index 1 leaves s1 and s2 in the second playlist, while the
        // first keeps all three.
        assertEquals(listOf("s1", "s2"), lists[1].data!!.map { it.id })
        assertEquals(3, lists[0].data!!.size)
    }

    /**
     * With type "column", deleting row 0 shrinks the adapter to two rows. The stored collection
     * keeps all three songs, and no playlist is written.
     */
    @Test fun deleteOtherTypeOnlyDropsRow() {
        saveCollectMusic(songs)
        val a = open("column")
        row(a, 0, R.id.iv_delete).performClick()
        assertEquals(2, count(a))
        assertEquals(3, stored(readCollectMusic()).size)
        assertEquals("", readSongList())
    }

    /**
     * The activity starts from the three songs in the intent. After one song is saved as
     * collected, posting CollectChangedEvent makes it reload from the store, so one row remains.
     */
    @Test fun collectChangeReloadsCollectList() {
        val a = open("collect")
        saveCollectMusic(songs.take(1))
        EventBus.getDefault().post(CollectChangedEvent())
        assertEquals(1, count(a))
    }
}
