package com.zenmeren.cointeractiveviewer.model.pageitem;

import android.view.View;

import com.zenmeren.cointeractiveviewer.model.LayoutNumericValueType;
import com.zenmeren.cointeractiveviewer.model.LayoutNumericValueWrapper;
import com.zenmeren.cointeractiveviewer.model.Rectangle;
import com.zenmeren.cointeractiveviewer.model.Size;
import com.zenmeren.cointeractiveviewer.model.interactivecatalog.actions.ActionEventType;
import com.zenmeren.cointeractiveviewer.model.interactivecatalog.actions.BaseCatalogAction;
import com.zenmeren.cointeractiveviewer.model.interactivecatalog.actions.GoToNextViewAction;
import com.zenmeren.cointeractiveviewer.model.interactivecatalog.actions.GoToPreviousViewAction;
import com.zenmeren.cointeractiveviewer.model.io.ConditionalProperty;
import com.zenmeren.cointeractiveviewer.utils.COAppI18n;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * Common data for an item placed on a page: id, layout constraints, actions per event, languages
 * and device types. equals and hashCode use itemId only, so two items with null ids compare equal.
 */
public class BasePageItem {

	private Long itemId;
	private String itemName;
	private String logicalName;
	private HashMap<ActionEventType, ArrayList<BaseCatalogAction>> actionsForEvent = new HashMap<ActionEventType, ArrayList<BaseCatalogAction>>();
	private LayoutNumericValueWrapper left;
	private LayoutNumericValueWrapper top;
	private LayoutNumericValueWrapper right;
	private LayoutNumericValueWrapper bottom;
	private LayoutNumericValueWrapper width;
	private LayoutNumericValueWrapper height;
	private ArrayList<String> languages = new ArrayList<String>();
	/**
	 * Built on first call to getLanguageCodes and then cached. Later changes to languages are not
	 * reflected.
	 */
	private ArrayList<String> languageCodes;
	private boolean hidden;
	private ArrayList<String> deviceTypes = new ArrayList<String>();
	private ArrayList<ConditionalProperty> conditionalProperties = new ArrayList<ConditionalProperty>();
	/**
	 * Stays 0 until setScale is called.
	 */
	private float scale;
	
	public LayoutNumericValueWrapper getLeft() {
		return left;
	}
	public void setLeft(LayoutNumericValueWrapper left) {
		this.left = left;
	}
	public LayoutNumericValueWrapper getTop() {
		return top;
	}
	public void setTop(LayoutNumericValueWrapper top) {
		this.top = top;
	}
	public LayoutNumericValueWrapper getRight() {
		return right;
	}
	public void setRight(LayoutNumericValueWrapper right) {
		this.right = right;
	}
	public LayoutNumericValueWrapper getBottom() {
		return bottom;
	}
	public void setBottom(LayoutNumericValueWrapper bottom) {
		this.bottom = bottom;
	}
	public LayoutNumericValueWrapper getWidth() {
		return width;
	}
	public void setWidth(LayoutNumericValueWrapper width) {
		this.width = width;
	}
	public LayoutNumericValueWrapper getHeight() {
		return height;
	}
	public void setHeight(LayoutNumericValueWrapper height) {
		this.height = height;
	}
	public Long getItemId() {
		return itemId;
	}
	public void setItemId(Long itemId) {
		this.itemId = itemId;
	}

	public String getItemName() {
		return itemName;
	}
	public void setItemName(String itemName) {
		this.itemName = itemName;
	}
	public String getLogicalName() {
		return logicalName;
	}
	public void setLogicalName(String logicalName) {
		this.logicalName = logicalName;
	}

	public HashMap<ActionEventType, ArrayList<BaseCatalogAction>> getActionsForEvent() {
		return actionsForEvent;
	}
	public void setActionsForEvent(HashMap<ActionEventType, ArrayList<BaseCatalogAction>> actionsForEvent) {
		this.actionsForEvent = actionsForEvent;
	}
	public ArrayList<String> getLanguages() {
		return languages;
	}
	public void setLanguages(ArrayList<String> languages) {
		this.languages = languages;
	}	
	public boolean isHidden() {
		return hidden;
	}	
	public void setHidden(boolean hidden) {
		this.hidden = hidden;
	}	
	public ArrayList<String> getDeviceTypes() {
		return deviceTypes;
	}
	public void setDeviceTypes(ArrayList<String> deviceTypes) {
		this.deviceTypes = deviceTypes;
	}

