/*
 * Catalog actions change variables through set, add and subtract, which store the value under
 * getKey and then push it to that variable's listeners. Values are keyed by scoped name but
 * listeners by Variable identity, so variable objects from two parses share a value but not
 * listeners. Storage and listener lists are touched under the instance lock, while listeners run
 * after it is released, on a copied list, so they may call back into the manager.
 */
package com.zenmeren.cointeractiveviewer.io;

import com.zenmeren.cointeractiveviewer.model.interactivecatalog.CatalogPage;
import com.zenmeren.cointeractiveviewer.model.interactivecatalog.InteractiveCatalog;
import com.zenmeren.cointeractiveviewer.model.io.Variable;
import com.zenmeren.cointeractiveviewer.model.library.LibraryCatalog;
import com.zenmeren.commons.utils.LogUtils;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;

/**
 * Keeps the values of the "intelligent object" variables and tells the listeners of a variable
 * when its value changes. A value is stored under the variable's scope (the page, catalog or
 * library that declares it) and name, so it survives pages being parsed again.
 */
public class IOManager {

	private static IOManager instance;

	private IOMemoryStorage storage = new IOMemoryStorage();
	/** Listeners by variable object; a variable without listeners has no entry. */
	private final Map<Variable, List<IOVariableListener>> variableListeners = new IdentityHashMap<Variable, List<IOVariableListener>>();

	public static synchronized IOManager getInstance() {
		if (instance == null)
			instance = new IOManager();
		return instance;
	}

	public synchronized void setStorage(IOMemoryStorage storage) {
		this.storage = storage;
	}

	/**
	 * Every variable that has listeners, with them.
	 */
	public synchronized Map<Variable, List<IOVariableListener>> getVariableListeners() {
		return variableListeners;
	}

	public synchronized void registerListenerForVariable(IOVariableListener listener, Variable variable) {
		if (listener == null || variable == null)
			return;
		List<IOVariableListener> listeners = variableListeners.get(variable);
		if (listeners == null) {
			listeners = new ArrayList<IOVariableListener>();
			variableListeners.put(variable, listeners);
		}
		if (!listeners.contains(listener))
			listeners.add(listener);
	}

	public synchronized void unregisterListenerForVariable(IOVariableListener listener, Variable variable) {
		if (variable == null)
			return;
		List<IOVariableListener> listeners = variableListeners.get(variable);
		if (listeners != null) {
			listeners.remove(listener);
			// Dropping an empty list keeps the null check in invokeVariableListenersForCatalogPage
			// the only test for having no listeners.
			if (listeners.isEmpty())
				variableListeners.remove(variable);
		}
	}

	/**
	 * The current value, or the initial value while no action has set one.
	 */
	public synchronized String getVariableValueForCatalogPage(Variable variable, CatalogPage catalogPage) {
		if (variable == null)
			return null;
		String value = storage.get(getKey(variable, catalogPage));
		// An empty stored string counts as a value and hides the initial value; only an absent key
		// falls back.
		return value != null ? value : variable.getInitialValue();
	}

	/**
	 * Tells the variable's listeners its current value.
	 */
	public void invokeVariableListenersForCatalogPage(Variable variable, CatalogPage catalogPage) {
		if (variable == null)
			return;
		String value;
		List<IOVariableListener> listeners;
		synchronized (this) {
			// The value is read under the same lock as the listener list, so both belong to one
			// moment.
			value = getVariableValueForCatalogPage(variable, catalogPage);
			List<IOVariableListener> registered = variableListeners.get(variable);
			if (registered == null)
				return;
			// Copied so that listeners run outside the lock and may change registrations during
			// the loop.
			listeners = new ArrayList<IOVariableListener>(registered);
		}
		for (IOVariableListener listener : listeners)
			listener.variableValueChanged(variable, value, catalogPage);
	}

	public void setVariableValueForCatalogPage(Variable variable, String value, CatalogPage catalogPage) {
		if (variable == null) {
			LogUtils.d("IOManager: acción sobre una variable que no existe");
			return;
		}
		synchronized (this) {
			storage.set(getKey(variable, catalogPage), value);
		}
		invokeVariableListenersForCatalogPage(variable, catalogPage);
	}

