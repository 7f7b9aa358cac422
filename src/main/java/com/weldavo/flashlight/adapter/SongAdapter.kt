/*
 * Shows songs in a RecyclerView with title, artist, album and album art per row, and forwards row
 * taps to the constructor callback as positions. setSongs swaps the whole backing list and rebinds
 * every row. The songs field is public, so a caller that edits it directly must notify the adapter
 * itself.
 */
package com.weldavo.flashlight.adapter

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.appcompat.widget.AppCompatImageView
import androidx.recyclerview.widget.RecyclerView
import com.weldavo.flashlight.R
import com.weldavo.flashlight.entity.Song
import com.weldavo.flashlight.util.extension.loadImage

class SongAdapter(private val onSongItemClick:(position: Int) -> Unit) : RecyclerView.Adapter<RecyclerView.ViewHolder>() {

    val songs: MutableList<Song> = ArrayList()

    private fun getSong(position: Int): Song = songs[position]

    override fun getItemCount(): Int =
            songs.size

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        val inflater = LayoutInflater.from(parent.context)
        val view = inflater.inflate(R.layout.item_music, parent, false)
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
            // The position is read when tapped, not captured at bind time, so a recycled holder
            // reports its current row.
            itemView.setOnClickListener{ onSongItemClick(adapterPosition) }
            itemView.findViewById<TextView>(R.id.durationTextView)
                    .text = data.album
            itemView.findViewById<TextView>(R.id.artistName)
                    .text = data.artist
            itemView.findViewById<TextView>(R.id.songName)
                    .text = data.title

            // Every bind passes this song's albumArtUri to loadImage, so a recycled row is handed
            // the new song's art along with its texts.
            val img = itemView.findViewById<AppCompatImageView>(R.id.songImage)
            img.loadImage(data.albumArtUri)
        }
    }

}
