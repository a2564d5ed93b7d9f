/*
 * Coordinates the app's calls to the CDS web services: resolving a share token, fetching a
 * library's XML description, listing valid publication ids and checking whether an application is
 * blocked. The public methods first look for credentials cached per library id in
 * COInteractiveViewerApplicationCache. When none are cached, they show a login dialog whose
 * callback continues the same request. Each request runs on its own new Thread, so every listener
 * callback is delivered on that background thread, not the caller's. Credentials are written back
 * to the cache only after a request succeeds.
 */
package com.zenmeren.cointeractiveviewer.cds;

import android.content.Context;

import com.zenmeren.cointeractiveviewer.COInteractiveViewerApplicationCache;
import com.zenmeren.cointeractiveviewer.R;
import com.zenmeren.cointeractiveviewer.cds.webservice.checkavailability.CDSCheckAvailabilityResult;
import com.zenmeren.cointeractiveviewer.cds.webservice.checkavailability.CDSCheckAvailabilityService;
import com.zenmeren.cointeractiveviewer.cds.webservice.checkavailability.ICDSCheckAvailabilityListener;
import com.zenmeren.cointeractiveviewer.cds.webservice.resolveapplication.CDSResolveApplicationResult;
import com.zenmeren.cointeractiveviewer.cds.webservice.resolveapplication.CDSResolveApplicationService;
import com.zenmeren.cointeractiveviewer.cds.webservice.resolveapplication.ICDSResolveApplicationListener;
import com.zenmeren.cointeractiveviewer.cds.webservice.retrievelibraryinfo.CDSRetrieveLibraryInfoService;
import com.zenmeren.cointeractiveviewer.cds.webservice.retrievelibraryinfo.ICDSRetrieveLibraryInfoListener;
import com.zenmeren.cointeractiveviewer.cds.webservice.retrievelibraryinfo.RetrieveLibraryInfoResult;
import com.zenmeren.cointeractiveviewer.cds.webservice.validapplicationpublications.CDSValidApplicationPublicationsResult;
import com.zenmeren.cointeractiveviewer.cds.webservice.validapplicationpublications.CDSValidApplicationPublicationsService;
import com.zenmeren.cointeractiveviewer.cds.webservice.validapplicationpublications.ICDSValidApplicationPublicationsListener;
import com.zenmeren.cointeractiveviewer.login.ILoginManagerListener;
import com.zenmeren.cointeractiveviewer.login.LoginManager;
import com.zenmeren.cointeractiveviewer.model.library.LibraryLoadInfo;
import com.zenmeren.commons.i18n.I18nUtils;
import com.zenmeren.commons.utils.FileUtils;
import com.zenmeren.commons.utils.IOUtils;
import com.zenmeren.commons.utils.NetworkUtils;

import java.io.File;
import java.io.FileOutputStream;
import java.util.Date;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

public class CDSManager {

	/**
	 * Minimum gap between two real availability requests: 1000*60*4 = 240000 ms, which is four
	 * minutes.
	 */
	private static final int CHECK_DIFF_TIME_MILISECONDS = 1000*60*4;

    private Context context;
    private LoginManager loginManager;

    /**
     * Time of the last successful availability check. It is cleared when the server reports the
     * application blocked, so the next call asks again. It is written and read from the worker
     * threads started by checkAppAvailability.
     */
    private Date lastCheck;
    
    public CDSManager(Context context) {
        this.context = context;
        this.loginManager = new LoginManager();
    }

    /**
     * Delegates straight to the background request; no cached credentials or login dialog are
     * involved here, because the caller supplies them.
     */
    public void resolveApplication(String shareToken, String username, String password, ICDSResolveApplicationListener listener) {
        doResolveApplication(shareToken, username, password,listener);
    }

	/**
	 * Fetches the library XML using the cached credentials for this library when both username and
	 * password are present; otherwise it asks the user through the login dialog first. The
	 * listener gets libraryInfoCancelledLogin if the user backs out.
	 */
	public void retrieveLibraryInfo(final LibraryLoadInfo libraryLoadInfo, final ICDSRetrieveLibraryInfoListener listener) {
		
        // Both values must be cached; a username alone still leads to the login dialog.
        if (getCurrentUsername(libraryLoadInfo) != null && getCurrentPassword(libraryLoadInfo) != null)
        	doRetrieveLibraryInfo(libraryLoadInfo,getCurrentUsername(libraryLoadInfo),getCurrentPassword(libraryLoadInfo),listener);
        else {       	
        	loginManager.showLogin(context,new ILoginManagerListener(){

				@Override
				public void loginWithUsername(String username, String password) {
					// Credentials typed here are cached only once doRetrieveLibraryInfo succeeds,
					// so a wrong password prompts again next time.
					doRetrieveLibraryInfo(libraryLoadInfo,username,password,listener);
				}

				@Override
				public void loginCancelled() {
					loginManager.dismissDialog();
					listener.libraryInfoCancelledLogin();
				}
        		
        	});
        	
        }
            	
	}
	