	/**
	 * True when any constraint is set. Subclasses use this to fall back to their image size at the
	 * origin.
	 */
	public boolean hasLayoutValues() {
		return (this.left != null) || (this.top != null) || (this.right != null) || (this.bottom != null) || (this.width != null) || (this.height != null);
	}
	
	public boolean hasActions() {
		return (actionsForEvent.size() > 0);
	}
	
	/**
	 * Looks through the actions of every event and stops at the first match.
	 */
	public boolean hasPreviousOrNextViewActions() {
		for (ArrayList<BaseCatalogAction> actions : actionsForEvent.values()) {
			for (BaseCatalogAction action : actions) {
				if ((action instanceof GoToPreviousViewAction) ||
						(action instanceof GoToNextViewAction)) {
					return true;
				}
			}
		}
		return false;
	}

	public boolean hasPreviousViewActions() {
		for (ArrayList<BaseCatalogAction> actions : actionsForEvent.values()) {
			for (BaseCatalogAction action : actions) {
				if (action instanceof GoToPreviousViewAction) {
					return true;
				}
			}
		}
		return false;
	}

	public boolean hasNextViewActions() {
		for (ArrayList<BaseCatalogAction> actions : actionsForEvent.values()) {
			for (BaseCatalogAction action : actions) {
				if (action instanceof GoToNextViewAction) {
					return true;
				}
			}
		}
		return false;
	}
	
	public Rectangle calculateLayoutForContainer(View containerView) {
		// A zero default size means a missing width or height resolves to 0.
		return calculateLayoutForContainer(containerView, Size.getZeroSize());
	}

	/**
	 * Resolves the item's rectangle inside the container. left wins over right, and top wins over
	 * bottom. ABSOLUTE values are used as is, and PERCENTAGE values are percents (0-100) of the
	 * container size. A constraint of any other type is ignored and the default is kept.
	 */
	public Rectangle calculateLayoutForContainer(View containerView, Size defaultSize) {

		int lX = 0;
		int lY = 0;
		int lWidth = defaultSize.getWidth();
		int lHeight = defaultSize.getHeight();
		
		//Las variables l hacen referencia al rectángulo final que se pintará para el item


		if (left != null) {
			if (left.getType().equals(LayoutNumericValueType.ABSOLUTE)) {
				lX = left.getValue();
			}
			else if (left.getType().equals(LayoutNumericValueType.PERCENTAGE)) {
				lX = (int)(left.getValue()*containerView.getWidth()/100f);
			}
		}
		else if (right != null) {
			if (right.getType().equals(LayoutNumericValueType.ABSOLUTE)) {
				lX = containerView.getWidth() - right.getValue();//Si el contenedor tiene el tamaño mínimo, la this posición es 0; si tiene un tamaño mayor, el margen derecho se conserva
			}
			else if (right.getType().equals(LayoutNumericValueType.PERCENTAGE)) {
				// Example: with a container 1000 wide and right 200 ABSOLUTE, x is 800.
				lX = containerView.getWidth() - (int)(right.getValue()*containerView.getWidth()/100f);
			}
		}

		if (top != null) {
			if (top.getType().equals(LayoutNumericValueType.ABSOLUTE)) {
				lY = top.getValue();
			}
			else if (top.getType().equals(LayoutNumericValueType.PERCENTAGE)) {
				lY = (int)(top.getValue()*containerView.getHeight()/100f);
			}
		} 
		else if (bottom != null) {
			if (bottom.getType().equals(LayoutNumericValueType.ABSOLUTE)) {
				lY = containerView.getHeight() - bottom.getValue();//Si el contenedor tiene el tamaño mínimo, la this posición es 0; si tiene un tamaño mayor, el margen bottom se conserva
			}
			else if (bottom.getType().equals(LayoutNumericValueType.PERCENTAGE)) {
				lY = containerView.getHeight() - (int)(bottom.getValue()*containerView.getHeight()/100f);
			}
		}

		// An explicit width overrides the span between left and right.
		if (width != null) {
			if (width.getType().equals(LayoutNumericValueType.ABSOLUTE)) {
				lWidth = width.getValue();
			}
			else if (width.getType().equals(LayoutNumericValueType.PERCENTAGE)) {
				lWidth = (int)(width.getValue()*containerView.getWidth()/100f);
			}
		}
		else if (left != null && right != null) {//No hay ancho definido, pero sí izquierda y derecha
			if (right.getType().equals(LayoutNumericValueType.ABSOLUTE)) {
				lWidth = containerView.getWidth() - right.getValue() - lX;//Si el contenedor tiene el tamaño mínimo, el ancho de la vista es la posición left; si es mayor, el margen derecho se conserva
			}
			else if (right.getType().equals(LayoutNumericValueType.PERCENTAGE)) {
				lWidth = containerView.getWidth() - (int)(right.getValue()*containerView.getWidth()/100f) - lX;
			}
		}

		if (height != null) {
			if (height.getType().equals(LayoutNumericValueType.ABSOLUTE)) {
				lHeight = height.getValue();
			}
			else if (height.getType().equals(LayoutNumericValueType.PERCENTAGE)) {
				lHeight = (int)(height.getValue()*containerView.getHeight()/100f);
			}
		} 
		else if (top != null && bottom != null) {//No hay alto definido, pero sí top y bottom
			if (bottom.getType().equals(LayoutNumericValueType.ABSOLUTE)) {
				lHeight = containerView.getHeight() - bottom.getValue() - lY;//Si el contenedor tiene el tamaño mínimo, el alto de la vista es la posición top; si es mayor, el margen bottom se conserva
			}
			else if (bottom.getType().equals(LayoutNumericValueType.PERCENTAGE)) {
				lHeight = containerView.getHeight() - (int)(bottom.getValue()*containerView.getHeight()/100f) - lY;
			}
		}

		return new Rectangle(lX, lY, lWidth, lHeight);
	}
	
