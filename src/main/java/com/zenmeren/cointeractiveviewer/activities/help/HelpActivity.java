/*
 * Shows the help pages for a library in a swipeable ViewFlow with a circle indicator, choosing
 * pages by screen orientation. The library comes from a LibraryLoadInfo extra in onCreate.
 * refreshData runs on every resume and on configuration changes. It repopulates the adapter for
 * the current orientation and switches between the pages and a default image.
 */
package com.zenmeren.cointeractiveviewer.activities.help;

import android.content.res.Configuration;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;

import com.zenmeren.cointeractiveviewer.R;
import com.zenmeren.cointeractiveviewer.activities.ActionBarBaseActivity;
import com.zenmeren.cointeractiveviewer.activities.help.adapter.HelpViewFlowAdapter;
import com.zenmeren.cointeractiveviewer.model.library.Library;
import com.zenmeren.cointeractiveviewer.model.library.LibraryLoadInfo;
import com.zenmeren.commons.i18n.I18nUtils;
import com.zenmeren.genericviewflow.CircleFlowIndicator;
import com.zenmeren.genericviewflow.ViewFlow;

public class HelpActivity extends ActionBarBaseActivity {

	/**
	 * Intent extra key for the LibraryLoadInfo parcel; the intent must carry it, since
	 * getCachedLibrary is called without a null check.
	 */
	public static final String EXTRA_LIBRARY_LOAD_INFO = "EXTRA_LIBRARY_LOAD_INFO";
	private ViewFlow m_vfHelp;
	private CircleFlowIndicator m_vfHelpIndicator;
	private Library m_Library;
	private ImageView m_ivDefaultImage;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_help);	
		setActionBarTitle(I18nUtils.getTranslatedResource(R.string.TR_AYUDA));
		setUpButton(true);
		m_vfHelp = findViewById(R.id.help_viewflow);
		HelpViewFlowAdapter lAdapter = new HelpViewFlowAdapter(this);
		m_vfHelp.setAdapter(lAdapter);
		m_vfHelpIndicator = findViewById(R.id.help_viewflow_indicator);
		m_vfHelp.setFlowIndicator(m_vfHelpIndicator);
		m_ivDefaultImage = findViewById(R.id.help_viewflow_default_image);
		LibraryLoadInfo lLoadInfo = getIntent().getParcelableExtra(EXTRA_LIBRARY_LOAD_INFO);
		m_Library = lLoadInfo.getCachedLibrary();
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		// Android calls this only for configuration changes the activity declares it handles; the
		// pages are reloaded for the new orientation.
		refreshData(newConfig.orientation);
	}

	@Override
	public void onResume() {
		super.onResume();
		Configuration lConfig = getResources().getConfiguration();
		refreshData(lConfig.orientation);
	}
	
	/**
	 * Visibility follows the page count: with 0 pages the default image shows and the indicator is
	 * invisible; with 1 page the image is gone and the indicator stays invisible; with 3 pages the
	 * indicator becomes visible.
	 */
	private void refreshData(int aOrientation) {
		HelpViewFlowAdapter lAdapter = (HelpViewFlowAdapter) m_vfHelp.getAdapter();
		if (lAdapter == null) {
			lAdapter = new HelpViewFlowAdapter(HelpActivity.this);
			m_vfHelp.setAdapter(lAdapter);
		}
		// Pages are chosen from both the orientation passed in and the library, so the same
		// library can show different help in portrait and landscape.
		lAdapter.populateAdapter(aOrientation, m_Library);
		lAdapter.notifyDataSetChanged();
		if (lAdapter.getCount() == 0) {
			// si no hay datos, 
			// poner la imagen por defecto y dejar invisible al indicador.
			m_ivDefaultImage.setVisibility(View.VISIBLE);
			m_vfHelpIndicator.setVisibility(View.INVISIBLE);
		} else {
			m_ivDefaultImage.setVisibility(View.GONE);
			if (lAdapter.getCount() > 1) {
				m_vfHelpIndicator.setVisibility(View.VISIBLE);
			} else {
				m_vfHelpIndicator.setVisibility(View.INVISIBLE);
			}
		}

	}
	
	/* 	Implementación de Activity
	 *  ================================================
	 */
	
	@Override
	public Library getCurrentLibrary() {
		return m_Library;
	}

}