	/**
	 * Uses the same credential lookup as retrieveLibraryInfo, with a middle step: when the caller
	 * allows it and the library is flagged to use the default user, the request goes out with a
	 * null username and password instead of showing the login dialog.
	 */
	public void retrieveValidApplicationPublicationIds(final LibraryLoadInfo libraryLoadInfo, final boolean useDefaultUser, final ICDSValidApplicationPublicationsListener listener) {
		
        if (getCurrentUsername(libraryLoadInfo) != null && getCurrentPassword(libraryLoadInfo) != null)
        	doRetrieveValidApplicationPublicationIds(libraryLoadInfo,getCurrentUsername(libraryLoadInfo),getCurrentPassword(libraryLoadInfo),listener);
        else if (useDefaultUser && libraryLoadInfo.isCdsUsesDefaultUsername())
        	doRetrieveValidApplicationPublicationIds(libraryLoadInfo,null,null,listener);
        else {       	
        	loginManager.showLogin(context,new ILoginManagerListener(){

				@Override
				public void loginWithUsername(String username, String password) {
					doRetrieveValidApplicationPublicationIds(libraryLoadInfo,username,password,listener);
				}

				@Override
				public void loginCancelled() {
					loginManager.dismissDialog();
					listener.validApplicationPublicationsCancelledLogin();
				}
        		
        	});
        	
        }
            	
	}
	
	/**
	 * Reports whether the library's application may be used. It answers available without any
	 * request when there is no network, when the last successful check was under four minutes ago,
	 * or when anything throws. Only a failed server result reports blocked.
	 */
	public void checkAppAvailability(final LibraryLoadInfo libraryLoadInfo, final ICDSCheckAvailabilityListener listener){
		Thread t =  new Thread(){
			public void run() {
				try {
					
					if(!NetworkUtils.isNetworkAvailable(context)){
						//Si no tenemos conexión lo damos por habilitado
						listener.applicationAvailable();
						return;
					}
					
					Date current = new Date();
					
					// Example: with the last success at time t, a call at t plus three minutes
					// gives 180000 ms, under 240000, so no request is made and lastCheck keeps its
					// old value. At t plus five minutes the gap is 300000 ms and the service is
					// called again.
					if(lastCheck != null && current.getTime() - lastCheck.getTime() < CHECK_DIFF_TIME_MILISECONDS){
						listener.applicationAvailable();
					}else{
						CDSCheckAvailabilityService service = new CDSCheckAvailabilityService();
						CDSCheckAvailabilityResult result = service.checkApplication(libraryLoadInfo.getLibraryId());
						
						if(result.isSuccess()){
							// Only a fresh success restarts the four-minute window; cached answers
							// leave it unchanged.
							lastCheck = new Date();
							listener.applicationAvailable();
						}else{
							// Forgets the last success so the next call goes to the server instead
							// of reusing an older available answer.
							lastCheck = null;
							listener.applicationBlocked(result.getErrorMessage());
						}
					}
				} catch (Exception ex) {
					ex.printStackTrace();
					//Si se ha producido un error, le dejamos acceder
					listener.applicationAvailable();
				} 				
			}			
		};
		t.start();
	}
	
	/**
	 * Runs the library info request on a new thread. It saves the response next to the real
	 * library XML file with a .tmp suffix, parses it, and only then replaces the real file. A root
	 * element named result is the server's error form and leaves the existing file untouched.
	 */
	private void doRetrieveLibraryInfo(final LibraryLoadInfo libraryLoadInfo, final String username, final String password, final ICDSRetrieveLibraryInfoListener listener) {
		
		Thread t =  new Thread(){
			
			public void run() {
				
				try {
					
					CDSRetrieveLibraryInfoService service = new CDSRetrieveLibraryInfoService();
					
					RetrieveLibraryInfoResult result = service.retrieveLibraryInfo(libraryLoadInfo,username,password);
						
					if (result.isSuccess()) {
						
						// Example: for a library file /x/library.xml the response is written to
						// /x/library.xml.tmp, so an error reply never overwrites the last good
						// copy.
						File libraryXMLTmpFile = new File(libraryLoadInfo.getLibraryXMLFile().getAbsolutePath()+".tmp");
						
						// The directory counts as available if it already exists, is created now,
						// or exists after mkdirs returns false, which covers another thread
						// creating it in between.
						if (!libraryXMLTmpFile.getParentFile().exists() && !libraryXMLTmpFile.getParentFile().mkdirs() && !libraryXMLTmpFile.getParentFile().exists()) {
							listener.libraryInfoErrorRetrieving(I18nUtils.getTranslatedResource(R.string.TR_ERROR_INESPERADO));
							return;
						}
						
						FileOutputStream fos = new FileOutputStream(libraryXMLTmpFile);
						
						// The whole response is saved to disk before parsing, so parse errors
						// below are reported through the inner catch.
						IOUtils.copyStream(result.getInputStream(), fos);
						fos.close();
						
						try {
							
							DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
				            factory.setNamespaceAware(true);
				            
				    		DocumentBuilder builder = factory.newDocumentBuilder();
				    		
				    		Document document = builder.parse(libraryXMLTmpFile);
				    		
				    		Element element = document.getDocumentElement();
				    		
				    		// An error reply is a root element named result, whose message
				    		// attribute is passed to the listener.
				    		if (element.getNodeName().equals("result")) {
				    			listener.libraryInfoErrorRetrieving(element.getAttribute("message"));				    			
				    		} else {
				    			
				    			File libraryXMLFile = libraryLoadInfo.getLibraryXMLFile();
				    			
				    			// Moves the file first, then caches the credentials and notifies,
				    			// so listeners see the new file already in place.
				    			FileUtils.moveFile(libraryXMLTmpFile, libraryXMLFile);
				    			
						    	setCurrentUsername(username, libraryLoadInfo);
						    	setCurrentPassword(password, libraryLoadInfo);
						    	
				    			listener.libraryInfoRetrieved(document);
				    			
				    		}
				    		
				    		
						} catch (Exception ex) {
							ex.printStackTrace();
							listener.libraryInfoErrorRetrieving(ex.getMessage());
						}
						
					} else {
						listener.libraryInfoErrorRetrieving(result.getErrorMessage());		
					}
					
				} catch (Exception ex) {
					ex.printStackTrace();
					listener.libraryInfoErrorRetrieving(ex.getMessage());
				} 
				
			}
			
		};
		
		t.start();
		
	}
	
