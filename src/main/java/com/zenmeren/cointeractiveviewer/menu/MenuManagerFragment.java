package com.zenmeren.cointeractiveviewer.menu;

import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import com.zenmeren.cointeractiveviewer.R;
import com.zenmeren.cointeractiveviewer.activities.subscriptions.ISubscriptionsFragmentListener;
import com.zenmeren.cointeractiveviewer.menu.adapters.MenuPageIndexManagerAdapter;
import com.zenmeren.cointeractiveviewer.menu.adapters.MenuSuscriptionManagerAdapter;
import com.zenmeren.cointeractiveviewer.menu.adapters.MenuTextManagerAdapter;
import com.zenmeren.cointeractiveviewer.menu.listeners.IOnListItemSelected;
import com.zenmeren.cointeractiveviewer.menu.listeners.IPageChangeListener;
import com.zenmeren.cointeractiveviewer.menu.listeners.ISubscriptionClickListener;
import com.zenmeren.cointeractiveviewer.model.interactivecatalog.CatalogIndexPage;
import com.zenmeren.cointeractiveviewer.model.interactivecatalog.InteractiveCatalog;
import com.zenmeren.cointeractiveviewer.model.interactivecatalog.InteractiveCatalogIndexType;
import com.zenmeren.cointeractiveviewer.model.library.Library;
import com.zenmeren.cointeractiveviewer.model.library.LibrarySubscription;
import com.zenmeren.cointeractiveviewer.utils.COIUIUtils;
import com.zenmeren.commons.i18n.I18nUtils;

/**
 * Fragmento que muestra el menú superior de la aplicación.
 * 
 * Permite identificar el tipo de menú a mostrar mediante una cadena (un ID).
 * 
 *
 */
public class MenuManagerFragment extends DialogFragment {
	
	//ID para el tipo de menú a mostrar. Como argumento obligatorio al cargar el fragmento.
	private static final String MENU_TYPE_ID = "MENU_TYPE_ID";
	/**
	 * When this argument is absent, currentPage stays at -1, meaning there is no current page.
	 */
	private static final String MENU_PAGE_INDEX = "MENU_PAGE_INDEX";

	// Referencia a la biblioteca que se está mostrando.
	// Puede estar activa o no (ser el catálogo actual o no, por el tema subscripciones)
	// Si es el catálogo actual, el puntero será el mismo que el del catalogo interactivo
	private Library m_Library;
	// Referencia al catálogo interactivo que se está mostrando
	private InteractiveCatalog m_InteractiveCatalog;
	
	// Identificador del tipo de menú a mostrar.
	// P.ej. kiosco, idiomas, etc.
	private String mListId;
	// Listener para poder entregar los ítems seleccionados.
	private IOnListItemSelected listener;
	// Listener para poder indicar la página seleccionada en los menús de índice.
	private IPageChangeListener pageListener;
	// Listener para poder entregar la suscripción seleccionada.
	private ISubscriptionsFragmentListener subscriptionListener;
	
	// Elementos de la vista (UI)
	private ViewGroup m_vgRoot;
	private ViewGroup m_txtHeaderContainer;
	private TextView m_txtHeader;
	private ListView m_lvList;
	
	// Página actual del visor (para marcarla en los índices)
	private int currentPage = -1;
	
	/** For the framework, which recreates the fragment through this constructor. */
	public MenuManagerFragment() {
		super();
	}
	
	/** Constructor a partir del catálogo interactivo. */
	public MenuManagerFragment(InteractiveCatalog interactiveCatalog) {
		// Both fields are set, and m_Library is the catalog's own library.
		super();
		
		this.m_InteractiveCatalog = interactiveCatalog;
		this.m_Library = interactiveCatalog.getLibraryCatalog().getLibrary();
	}
	
	public MenuManagerFragment(Library library) {
		super();
		
		// m_InteractiveCatalog stays null here. The MENU_TYPE_VIEWER branch of loadData
		// dereferences it, so that menu needs one of the catalog factories.
		this.m_Library = library;
	}
       
    /**
     * Método que crea y retorna una nueva instancia de MenuManagerFragment.
     * 
     * @param listID String que indica el tipo de menú a mostrar.
     * @return La instancia del fragmento creada.
     */
    public static MenuManagerFragment newInstance(String listID, Library library) {
    	// No page argument is stored, so currentPage resolves to -1.
    	MenuManagerFragment fragment = new MenuManagerFragment(library);
        
    	Bundle args = new Bundle();
        args.putString(MENU_TYPE_ID, listID);
        fragment.setArguments(args);
        
        return fragment;
    }
    
