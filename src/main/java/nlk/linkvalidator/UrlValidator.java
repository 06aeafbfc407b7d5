package nlk.linkvalidator;

import core.base.Core;
import core.util.EventSynchronizer;

import edu.cyverix.net.proxy.URLProxyConn;
import edu.cyverix.utils.logger.LogAdmin;

import java.io.BufferedReader;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.NoRouteToHostException;
import java.net.URL;
import java.net.UnknownHostException;

import nlk.event.resourceManager.GetResourceReaderEvt;
import nlk.event.resourceManager.GetResourceReaderRepEvt;

/**
 * This thread reads ResourceLinkBuilder objects from the LinksWorkShop, gets the url resource and validates the url.
 * If the url is not valid then it puts the information needed to fix it in the LinksWorkShop.
 * 
 */
public class UrlValidator extends Thread {

	protected LinksWorkShop _linksWorkShop = null;
	private LinkValidatorMod _mod;
	private Core _core;
	private boolean _end = false;

	private boolean _urlEnd = false;
	private boolean _iAmTheLastOne = false;

	/**
	 * Only the validator built with lastOne true signals the end of map saving when it stops.
	 */
	public UrlValidator(LinksWorkShop ws, LinkValidatorMod mod, Core core, boolean lastOne ){
			_linksWorkShop = ws;
			_core = core;
			_mod = mod;
			_iAmTheLastOne = lastOne;
			setName("LinksUrlChecker");
	}
	
	public void run(){
		// Runs until the workshop reports no more URLs or is cancelled. A null builder only means
		// there was nothing to take on this turn.
		while(!_urlEnd && !_linksWorkShop.isCaneled()){
			try{
				//get the ResourceLinkBuilder object with the information need to get the url resource
				ResourceLinkBuilder rlinkB = _linksWorkShop.getUrltoCheck();
				if(rlinkB!=null){
					LogAdmin.println("Validating url: "+rlinkB.getResourceLinkLabel()+" on Map: "+ rlinkB.getCmapName(),1);

						//get the url resource
						GetResourceReaderEvt getResourceReaderEvt=new GetResourceReaderEvt(
								_mod,
								rlinkB.getResRefServerId(),
								rlinkB.getResRefProjectId(),
								rlinkB.getResRefResId(),
								"guest",
								"guest",
								null);
						EventSynchronizer eventSync=new EventSynchronizer(_core, _mod);
						eventSync.addEventToPost(getResourceReaderEvt);
						eventSync.addExpectedReplyEvent (new GetResourceReaderRepEvt());
						eventSync.setNrExpectedReplies(1);
						eventSync.setTimeout(-1);
						eventSync.go(0L,Core.EXEC_SYNC | Core.EXEC_NON_SWING_THREAD);
						//get the response from the ResourceManager.
						GetResourceReaderRepEvt grevt=(GetResourceReaderRepEvt)eventSync.getReplyEvent();
						// A link with no reply, or whose reply carries an exception, is dropped
						// without a report.
						if(grevt!=null && grevt._exception==null){
							
							//check the url
							String urlMsg = checkURL(grevt._resourceReader.getURLToResource());
							if(urlMsg!=null){
								//create the object with the data of the invalid url
								Object[] info = LinkValidator.getVectorData(
										1000,
										urlMsg,
										rlinkB);
								// put the object in the list to be displayed.
								_linksWorkShop.putResourceToFix(info);
							}else{
								rlinkB=null;
							}
						}
						
					}

			}catch(Exception e){
				e.printStackTrace();
			}
			_urlEnd = _linksWorkShop.endGettingUlrsToValidate();
		}
		if(_iAmTheLastOne){
			_linksWorkShop.setEndSavingMaps();
		}
		// Every validator signals this, unlike the map-saving end above.
		_linksWorkShop.setEndPuttingResourcesToFix();
	}
	
	/**
	 * Method to check URLs and validate them to see errors.
	 * @param url the url resource whose first line holds the web address to check
	 * @return an error message, or null if the web page is valid
	 */
	protected static String checkURL(URL url){
		String urlMsg=null;
		InputStream is = null;
		HttpURLConnection conn = null;
		try{
			is=url.openStream();
			BufferedReader br = new BufferedReader( new InputStreamReader(is));
			String firstLine = br.readLine();
			URL pageUrl = new URL(firstLine);
			conn = (HttpURLConnection) URLProxyConn.openConnection(pageUrl);
			int respcode =conn.getResponseCode();
			String msg = String.valueOf(respcode);
			// Example: code 404 gives "404", which starts with "4", so the page is reported
			// invalid. Codes 200 or 302 return null.
			if(msg.startsWith("4")|| msg.startsWith("5")){
				urlMsg="invalid web page";
			}else{
				urlMsg=null;
			}	

		}catch(MalformedURLException ex){
			urlMsg ="Malformed URL";
		}catch(java.net.UnknownHostException xp) {
			urlMsg = "The server could be down or it's not responding";
		}catch(java.net.NoRouteToHostException exp) {
			urlMsg = "No route to host";
		}catch(FileNotFoundException e){
			urlMsg = "File not found";
		}catch(IOException e){
			urlMsg = "Input error";
		}finally{
			if(is!=null){
				try{
					is.close();
				}catch(IOException e){
				}
			}
			if(conn!=null){
				conn.disconnect();
			}
			
		}
			
		return urlMsg;
	}


}
