/*
 * Shows help images in a list-style widget, one image per item. populateAdapter fills a list of
 * file paths from the library's horizontal or vertical image containers, chosen by orientation.
 * getView inflates an item view holding one ImageView, or reuses a recycled one, and decodes the
 * file at each path into it. The path list is the only state that population and rendering share,
 * so populateAdapter must run before any image appears, and each call replaces the previous paths.
 */
package com.zenmeren.cointeractiveviewer.activities.help.adapter;

import android.content.Context;
import android.content.res.Configuration;
import android.graphics.BitmapFactory;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ImageView.ScaleType;

import com.zenmeren.cointeractiveviewer.R;
import com.zenmeren.cointeractiveviewer.model.ImageContainer;
import com.zenmeren.cointeractiveviewer.model.library.Library;
import com.zenmeren.commons.utils.StringUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class HelpViewFlowAdapter extends BaseAdapter
{
	private Context m_context;
	/**
	 * Image file paths in display order; getCount, getItem, getItemId and getView all index into
	 * this list by position.
	 */
	private ArrayList<String> m_alImages;
	
// ___________________________________________________________________________________________________
// ____________________________ CONSTRUCTORES ____________________________________
// ___________________________________________________________________________________________________
	
	public HelpViewFlowAdapter(Context c)
	{
		this.m_alImages = new ArrayList<String>();
		this.m_context = c;
	}
	
// ___________________________________________________________________________________________________
// ____________________________ POBLAMOS ADAPTER ____________________________________
// ___________________________________________________________________________________________________
	
	public void populateAdapter(int orientation, Library lib)
	{
		// Clearing first makes each call a full replacement, so switching orientation never mixes
		// the horizontal and vertical sets.
		m_alImages.clear();
		
		//Horizontal
		if(orientation == Configuration.ORIENTATION_LANDSCAPE)
		{
			List<ImageContainer> images = lib.getHorizontalInfoImageContainers();
			for(ImageContainer ic : images)
				m_alImages.add(ic.getPath());
		}
		//Vertical
		else
		{
			// Reached for every orientation value other than landscape, including portrait and
			// undefined, so the vertical set is the default.
			List<ImageContainer> images = lib.getVerticalInfoImageContainers();
			for(ImageContainer ic : images)
				m_alImages.add(ic.getPath());
		}
	}

// ___________________________________________________________________________________________________
// _______________________________ GETTERS _________________________________________
// ___________________________________________________________________________________________________
	
 	public int getCount()
 	{
		return m_alImages.size();
	}

 	public Object getItem(int posicion)
 	{
		return m_alImages.get(posicion);
	}

 	public long getItemId(int posicion)
 	{
		// The id is the path's hash code, so equal paths give equal ids.
		return this.m_alImages.get(posicion).hashCode();
	}
	
// ___________________________________________________________________________________________________
// ______________________________ VIEW ___________________________________________
// ___________________________________________________________________________________________________

	public View getView(int position, View convertView, ViewGroup parent) 
	{
		 // A recycled convertView is reused only when its tag is a HelpImageHolder; a null view or
		 // one tagged otherwise falls through to a fresh inflate.
		 View vi = convertView;
		 HelpImageHolder holder;
		
		 //Usamos una cache para reaprovechar las vistas.
		 if ((vi != null) && (vi.getTag() instanceof HelpImageHolder)) 
		 {
		      holder = (HelpImageHolder) vi.getTag();
		 } 
		 else 
		 {
			LayoutInflater inflater = (LayoutInflater)this.m_context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			vi = inflater.inflate(R.layout.item_help_viewflow_item, null);
		    
		    holder = new HelpImageHolder();	  
		    holder.imagen = vi.findViewById(R.id.help_item_imagen);
		    // The image is forced to fill its frame, and FIT_CENTER scales the whole picture to
		    // fit inside it while keeping its aspect ratio.
		    holder.imagen.setLayoutParams(new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT,FrameLayout.LayoutParams.MATCH_PARENT));
		    holder.imagen.setScaleType(ScaleType.FIT_CENTER);
		    
		    // Storing the holder as the tag lets later calls for this view skip findViewById.
		    vi.setTag(holder);
		 }
		 
		 //Obtenemos el path de la imagen
		 String localPath = (String) this.getItem(position);
		 // With an empty path the ImageView is left as it was, so a recycled view keeps whatever
		 // image it showed before.
		 if(!StringUtils.isEmpty(localPath))
		 {
			 File locaImageFile = new File(localPath);
			 if(locaImageFile.exists()) 
			 {
				 // If decoding runs out of memory, or if the file does not exist, the img_connect
				 // drawable is shown instead.
				 try {
					 holder.imagen.setImageBitmap(BitmapFactory.decodeFile(locaImageFile.getAbsolutePath()));
				 } catch(OutOfMemoryError e) {
					 holder.imagen.setImageResource(R.drawable.img_connect);
				 }
			 }
			 else {
				 holder.imagen.setImageResource(R.drawable.img_connect);
			 }
		 }
		 
		 return vi;
	}
	
	/**
	 * Caches the item's ImageView so that a recycled view needs no lookup.
	 */
	private static class HelpImageHolder 
	{
		ImageView imagen;
	}

}
