/*
 * Shows the list of music folders as the library screen. onViewCreated calls initViews, which sets
 * up the toolbar, creates a FolderAdapter, creates a presenter and then asks it to load folders.
 * Loaded folders reach the list through showFolders. Tapping a folder starts a
 * FolderDetailFragment for that folder's path. A Flurry event is logged each time the view is
 * built, and the presenter is detached in onDestroyView.
 */
package com.weldavo.flashlight.fragment

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.recyclerview.widget.LinearLayoutManager
import com.weldavo.flashlight.R
import com.weldavo.flashlight.adapter.FolderAdapter
import com.weldavo.flashlight.entity.MusicFolder
import com.weldavo.flashlight.presenter.MusicLibraryMvpView
import com.weldavo.flashlight.presenter.MusicLibraryPresenter
import com.weldavo.flashlight.util.FlurryUtil
import androidx.appcompat.widget.Toolbar
import androidx.recyclerview.widget.RecyclerView
import me.yokeyword.fragmentation.SupportFragment

class MusicLibraryFragment : SupportFragment(), MusicLibraryMvpView {
	
	private lateinit var presenter: MusicLibraryPresenter
	private lateinit var adapter: FolderAdapter
	private val toolbar: Toolbar get() = requireView().findViewById(R.id.toolbar)
	private val recyclerView: RecyclerView get() = requireView().findViewById(R.id.recyclerView)

	override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
		return inflater.inflate(R.layout.fragment_music_library, container, false)
	}

	private fun setupToolbar() {
		toolbar.setTitle(R.string.title_music_library)
		toolbar.setNavigationIcon(R.drawable.ic_menu_white_24dp)
		toolbar.setNavigationOnClickListener { pop() }
	}

	private fun initViews() {
		setupToolbar()

		recyclerView.layoutManager = LinearLayoutManager(_mActivity)
		// The click handler passes only folder.folderPath on, so the detail screen rebuilds
		// everything else from that path.
		adapter = FolderAdapter { folder ->
			start(FolderDetailFragment.newInstance(folder.folderPath))
		}
		recyclerView.adapter = adapter
		
		presenter = MusicLibraryPresenter(_mActivity, this)
		// This call comes after the adapter is assigned, because showFolders writes into the
		// lateinit adapter.
		presenter.loadMusicFolders()

		// This runs inside initViews, so the event is logged on every onViewCreated, not just once
		// per fragment instance.
		FlurryUtil.logEvent("MusicLibraryFragment")
	}

	override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
		super.onViewCreated(view, savedInstanceState)
		
		initViews()
	}

	override fun showFolders(folders: List<MusicFolder>) {
		adapter.setFolders(folders)
	}
	
	override fun onDestroyView() {
		super.onDestroyView()
		// A new presenter is created on each onViewCreated, so this call detaches the one made for
		// the view now being destroyed.
		presenter.detachView()
	}
	
	companion object {
		
		fun newInstance(): MusicLibraryFragment {
			// The arguments Bundle stays empty; the screen takes no parameters.
			val args = Bundle()

			val fragment = MusicLibraryFragment()
			fragment.arguments = args
			return fragment
		}
	}
}
