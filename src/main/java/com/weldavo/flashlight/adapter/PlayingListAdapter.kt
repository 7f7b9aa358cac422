/*
 * Lists the songs of the playing list in a RecyclerView and highlights one row. Taps are reported
 * as row positions, not songs, so the caller resolves the position against the public songs field
 * or its own list. selectedPosition decides the highlight during each bind. Changing it repaints
 * nothing until the caller notifies the adapter, and setSongs rebinds every row with the current
 * value.
 */
package com.weldavo.flashlight.adapter

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.weldavo.flashlight.R
import com.weldavo.flashlight.entity.Song
import com.weldavo.flashlight.util.extension.getColorCompat

class PlayingListAdapter(private val onSongItemClick:(position: Int) -> Unit) : RecyclerView.Adapter<RecyclerView.ViewHolder>() {

    val songs: MutableList<Song> = ArrayList()
    /**
     * -1 matches no row, so nothing is highlighted.
     */
    var selectedPosition = -1

    private fun getSong(position: Int): Song = songs[position]

    override fun getItemCount(): Int =
            songs.size

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        val inflater = LayoutInflater.from(parent.context)
        val view = inflater.inflate(R.layout.item_music_with_index, parent, false)
        return MyViewHolder(view)
    }

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        (holder as MyViewHolder).bind(getSong(position))
    }

    fun setSongs(data: List<Song>) {
        songs.clear()
        songs.addAll(data)
        notifyDataSetChanged()
    }

    internal inner class MyViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        fun bind(data: Song) {
            itemView.setOnClickListener{
                // The position is read at click time, so it follows the row the holder is
                // currently bound to.
                onSongItemClick(adapterPosition)
            }
            itemView.findViewById<TextView>(R.id.durationTextView).text = data.album
            itemView.findViewById<TextView>(R.id.artistName).text = data.artist
            itemView.findViewById<TextView>(R.id.songName).text = data.title

            // Rows are recycled, so the else branch must clear a highlight left by an earlier
            // bind. Without it the colour would reappear on unrelated rows.
            if(selectedPosition == adapterPosition) {
                val bkColor = itemView.context.getColorCompat(R.color.selectedSong)
                itemView.setBackgroundColor(bkColor)
            } else {
                itemView.setBackgroundResource(R.drawable.transparent_background)
            }
        }
    }

}