	/**
	 * Fetches the publication ids on a new thread. Credentials, which may be null for the default
	 * user, are cached only when the service reports success. Exceptions reach the listener as
	 * error messages carrying their getMessage text.
	 */
	private void doRetrieveValidApplicationPublicationIds(final LibraryLoadInfo libraryLoadInfo, final String username, final String password, final ICDSValidApplicationPublicationsListener listener) {
		
		Thread t =  new Thread(){
			
			public void run() {
				
				try {
					
					CDSValidApplicationPublicationsService service = new CDSValidApplicationPublicationsService();
					
					CDSValidApplicationPublicationsResult result = service.retrieveValidApplicationPublications(libraryLoadInfo,username,password);
						
					if (result.isSuccess()) {
						
						setCurrentUsername(username, libraryLoadInfo);
				    	setCurrentPassword(password, libraryLoadInfo);
				    	
		    			listener.validApplicationPublicationsRetrieved(result.getPublicationIds());
						
					} else {
						listener.validApplicationPublicationsErrorRetrieving(result.getErrorMessage());		
					}
					
				} catch (Exception ex) {
					ex.printStackTrace();
					listener.validApplicationPublicationsErrorRetrieving(ex.getMessage());
				} 
				
			}
			
		};
		
		t.start();
		
	}
	
    /**
     * Resolves a share token into the application id, manager URL and CDS config URL on a new
     * thread; unlike the other requests, it caches nothing.
     */
    private void doResolveApplication(final String shareToken, final String username, final String password, final ICDSResolveApplicationListener listener) {

        Thread t =  new Thread(){

            public void run() {

                try {

                    CDSResolveApplicationService service = new CDSResolveApplicationService();

                    CDSResolveApplicationResult result = service.resolveApplication(shareToken,username,password);

                    if (result.isSuccess()) {

                        listener.applicationResolved(result.getApplicationId(), result.getApplicationManagerUrl(), result.getCdsConfigUrl());

                    } else {
                        listener.applicationResolvedWithError(result.getErrorMessage());
                    }

                } catch (Exception ex) {
                    ex.printStackTrace();
                    listener.applicationResolvedWithError(ex.getMessage());
                }

            }

        };

        t.start();

    }

    /**
     * Credentials are kept per library id in the application-wide cache singleton, so every
     * CDSManager instance sees the same values.
     */
    public String getCurrentUsername(LibraryLoadInfo libraryLoadInfo) {
    	return COInteractiveViewerApplicationCache.getInstance().getCurrentUsernameForLibraryId(libraryLoadInfo.getLibraryId());
    }
    
    public String getCurrentPassword(LibraryLoadInfo libraryLoadInfo) {
    	return COInteractiveViewerApplicationCache.getInstance().getCurrentPasswordForLibraryId(libraryLoadInfo.getLibraryId());
    }
    
    public void setCurrentUsername(String username, LibraryLoadInfo libraryLoadInfo) {
    	COInteractiveViewerApplicationCache.getInstance().setCurrentUsernameForLibraryId(username,libraryLoadInfo.getLibraryId());
    }
 	
    public void setCurrentPassword(String password, LibraryLoadInfo libraryLoadInfo) {
     	COInteractiveViewerApplicationCache.getInstance().setCurrentPasswordForLibraryId(password,libraryLoadInfo.getLibraryId());
    }
 	 		
}
