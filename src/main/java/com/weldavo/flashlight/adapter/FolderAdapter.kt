/*
 * Displays music folders in a RecyclerView, one row per MusicFolder, and reports a tapped folder
 * through the constructor callback. setFolders replaces the whole backing list and redraws every
 * row. Each FolderViewHolder looks its folder up in that same list when clicked, so clicks match
 * what is shown only while setFolders is the sole writer.
 */
package com.weldavo.flashlight.adapter

import android.annotation.SuppressLint
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.weldavo.flashlight.R
import com.weldavo.flashlight.entity.MusicFolder
import org.apache.commons.io.FilenameUtils

class FolderAdapter(private val onItemClicked: (MusicFolder) -> Unit) : RecyclerView.Adapter<RecyclerView.ViewHolder>() {

  private val folders: MutableList<MusicFolder> = ArrayList()

  private fun getFolderAt(position: Int): MusicFolder =
    folders[position]

  override fun getItemCount(): Int =
    folders.size

  override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
    val inflater = LayoutInflater.from(parent.context)
    val view = inflater.inflate(R.layout.item_folder, parent, false)
    return FolderViewHolder(view)
  }

  override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
    (holder as FolderViewHolder).bind(folders[position])
  }

  /**
   * data must not be null. The list is cleared, refilled and every row is rebound.
   */
  fun setFolders(data: List<MusicFolder>?) {
    folders.clear()
    folders.addAll(data!!)
    notifyDataSetChanged()
  }

  internal inner class FolderViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {

    @SuppressLint("SetTextI18n")
    fun bind(data: MusicFolder) {
      // The position is read when the click happens rather than at bind time, so a recycled holder
      // reports the folder it currently shows.
      itemView.setOnClickListener { onItemClicked(getFolderAt(adapterPosition)) }

      // For "/storage/Music/Rock" the name shows "Rock" and the parent line shows
      // "/storage/Music".
      itemView.findViewById<TextView>(R.id.folderName).text = FilenameUtils.getName(data.folderPath)
      itemView.findViewById<TextView>(R.id.parentPath).text = FilenameUtils.getFullPathNoEndSeparator(data.folderPath)
      // Counts of 0 and 1 read "file" and anything higher reads "files", e.g. "1 file", "3 files".
      itemView.findViewById<TextView>(R.id.songNumber).text =
        "${data.songCount} ${if (data.songCount <= 1) "file" else "files"}"
    }
  }
}
