/*
 * Shows the songs inside one folder, whose path is passed to newInstance and used both as the
 * toolbar title and as the presenter's load request. The path is kept in a @State field, so
 * StateSaver writes it out in onSaveInstanceState and restores it in onCreate, before
 * onViewCreated reads it. onViewCreated builds the adapter first and then the presenter, because
 * loaded songs arrive through showSongs, which writes straight into the adapter. Tapping a row
 * plays the whole list from that position, and the presenter is detached when the view is torn
 * down.
 */
package com.weldavo.flashlight.fragment

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.recyclerview.widget.LinearLayoutManager
import com.evernote.android.state.State
import com.evernote.android.state.StateSaver
import com.weldavo.flashlight.R
import com.weldavo.flashlight.adapter.SongAdapter
import com.weldavo.flashlight.entity.Playlist
import com.weldavo.flashlight.entity.Song
import com.weldavo.flashlight.presenter.FolderDetailMvpView
import com.weldavo.flashlight.presenter.FolderDetailPresenter
import com.weldavo.flashlight.service.MusicServiceHelper
import androidx.appcompat.widget.Toolbar
import androidx.recyclerview.widget.RecyclerView
import me.yokeyword.fragmentation.SupportFragment
import org.apache.commons.io.FilenameUtils

class FolderDetailFragment : SupportFragment(), FolderDetailMvpView {
	
	private lateinit var presenter: FolderDetailPresenter
	private lateinit var adapter: SongAdapter
	/**
	 * Each access runs a fresh findViewById, and requireView throws if it is used before
	 * onCreateView returns or after the view is destroyed.
	 */
	private val toolbar: Toolbar get() = requireView().findViewById(R.id.toolbar)
	private val recyclerView: RecyclerView get() = requireView().findViewById(R.id.recyclerView)
	
	/**
	 * This field starts empty and is set only by newInstance or by StateSaver's restore; it is not
	 * stored in the fragment arguments.
	 */
	@State
	var folderPath: String = ""
	
	companion object {
		
		fun newInstance(folderPath: String): FolderDetailFragment {
			val fragment = FolderDetailFragment()
			fragment.folderPath = folderPath
			return fragment
		}
	}

	private fun setupToolbar() {
		// Title is derived from the path through FilenameUtils.getName, which stays blank while
		// folderPath is still empty.
		toolbar.title = FilenameUtils.getName(folderPath)
		toolbar.setNavigationIcon(R.drawable.ic_arrow_back_white_24dp)
		toolbar.setNavigationOnClickListener { pop() }
	}

	override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
		return inflater.inflate(R.layout.fragment_folder_detail, container, false)
	}

	override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
		super.onViewCreated(view, savedInstanceState)
		
		setupToolbar()
		
		// The lambda reads adapter.songs when the row is tapped, so playback uses whatever list
		// the adapter holds at that moment, with the tapped position as the start index.
		adapter = SongAdapter { position -> MusicServiceHelper.startPlayback(_mActivity, Playlist(adapter.songs, position)) }
		recyclerView.layoutManager = LinearLayoutManager(_mActivity)
		recyclerView.adapter = adapter
		
		presenter = FolderDetailPresenter(_mActivity, this)
		// The adapter must already be assigned here, since showSongs calls adapter.setSongs and
		// the lateinit field would throw if it were unset.
		presenter.loadAllSongInFolder(folderPath)
	}

	override fun showSongs(songs: List<Song>) {
		adapter.setSongs(songs)
	}

	override fun onCreate(savedInstanceState: Bundle?) {
		super.onCreate(savedInstanceState)
		// Restoring here, in onCreate, puts the saved folderPath back before onViewCreated uses it
		// for the title and the load.
		StateSaver.restoreInstanceState(this, savedInstanceState)
	}

	override fun onDestroyView() {
		super.onDestroyView()
		presenter.detachView()
	}

	override fun onSaveInstanceState(outState: Bundle) {
		super.onSaveInstanceState(outState)
		StateSaver.saveInstanceState(this, outState)
	}
}