	public boolean isPersistent() {
		return false;
	}

	public ArrayList<ConditionalProperty> getConditionalProperties() {
		return conditionalProperties;
	}

	public void setConditionalProperties(ArrayList<ConditionalProperty> conditionalProperties) {
		this.conditionalProperties = conditionalProperties;
	}

	public float getScale() {
		return scale;
	}

	public void setScale(float _scale) {
		this.scale = _scale;
	}

	/**
	 * Resolved once. An empty list, or an ALL entry, expands to every translated language.
	 * Example: [es, ALL] gives es followed by all translated codes, so a code can appear twice.
	 */
	public ArrayList<String> getLanguageCodes() {
		if (languageCodes == null) {
			languageCodes = new ArrayList<String>();
			if (getLanguages().size() == 0) {
				languageCodes.addAll(COAppI18n.getTranslatedLanguages()); //La vista sirve para todos los idiomas (hay crear rec xml values--language_code y values en default tmb)
			}
			else {
				//La vista está especificada para unos idiomas en particular
				for (String languageCode : getLanguages()) {
					//Detectar "ALL" entre los idiomas de la vista para que sirva en todos
					if (languageCode.equals("ALL")) {
						languageCodes.addAll(COAppI18n.getTranslatedLanguages()); //La vista sirve para todos los idiomas (hay crear rec xml values--language_code y values en default tmb)									
					}
					else {
						languageCodes.add(languageCode);
					}
				}

			}
		}
		return languageCodes;
		
	}

	/**
	 * Depends only on itemId, matching equals. Changing itemId while the item is a key in a hash
	 * map or set makes it unreachable there.
	 */
	@Override
	public int hashCode() {
		final int prime = 31;
		int result = 1;
		result = prime * result
				+ ((itemId == null) ? 0 : itemId.hashCode());
		return result;
	}

	@Override
	public boolean equals(Object obj) {
		if (this == obj)
			return true;
		if (obj == null)
			return false;
		// Exact class match, so items of different subclasses never compare equal, even with the
		// same id.
		if (getClass() != obj.getClass())
			return false;
		BasePageItem other = (BasePageItem) obj;
		if (itemId == null) {
			if (other.itemId != null)
				return false;
		} else if (!itemId.equals(other.itemId))
			return false;
		return true;
	}
	
	
}
