package com.zenmeren.cointeractiveviewer.model.pageitem;

import android.view.View;

import com.zenmeren.cointeractiveviewer.model.ImageContainer;
import com.zenmeren.cointeractiveviewer.model.Rectangle;
import com.zenmeren.cointeractiveviewer.model.Size;

import java.util.ArrayList;

public class PageTouchImageSequenceItem extends BasePageItem {
	
	private ArrayList<ImageContainer> imageContainers;
	private boolean loop;
	
	public PageTouchImageSequenceItem() {
		this.imageContainers = new ArrayList<ImageContainer>();
	}
	
	/**
	 * @return the imageContainers
	 */
	public ArrayList<ImageContainer> getImageContainers() {
		return imageContainers;
	}

	/**
	 * @param imageContainers the imageContainers to set
	 */
	public void setImageContainers(ArrayList<ImageContainer> imageContainers) {
		this.imageContainers = imageContainers;
	}

	/**
	 * @return the loop
	 */
	public boolean isLoop() {
		return loop;
	}

	/**
	 * @param loop the loop to set
	 */
	public void setLoop(boolean loop) {
		this.loop = loop;
	}

	public Rectangle calculateLayoutForContainer(View containerView) {
		Rectangle rectangle = null;
		// An empty sequence has no layout, so null is returned.
		if (imageContainers.size() == 0) {
			return rectangle;			
		}
		// The first image sizes the whole sequence, whichever image is active.
		ImageContainer mainImgContainer = imageContainers.get(0);
		//El item determina el tamaño y la posición de la imagen activa de la secuencia, por lo que tengo que calcular el tamaño y la posición en el contenedor en función del tamaño de la primera imagen
		Size imageSize = null;
		// The explicit width and height are used only when both are present. Otherwise the
		// container's own size applies.
		if ((mainImgContainer.getWidth() != null) && (mainImgContainer.getHeight() != null)) {
			imageSize = new Size(mainImgContainer.getWidth(), mainImgContainer.getHeight());
		}
		else {
			imageSize = mainImgContainer.getSize();
		}
		// With no constraints the item sits at the origin at the image size. Otherwise that size
		// fills in any missing width or height.
		if (!hasLayoutValues()) {
			return new Rectangle(0, 0, imageSize.getWidth(), imageSize.getHeight());
		}
		else {
			return super.calculateLayoutForContainer(containerView, new Size(imageSize.getWidth(), imageSize.getHeight()));	
		}
	}
}