    /**
     * Método que crea y retorna una nueva instancia de MenuManagerFragment para el menú de índice.
     * 
     * @param currentPageNumber Página actual del visor.
     * @return La instancia del fragmento creada.
     */
    public static MenuManagerFragment newInstance(int currentPageNumber, Library library) {
    	MenuManagerFragment fragment = new MenuManagerFragment(library);
        
    	Bundle args = new Bundle();
        // "MENU_TYPE_INDEX" must match exactly the literal compared in onItemClick, loadData and
        // getTitleForHeader.
        args.putString(MENU_TYPE_ID, "MENU_TYPE_INDEX");
        args.putInt(MENU_PAGE_INDEX, currentPageNumber);
        fragment.setArguments(args);
        
        return fragment;
    }
    
    /**
     * Método que crea y retorna una nueva instancia de MenuManagerFragment.
     * 
     * @param listID String que indica el tipo de menú a mostrar.
     * @return La instancia del fragmento creada.
     */
    public static MenuManagerFragment newInstance(String listID, int currentPageNumber, InteractiveCatalog interactiveCatalog) {
    	MenuManagerFragment fragment = new MenuManagerFragment(interactiveCatalog);
        
    	Bundle args = new Bundle();
        args.putString(MENU_TYPE_ID, listID);
        args.putInt(MENU_PAGE_INDEX, currentPageNumber);
        fragment.setArguments(args);
        
        return fragment;
    }
    
    /**
     * Método que crea y retorna una nueva instancia de MenuManagerFragment para el menú de índice.
     * 
     * @param currentPageNumber Página actual del visor.
     * @return La instancia del fragmento creada.
     */
    public static MenuManagerFragment newInstance(int currentPageNumber, InteractiveCatalog interactiveCatalog) {
    	MenuManagerFragment fragment = new MenuManagerFragment(interactiveCatalog);
        
    	Bundle args = new Bundle();
        args.putString(MENU_TYPE_ID, "MENU_TYPE_INDEX");
        args.putInt(MENU_PAGE_INDEX, currentPageNumber);
        fragment.setArguments(args);
        
        return fragment;
    }
   
    public IOnListItemSelected getListener() {
		return listener;
	}

	public void setListener(IOnListItemSelected listener) {
		this.listener = listener;
	}

	
	public IPageChangeListener getPageListener() {
		return pageListener;
	}

	public void setPageListener(IPageChangeListener pageListener) {
		this.pageListener = pageListener;
	}
	
	public ISubscriptionsFragmentListener getSubscriptionListener() {
		return subscriptionListener;
	}

	public void setSubscriptionListener(
			ISubscriptionsFragmentListener subscriptionListener) {
		this.subscriptionListener = subscriptionListener;
	}

    /**
     * En el onCreate de este fragmento se recoge el ID del tipo de menú a mostrar
     * desde la información adicional (el argumento).
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        
        // Obtener los datos declarados al llamar al newInstance
        if (getArguments() != null) {
        	// Without arguments, mListId stays null. loadData then takes the default branch and
        	// calls populateAdapter(null).
        	mListId = getArguments().getString(MENU_TYPE_ID);
        	
        	// Referencia a la página actual (si procede)
        	currentPage = getArguments().getInt(MENU_PAGE_INDEX, -1);
        }
    }
 
    /**
     * Método de creación de la vista del fragmento del menú.
     * 
     * Se cargan todas las referencias a vistas (ListView y ViewS)
     */
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

		View rootView = inflater.inflate(R.layout.fragment_menu_manager, container, false);
		
		// Carga de referencias a vistas
		m_vgRoot = rootView.findViewById(R.id.menu_manager_root);
		//TextView para el título del menú
		m_txtHeaderContainer = rootView.findViewById(R.id.menu_manager_header_container);
		m_txtHeader = rootView.findViewById(R.id.menu_manager_header); 
		//ListView para poder mostrar los datos del menú
		m_lvList = rootView.findViewById(R.id.menu_manager_listview);
		