	/**
	 * Adds value to the variable's number. A value that is not a number leaves the variable as
	 * it is.
	 */
	public void addVariableValueForCatalogPage(Variable variable, String value, CatalogPage catalogPage) {
		changeVariableValueByAmount(variable, value, catalogPage, false);
	}

	public void substractVariableValueForCatalogPage(Variable variable, String value, CatalogPage catalogPage) {
		changeVariableValueByAmount(variable, value, catalogPage, true);
	}

	private void changeVariableValueByAmount(Variable variable, String value, CatalogPage catalogPage, boolean subtract) {
		if (variable == null) {
			LogUtils.d("IOManager: acción sobre una variable que no existe");
			return;
		}
		String result;
		synchronized (this) {
			// An unset variable with a blank or null initial value counts as zero, but a stored
			// value that is not a number stops the change.
			BigDecimal current = toNumber(getVariableValueForCatalogPage(variable, catalogPage), BigDecimal.ZERO);
			BigDecimal amount = toNumber(value, null);
			// current is null only when the stored text is not a number; amount is null when value
			// is blank or not a number.
			if (current == null || amount == null) {
				LogUtils.d("IOManager: valor no numérico para la variable " + variable.getName());
				return;
			}
			BigDecimal sum = subtract ? current.subtract(amount) : current.add(amount);
			// Example: an INTEGER holding 2 plus 1.5 gives 3.5, rounded half up to 4; 2 minus 2.5
			// gives -0.5, rounded to -1.
			if (Variable.VariableType.INTEGER.equals(variable.getType()))
				sum = sum.setScale(0, RoundingMode.HALF_UP);
			// Plain text without trailing zeros: 1.50 plus 1.50 is stored as 3, and 1E+3 becomes
			// 1000, so the result parses back.
			result = sum.stripTrailingZeros().toPlainString();
		}
		// Goes through the normal setter, so listeners hear the new number.
		setVariableValueForCatalogPage(variable, result, catalogPage);
	}

	/**
	 * The number in text; whenEmpty for null or blank text; null when it is not a number.
	 */
	private static BigDecimal toNumber(String text, BigDecimal whenEmpty) {
		if (text == null || text.trim().length() == 0)
			return whenEmpty;
		try {
			// Trimmed, so " 7 " reads as 7; BigDecimal also accepts forms such as 1e3 or +5.
			return new BigDecimal(text.trim());
		} catch (NumberFormatException e) {
			return null;
		}
	}

	/**
	 * "page:&lt;library&gt;_&lt;catalog&gt;:&lt;pageId or number&gt;:name" for a variable the
	 * page declares, "catalog:&lt;library&gt;_&lt;catalog&gt;:name" for one of its catalog, and
	 * "library:&lt;library&gt;:name" otherwise.
	 */
	private static String getKey(Variable variable, CatalogPage catalogPage) {
		InteractiveCatalog catalog = catalogPage == null ? null : catalogPage.getCatalog();
		LibraryCatalog libraryCatalog = catalog == null ? null : catalog.getLibraryCatalog();
		// Without a LibraryCatalog the scope is the catalog id, or the text null when there is no
		// catalog at all.
		String catalogScope = libraryCatalog == null ? String.valueOf(catalog == null ? null : catalog.getCatalogId()) : libraryCatalog.getUniqueCatalogId();
		// The narrowest scope that declares this very object wins: page, then catalog, then
		// library.
		if (catalogPage != null && containsVariable(catalogPage.getVariables(), variable)) {
			// A page without id is keyed by its number, e.g. unique catalog id L_C, page number 4
			// and variable n give page:L_C:4:n.
			String pageScope = catalogPage.getPageId() != null ? catalogPage.getPageId() : String.valueOf(catalogPage.getPageNumber());
			return "page:" + catalogScope + ":" + pageScope + ":" + variable.getName();
		}
		if (catalog != null && containsVariable(catalog.getVariables(), variable))
			return "catalog:" + catalogScope + ":" + variable.getName();
		String libraryId = libraryCatalog == null || libraryCatalog.getLibrary() == null ? null : libraryCatalog.getLibrary().getLibraryId();
		return "library:" + libraryId + ":" + variable.getName();
	}

	private static boolean containsVariable(List<Variable> variables, Variable variable) {
		// Expects a non-null list; a page or catalog without variables has to return an empty
		// list.
		for (Variable v : variables) {
			if (v == variable)
				return true;
		}
		return false;
	}
}
