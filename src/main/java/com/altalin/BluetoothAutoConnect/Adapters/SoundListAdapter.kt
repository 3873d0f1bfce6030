/*
 * Lists sound entries with display name, artist and duration, and reports taps by list index. Rows
 * are inflated from sound_view, AlbumViewHolder finds its four views once in init, and
 * onBindViewHolder copies the fields of the model at position i into them. The listener is a
 * public var, and the click lambda reads it when the tap happens, so a replacement listener also
 * handles taps on rows that were already bound.
 */
package com.altalin.BluetoothAutoConnect.Adapters

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.RelativeLayout
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import com.altalin.BluetoothAutoConnect.Interfaces.interface_saved_announces
import com.altalin.BluetoothAutoConnect.Models.SoundListModel
import com.altalin.BluetoothAutoConnect.R

class SoundListAdapter(
    private val context: Context,
    private val songListModelList: List<SoundListModel>,
    var listener: interface_saved_announces
) : RecyclerView.Adapter<SoundListAdapter.AlbumViewHolder>() {


    override fun onCreateViewHolder(viewGroup: ViewGroup, i: Int): AlbumViewHolder {
        val view: View = LayoutInflater.from(viewGroup.context)
            .inflate(R.layout.sound_view, null, false)
        return AlbumViewHolder(view)
    }

    override fun onBindViewHolder(albumViewHolder: AlbumViewHolder, i: Int) {
        albumViewHolder.tvSongName.text = songListModelList[i].displayName
        albumViewHolder.tvSongArtist.text = songListModelList[i].artist
        // Concatenating with an empty string turns the duration into text whatever its type, so
        // the CharSequence setter is the one called.
        albumViewHolder.tvSongDuration.text = "" + songListModelList[i].duration
        // open receives the bound index, not the model, so the receiver has to resolve that index
        // against its own copy of the list.
        albumViewHolder.cvMusicTap.setOnClickListener { listener.open(i) }
    }

    override fun getItemCount(): Int {
        return songListModelList.size
    }

    inner class AlbumViewHolder(view: View) : RecyclerView.ViewHolder(view) {
        var tvSongName: TextView
        var tvSongArtist: TextView
        var tvSongDuration: TextView
        /**
         * The tap target is this RelativeLayout inside the row, not itemView, so taps land only
         * where this view sits.
         */
        var cvMusicTap: RelativeLayout

        init {
            tvSongName = view.findViewById(R.id.tvSongName)
            tvSongArtist = view.findViewById(R.id.tvSongArtist)
            tvSongDuration = view.findViewById(R.id.tvSongDuration)
            cvMusicTap = view.findViewById(R.id.cvMusicTap)
        }
    }
}