		// Añadir el listener para el ListView: al hacer clic en un ítem...
		m_lvList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
		    @Override
		    public void onItemClick(AdapterView<?> parent, View view,
		            int position, long id) {
		    	// Si es el caso particular del MENU_TYPE_INDEX.. navegar hasta la página 
		    	if ("MENU_TYPE_INDEX".equals(mListId)) {
		    		// This cast holds only because the index branch of loadData installs a
		    		// MenuPageIndexManagerAdapter.
		    		MenuPageIndexManagerAdapter adapterIndex = (MenuPageIndexManagerAdapter) m_lvList.getAdapter();
		     		
					if (adapterIndex != null) {
						// Obtener el ítem seleccionado
		    			CatalogIndexPage page = (CatalogIndexPage) adapterIndex.getItem(position);
		    			
		    			// Si la página no es la misma en que está, navegar
		    			if (page != null && currentPage != page.getNumPage()) {
		    				if (pageListener != null) {
		    					pageListener.onPageChangedFromIndex(page);
							}
		    			}
		    			
		    			// The menu closes whether or not a page change was sent.
		    			dismiss();
		    		}
		     		
		    	// Si no es la suscripción...
				} else if (!"MENU_TYPE_SUBSCRIPTIONS".equals(mListId)) {
					// Obtener el adapter del ListView
					MenuTextManagerAdapter adapter = (MenuTextManagerAdapter) m_lvList.getAdapter();
					
					if (adapter != null) {
						// Obtener el elemento seleccionado
					    String key = (String) adapter.getItem(position);
					    
					    // Llamar a su listener (si existe)
					    if (listener != null) {
					    	// A null mListId also reaches this point, because null is not equal to
					    	// either literal above.
					    	listener.onListItemSelected(mListId, key);	
						}
					    
					    // Ocultar el diálogo del menú
					    dismiss();
					}
				}
		    	
		    }
		});
				
		// Ocultar el título del diálogo
		getDialog().getWindow().requestFeature(Window.FEATURE_NO_TITLE);

		return rootView;
	}
    
    @Override
    public void onResume() {    	
    	super.onResume();
    	
    	// Recreated by the framework, the menu has no library or listener: it closes
    	if (m_Library == null) {
    		dismiss();
    		return;
    	}
    	// Cargar los datos
   		loadData();
    }

	/**
     * Método auxiliar para cargar los datos en el menú a partir del ID establecido.
     * 
     * El AUTOMÁTICO (menú de idiomas, quioscos, etc.)
     * 
     *    El ID identifica el menú a mostrar. Carga de datos según el tipo de ID.
     * 
     * El MENU_TYPE_SUBSCRIPTIONS (menú de suscripciones)
     * 
     *    Es un menú particular, con un adapter propio para las suscripciones.
     * 
     * El MENU_TYPE_INDEX (menú para mostrar los índices)
     * 
     *    Usa un adapter propio con las páginas del índice del InteractiveCatalog.
	 */
	private void loadData() {
		// MENU SUBSCRIPTIONS
	    if ("MENU_TYPE_SUBSCRIPTIONS".equals(mListId)) {
	    	// Establecer título al menú
	    	m_txtHeader.setText(getTitleForHeader(mListId));
	    	
	    	// The adapter survives resumes while the view exists, so its listener is attached only
	    	// once.
	    	MenuSuscriptionManagerAdapter adapter = (MenuSuscriptionManagerAdapter) m_lvList.getAdapter();
	    	
	    	// Configurar el adapter una vez. Si no tiene...
		    if (adapter == null) {
				// Crear el adapter (distinto al de abajo)
		    	adapter = new MenuSuscriptionManagerAdapter(getActivity(), m_Library);
				// Asignarlo al ListView
				m_lvList.setAdapter(adapter);
				adapter.setListener(new ISubscriptionClickListener() {
					
					@Override
					public void onSubscriptionMenuClickListener(LibrarySubscription item) {
						// Llamar a la acción del listener
						subscriptionListener.librarySubscriptionSelected(item);
						// Ocultar menú
						dismiss();
					}
				});
			}

	    	// El color del separador de ítems
		    m_lvList.setDivider(new ColorDrawable(COIUIUtils.colorWithAlpha(m_Library.getThemeToolbarTintColor(), 0.5f)));

		    // Cargar los datos en el adapter.
		    adapter.populateAdapter();
		   
		    // Notificar el adapter para que refresque el listview
	    	adapter.notifyDataSetChanged();

		// MENU INDEX
		} else if ("MENU_TYPE_INDEX".equals(mListId)) { 
	    	// Establecer título al menú
	    	m_txtHeader.setText(getTitleForHeader(mListId));

	    	// setCurrentPage below runs only when the adapter is created. Later resumes keep the
	    	// page given at creation.
	    	MenuPageIndexManagerAdapter adapter = (MenuPageIndexManagerAdapter) m_lvList.getAdapter();
	    	
	    	// Configurar el adapter una vez. Si no tiene...
		    if (adapter == null) {
				// Crear el adapter
		    	adapter = new MenuPageIndexManagerAdapter(getActivity(), m_InteractiveCatalog);
				// Asignarlo al ListView
				m_lvList.setAdapter(adapter);
				// establecer la página actual de modo inicial (si procede)
				adapter.setCurrentPage(currentPage);
			}

		    // El color del separador de ítems
		    m_lvList.setDivider(new ColorDrawable(COIUIUtils.colorWithAlpha(m_Library.getThemeToolbarTintColor(), 0.5f)));
		    
		    // Cargar los datos en el adapter.
		    adapter.populateAdapter();
		    
		    // Notificar el adapter para que refresque el listview
	    	adapter.notifyDataSetChanged();
	    
		// MENU VIEWER
		} else if ("MENU_TYPE_VIEWER".equals(mListId)) {
			// The viewer menu has no title row.
			m_txtHeaderContainer.setVisibility(View.GONE);
			
			MenuTextManagerAdapter adapter = (MenuTextManagerAdapter) m_lvList.getAdapter();
	    	
	    	// Configurar el adapter una vez y sólo evitar que recargue los ítems si cambia de ID
		    if (adapter == null) {
				// Crear el adapter
		    	if (m_InteractiveCatalog.getIndexType().equals(InteractiveCatalogIndexType.CATALOG_PAGE)) {
		    		// Hay que obtener la página
		    		adapter = new MenuTextManagerAdapter(getActivity(), m_InteractiveCatalog.getPage(currentPage));
				} else {
			    	// Hay que obtener el índice
		    		adapter = new MenuTextManagerAdapter(getActivity(), m_InteractiveCatalog.getIndexPage(currentPage));
				}
				// Asignarlo al ListView
				m_lvList.setAdapter(adapter);
			}
		    
		    // Cargar los datos en el adapter. Le pasa el tipo de menú a cargar (por ID).
		    adapter.populateAdapter(mListId);
		    
		    // Notificar el adapter para que refresque el listview
	    	adapter.notifyDataSetChanged();

			// El color del separador de ítems
		    m_lvList.setDivider(new ColorDrawable(COIUIUtils.colorWithAlpha(m_Library.getThemeToolbarTintSecondaryColor(), 0.5f)));
		    
		  //Otros menús por defecto	
		} else {
	    	// Ocultar la cabecera del título
			m_txtHeaderContainer.setVisibility(View.GONE);

			MenuTextManagerAdapter adapter = (MenuTextManagerAdapter) m_lvList.getAdapter();
	    	
	    	// Configurar el adapter una vez y sólo evitar que recargue los ítems si cambia de ID
		    if (adapter == null) {
				// Crear el adapter
		    	adapter = new MenuTextManagerAdapter(getActivity(), m_Library);
				
				// Asignarlo al ListView
				m_lvList.setAdapter(adapter);

			}
		    
		    // Cargar los datos en el adapter. Le pasa el tipo de menú a cargar (por ID).
		    adapter.populateAdapter(mListId);
		    
		    // Notificar el adapter para que refresque el listview
	    	adapter.notifyDataSetChanged();
	    	
			// El color del separador de ítems
		    m_lvList.setDivider(new ColorDrawable(COIUIUtils.colorWithAlpha(m_Library.getThemeToolbarTintSecondaryColor(), 0.5f)));
	    }
		  
	    // This must come after the setDivider calls above. ListView.setDivider replaces the
	    // divider height with the drawable's intrinsic height.
	    m_lvList.setDividerHeight(getActivity().getResources().getDimensionPixelSize(R.dimen.listdivider_height));
	   
	    // El color del título y el fondo del menú
	    m_txtHeader.setTextColor(m_Library.getThemeToolbarTintColor());
	    // Theme colors are applied on every resume, for every menu type.
	    m_vgRoot.setBackgroundColor(m_Library.getThemeToolbarBackgroundColor());
	}
    
    /**
     * Método auxiliar para obtener el título a mostrar en la cabecera según el tipo de ID
     * establecido.
     * 
     * @param listId String que indica el tipo de menú a mostrar.
     * @return El título traducido, o una cadena vacía si el menú no tiene título.
     */
    private String getTitleForHeader(String listId) {
   		// listId must be non-null. Only the four listed menus get a title; any other id yields "".
   		return listId.equals("MENU_TYPE_QUIOSCO") ? I18nUtils.getTranslatedResource(R.string.TR_KIOSKO) : 
					   	listId.equals("MENU_TYPE_IDIOMAS") ? I18nUtils.getTranslatedResource(R.string.TR_IDIOMAS) :
					   	listId.equals("MENU_TYPE_SUBSCRIPTIONS") ? I18nUtils.getTranslatedResource(R.string.TR_SUSCRIPCIONES) :
					   	listId.equals("MENU_TYPE_INDEX") ? I18nUtils.getTranslatedResource(R.string.TR_SELECCIONE_LA_PAGINA_A_LA_QUE_DESEA_IR) :
					   	"";
    }
	
}
