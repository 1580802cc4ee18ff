/*
 * Hosts a WebView that loads a local HTML page and gives it a JavaScript bridge named "id".
 * Through the bridge the page buys, downloads, unpacks and opens EPUB books, and it manages cover
 * thumbnails stored under the app's external files directory. Downloads run in AsyncTasks. After a
 * book is unpacked, doInitializeOwnedItems matches the download folder against the purchased rows
 * in the database and pushes the owned list back to the page as javascript: URLs posted on
 * mHandler. onCreate must set rootDir, mHandler, Database and the billing service before the page
 * can call the bridge. Shared fields such as fileURL, fileName, currentISBN and goLibrary carry
 * state from bridge calls to the download tasks.
 */
package br.com.landelio.id;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.util.Base64;
import android.util.Log;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.inputmethod.InputMethodManager;
import android.webkit.ConsoleMessage;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;
import android.webkit.JavascriptInterface;
import android.webkit.URLUtil;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceResponse;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.Toast;

import com.bricolsoftconsulting.webview.WebViewClientEx;
import com.bricolsoftconsulting.webview.WebViewEx;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlPullParserFactory;

/**
 * Also acts as its own gesture listener: every gesture callback asks the page to run checkView(),
 * and dispatchTouchEvent filters repeated touch-downs before the views see them.
 */
public class iDActivity extends Activity implements GestureDetector.OnGestureListener,
		GestureDetector.OnDoubleTapListener {
	private static final String TAG = "iD";
	private static final boolean DEBUG = false;
	
	private WebViewEx mWebView;
	private DungeonsPurchaseObserver miDPurchaseObserver;
	private Handler mHandler;
	private GestureDetector detector;
	/**
	 * Time in milliseconds of the last touch event that was passed on to the views; -1 means none.
	 * dispatchTouchEvent uses it to swallow an ACTION_DOWN that arrives within 300 ms.
	 */
	private long lastTouchTime = -1;
	
	/**
	 * Opened in onCreate and closed in onDestroy. It is used from the bridge, from the billing
	 * observer and from the background refresh thread.
	 */
	private DBAdapter Database;
	
/**
 * Registered under the name "id" in initWebView, so page scripts call window.id.method(...).
 * Bridge methods run on the WebView's bridge thread, not the main thread, which is why userBooks
 * posts its WebView call through mHandler.
 */
final class DemoJavaScriptInterface {

		
		Context mContext;
		
		
        /** Instantiate the interface and set the context */
        DemoJavaScriptInterface(Context c) {
            mContext = c;
        }

        /**
         * A toggle with SHOW_FORCED, so a second call hides the keyboard again.
         */
        @JavascriptInterface
        public void showKeyboard(){
        	InputMethodManager inputManager = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
        	inputManager.toggleSoftInput(InputMethodManager.SHOW_FORCED, 0);
        }


        /**
         * Returns the Configuration orientation constant, for example ORIENTATION_PORTRAIT or
         * ORIENTATION_LANDSCAPE, so the page can adapt its layout.
         */
        @JavascriptInterface
        public int getScreenOrientation() {
		    return getResources().getConfiguration().orientation;
        }
        
        /**
         * mensagem must be non-null because its length() is used as the toast duration.
         */
        @JavascriptInterface
        public void showMessage(String mensagem){
        	Toast.makeText(iDActivity.this, mensagem, mensagem.length()).show();
        }
        
        /**
         * When validade is 0, the database rows for promocode are deleted and the download
         * directory is then walked for preview entries tied to isbn. Any other value leaves the
         * database and the files untouched.
         */
        @JavascriptInterface
        public void checkPromocode(int validade, String promocode, String isbn){
        File f = new File(rootDir + bookDir);
		File[] files = f.listFiles();
			if (validade==0){
				Database.deletePromocodeItems(promocode);
				if (f.length() > 0) {
					for (File file : files) {
						if (file.getName().split("\\.")[0] == isbn) {
							if (file.getName() == "thumbs")
						    {
							}else{
						
							if (file.getName().contains("preview") == true){
							file.delete();
							}
						  }
						}
					}
				}
			}
		}
        
        @JavascriptInterface
        public boolean checkConnection(){
        	return isOnline();
        }
        
        /**
         * Returns a cover as Base64 JPEG text. If checkFile finds a thumbs entry whose base name
         * equals image, thumbs/<image>.jpg is decoded. Otherwise the bundled capa_indisponivel
         * drawable is used. If the decode yields null, encodeTobase64's catch still falls back to
         * the placeholder, so the page always receives an image.
         */
        @JavascriptInterface
        public String convertImage(String image) throws IOException {
        	Bitmap foto;
        	String encodedImage;
        	File f = new File(rootDir + bookDir + "thumbs/");
			if (checkFile(f, image)){
			  foto = BitmapFactory.decodeFile(rootDir + bookDir + "thumbs/"+image+".jpg");
			  encodedImage = encodeTobase64(foto);
			} else{
	          foto = BitmapFactory.decodeResource(getResources(),R.drawable.capa_indisponivel);
	          encodedImage = encodeTobase64(foto);
	        }
			return encodedImage;
        }
        
        /**
         * Decodes the Base64 src and writes it to thumbs/<image>.jpg at JPEG quality 100. The
         * thumbs directory is created first so the FileOutputStream can open. Failures, including
         * an src that does not decode, are only logged.
         */
        @JavascriptInterface
        public void saveCover(String image, String src){
        	checkAndCreateDirectory(bookDir + "/thumbs/");
        	Bitmap bitmap = decodeBase64(src);
        	try {
    			FileOutputStream out = new FileOutputStream(rootDir + bookDir + "thumbs/" + image + ".jpg");
    			bitmap.compress(Bitmap.CompressFormat.JPEG, 100, out);
    			out.flush();
    			out.close();
    		} catch (Exception e) {
                Log.d(TAG, e.toString());
            }
        }
        
        /**
         * Starts a purchase of the product id with an empty developer payload. The outcome arrives
         * later through DungeonsPurchaseObserver.
         */
        @JavascriptInterface
        public void comprar(String id){
        	mBillingService.requestPurchase(id, "");
        }
        
		/**
		 * Stores the URL and target name, then starts a new DownloadCapa and replaces ctask, so
		 * checkDownloadCapa polls the newest task. For example, isbn "978" is saved as
		 * thumbs/978.jpg.
		 */
		@JavascriptInterface
		public void sendDownloadCapa(String isbn, String urlImagem){
			fileURLCapa = urlImagem;
			fileNameCapa = isbn + ".jpg";
			ctask = new DownloadCapa();
			ctask.execute(fileURLCapa, fileNameCapa);
		 }
		 
		 /**
		  * Fills the shared fields that DownloadFileAsync reads: doInBackground reads fileURL, and
		  * onPostExecute reads fileName and currentISBN. The task is started 1000 ms later through
		  * mHandler, so execute is called on the main thread as AsyncTask requires. When offline,
		  * only the no-connection dialog is shown.
		  */
		 @JavascriptInterface
		 public void downloadPreview(final String nomeArquivo, final String urlPreview) {
		 if (isOnline() == true) {
			 fileURL = "";
			 fileName = "";
			 fileURL = urlPreview;
			 fileName = nomeArquivo + ".epub";
			 currentISBN = nomeArquivo;
			 final DownloadFileAsync mtask = new DownloadFileAsync();
			  if (mtask.getStatus() == AsyncTask.Status.RUNNING) {
                  mtask.cancel(true);
              }
			  mHandler.postDelayed(new Runnable() {
		         public void run() {
			mtask.execute(fileURL);
		         }
		     }, 1000);
			}else{
			showDialog(DIALOG_CANNOT_CONNECT_ID);
			}
		 }
		 
        /**
         * Ignored while reader.active is true. If an unpacked folder named isbn already exists,
         * the method reads optional display options, finds an .opf file and starts the reader
         * activity with extras. Any exception there shows DIALOG_NO_READER. If the folder does not
         * exist, the book is downloaded as <isbn>.epub from a fixed endpoint, with nomeArquivo as
         * its fileId.
         */
        @JavascriptInterface
        public void viewBook(final String isbn, final String nomeArquivo, boolean isPromocode, String promocode) {
        	if(reader.active == false){
        		 // Resets the values left by the previous book; parseXML only overwrites them when
        		 // the options file exists.
        		 opfPath = "";
        		 fixedLayout = false;
        		 openToSpread = false;
    		 File dirBook = new File(rootDir + bookDir);
    		 if (ListDir(dirBook, isbn) == true) {
    			 try{
    			 File dirXml = new File(rootDir + bookDir  + isbn + "/META-INF/com.apple.ibooks.display-options.xml");
    			 if (dirXml.exists()) {
    				 parseXML(rootDir + bookDir + isbn);
    			 }
    			 getPathExt(new File(rootDir + bookDir + isbn), ".opf");
    			 Intent i = new Intent(getApplicationContext(), reader.class);
    			 i.putExtra("opfPath", opfPath);
    			 i.putExtra("epubKey", isbn);
    			 i.putExtra("openToSpread", openToSpread);
    			 i.putExtra("fixedLayout", fixedLayout);
    		     startActivity(i);
    			 // Tells the page's jQuery Mobile layer to hide its loading message once the
    			 // reader has been launched.
    			 mWebView.loadUrl("javascript:$.mobile.hidePageLoadingMsg()");
    			 }catch(Exception e){
    			 showDialog(DIALOG_NO_READER);
    			 }

    		   } else {
    	    	 if (isOnline() == true) {
    	    	 fileURL = "";
				 fileName = "";
				 fileURL = "http://books.example/lumis/portal/file/fileDownload.jsp?fileId=" + nomeArquivo;
				 fileName = isbn + ".epub";
				 currentISBN = isbn;
				 final DownloadFileAsync mtask = new DownloadFileAsync();
				  if (mtask.getStatus()==AsyncTask.Status.RUNNING) {
	                  mtask.cancel(true);
	              }
				mHandler.postDelayed(new Runnable() {
					   public void run() {
				     mtask.execute(fileURL);
					   }	
				    }, 1000);
    	    	 // The promocode purchase is recorded when the download is scheduled, before the
    	    	 // download has succeeded.
    	    	 if (isPromocode) {
    	    		 Database.updatePurchasedItem(isbn, 1, "true", promocode);
    	    	    }   	    	
    	    	 }else{
    	    	 showDialog(DIALOG_CANNOT_CONNECT_ID);
    	    	 }
    		   }
        	  }
           }
         
         /**
          * Posted to the main thread because loadUrl must run there. The Set's toString becomes a
          * single-quoted argument: owned {978, 123} gives meusLivros('[978, 123]'), in HashSet
          * iteration order.
          */
         @JavascriptInterface
         public void userBooks(){
        	 mHandler.post(new Runnable() {
					public void run() {
						mWebView.loadUrl("javascript:meusLivros('" + mOwnedItems + "')");
					}
				});
         }
        
    }
	  
	/**
	 * Preference key that is set once restoring transactions returns RESULT_OK, so restoreDatabase
	 * asks for a restore only until that happens.
	 */
	private static final String DB_INITIALIZED = "db_initialized";
	/**
	 * Dialog ids passed to showDialog and resolved in onCreateDialog.
	 */
	public static final int DIALOG_DOWNLOAD_PROGRESS = 0; 
	private static final int DIALOG_CANNOT_CONNECT_ID = 1;
	private static final int DIALOG_BILLING_NOT_SUPPORTED_ID = 2;
	private static final int DIALOG_NO_READER = 3;
    private BillingService mBillingService;
    private ProgressDialog mProgressDialog;
	private File rootDir;
	/**
	 * Relative to rootDir and has slashes at both ends, so rootDir + bookDir + name is a path.
	 * Archives are stored as <isbn>.epub, unpacked books as <isbn>/ and covers under thumbs/.
	 */
	private String bookDir = "/.downloads/";
	public String currentISBN;
	/**
	 * Scratch list that ListDir rebuilds on every call.
	 */
	private List<String> fileList = new ArrayList<String>();	
	/**
	 * Added to by onPurchaseStateChange and replaced as a whole by the runnable that
	 * doInitializeOwnedItems posts.
	 */
	private Set<String> mOwnedItems = new HashSet<String>();
	public String fileName = "";
	public String fileURL = "";
	public String fileNameCapa = "";
	public String fileURLCapa = "";
	public String opfPath;
	/**
	 * True until the first refresh started by onStart asks the page to build the shelf. It is then
	 * cleared, so later onStart refreshes skip the rebuild.
	 */
	public boolean montaEstante = true;
	/**
	 * Written by DownloadFileAsync's background step and read in its onPostExecute to choose
	 * between the success and failure paths.
	 */
	public boolean download;
	public FileOutputStream bookStream;
	public FileOutputStream capaStream;
	/**
	 * Starts as an unexecuted task so its status reads PENDING before any cover has been
	 * downloaded.
	 */
	public DownloadCapa ctask =  new DownloadCapa();
	/**
	 * Set after a successful unzip. The next refresh calls the page's goLibrary() one second later
	 * and clears the flag.
	 */
	public boolean goLibrary = false;
	/**
	 * This flag and openToSpread are filled by parseXML and passed to the reader as extras.
	 */
	public boolean fixedLayout = false;
	public boolean openToSpread = false;

/**
 * Order matters here. rootDir must exist before checkAndCreateDirectory, mHandler before the
 * observer, and Database must be open before initWebView exposes the bridge. If
 * checkBillingSupported returns false, the no-connection dialog is shown.
 */
@Override
public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    
    setContentView(R.layout.main);
    rootDir = getExternalFilesDir(null);
    checkAndCreateDirectory(bookDir);
    mHandler = new Handler();
    miDPurchaseObserver = new DungeonsPurchaseObserver(mHandler);
    mBillingService = new BillingService();
    mBillingService.setContext(this);
    Database = new DBAdapter(this);
    Database.open();
    initWebView(savedInstanceState);
    detector = new GestureDetector(this, this);
    ResponseHandler.register(miDPurchaseObserver);
    if (!mBillingService.checkBillingSupported()) {
        showDialog(DIALOG_CANNOT_CONNECT_ID);
    }
}

/**
 * Receives billing callbacks once it is registered with ResponseHandler in onCreate and onStart.
 */
private class DungeonsPurchaseObserver extends PurchaseObserver {
    public DungeonsPurchaseObserver(Handler handler) {
        super(iDActivity.this, handler);
    }

    @Override
    public void onBillingSupported(boolean supported) {
        if (supported){
            restoreDatabase();
        } else {
            Database.clearItems();
            try{
			    File f = new File((getExternalFilesDir(null) + bookDir));
			    File[] files = f.listFiles();
			    if (f.length() > 0) {
					for (File file : files) {
						if ("thumbs".equals(file.getName()))
					    {
						}else{
					
						if (file.getName().contains("preview") == true){
						}else{	
						 DeleteRecursive(file);
						}
					  }
					}
			   }
			}catch(Exception e){
			   Log.d(TAG, e.toString());
			}
            showDialog(DIALOG_BILLING_NOT_SUPPORTED_ID);
        }
    }

    @Override
    public void onPurchaseStateChange(Consts.PurchaseState purchaseState, String itemId,
            int quantity, long purchaseTime, String developerPayload) {
        // Only PURCHASED adds an id; other states leave the set as it is until
        // doInitializeOwnedItems rebuilds it from the database.
        if (purchaseState == Consts.PurchaseState.PURCHASED) {
            Log.i(TAG, "Item ID: " + itemId);
            mOwnedItems.add(itemId);
        }
    }

    @Override
    public void onRequestPurchaseResponse(BillingService.RequestPurchase request,
            Consts.ResponseCode responseCode) {
        if (responseCode == Consts.ResponseCode.RESULT_OK
                || responseCode != Consts.ResponseCode.RESULT_USER_CANCELED) {
        }
    }

    @Override
    public void onRestoreTransactionsResponse(BillingService.RestoreTransactions request,
            Consts.ResponseCode responseCode) {
        // The flag is stored only on RESULT_OK, so a failed restore is asked for again the next
        // time billing is reported as supported.
        if (responseCode == Consts.ResponseCode.RESULT_OK) {
            SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
            SharedPreferences.Editor edit = prefs.edit();
            edit.putBoolean(DB_INITIALIZED, true);
            edit.commit();
        }
    }
}

/**
 * Installs a client that hands web links to other apps, a chrome client that logs console output
 * and the "id" bridge, then loads index.html from the assets. The bridge is added before loadUrl
 * because an interface only becomes visible to pages loaded after it is added.
 */
public void initWebView(Bundle savedInstanceState) {	
    mWebView = findViewById(R.id.webView);     
    mWebView.setWebViewClient(new WebViewClientEx(this, false) {
		@Override
		public boolean shouldOverrideUrlLoading(WebView view, String url) {
			boolean redirected = super.shouldOverrideUrlLoading(view, url);
			if (!redirected) {
				// Any non-null http URL, and any https URL, is opened with ACTION_VIEW outside the
				// WebView; file and javascript URLs stay inside it.
				if (url != null && URLUtil.isHttpUrl(url) || URLUtil.isHttpsUrl(url)) {
					view.getContext().startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
					redirected = true;
				}
			}
			return redirected;
		}

		@Override
		public WebResourceResponse shouldInterceptRequest(WebView view, String url) {
			return super.shouldInterceptRequest(view, url);
		}
	});
 mWebView.setWebChromeClient(new WebChromeClient() {
      public boolean onConsoleMessage(ConsoleMessage cm) {
          Log.d("MyApplication", cm.message() + " -- From line "
              + cm.lineNumber() + " of "
              + cm.sourceId() );
          // Returning true marks the message as handled, so the WebView does not log it a second
          // time.
          return true;
      }
      
    @Override	 
    public void onReceivedTitle(WebView view, String title) {
       super.onReceivedTitle(view, title);
    }         
	 });
// Caching, history and form data are disabled or cleared, so each launch loads the asset page
// fresh.
mWebView.getSettings().setAppCacheEnabled(false);
mWebView.getSettings().setCacheMode(WebSettings.LOAD_NO_CACHE);  
mWebView.setDrawingCacheEnabled(false);
mWebView.clearCache(true);
mWebView.destroyDrawingCache();
mWebView.clearHistory();
mWebView.freeMemory();
mWebView.getSettings().setJavaScriptEnabled(true); 
mWebView.addJavascriptInterface(new DemoJavaScriptInterface(this), "id");
mWebView.getSettings().setRenderPriority(WebSettings.RenderPriority.HIGH);
mWebView.clearFormData();
WebSettings webSettings = mWebView.getSettings();
webSettings.setUseWideViewPort(true);
webSettings.setLoadWithOverviewMode(true);

CookieSyncManager.createInstance(this);
CookieManager cookieManager = CookieManager.getInstance();
cookieManager.setAcceptCookie(true);
webSettings.setAllowFileAccess(true);
webSettings.setBuiltInZoomControls(false);
webSettings.setSupportZoom(false);
webSettings.setDefaultZoom(WebSettings.ZoomDensity.FAR);
String url = "file:///android_asset/index.html";
mWebView.loadUrl(url);
}

/**
 * Posted through mHandler so the gesture callbacks can call it without touching the WebView
 * directly.
 */
public void checkView(){
	mHandler.post(new Runnable() {
		public void run() {
			mWebView.loadUrl("javascript:checkView()");
		}
	});
}

/**
 * Returns true when directory f has an entry named exactly isbn, meaning the unpacked folder and
 * not the .epub archive. Entries 978.epub and 978 with isbn "978" give true; 978.epub alone gives
 * false.
 */
public boolean ListDir(File f, String isbn) {

	boolean livro = false;
	
	File[] files = f.listFiles();
	fileList.clear();

	for (File file : files) {
		fileList.add(file.getName());
	}
	
	if (fileList.contains((isbn))) {
		livro = true;
	}

	return livro;

}

/**
 * dirName is appended to rootDir, so it must start with a separator. mkdirs also creates any
 * missing parent directories.
 */
public void checkAndCreateDirectory(String dirName){
    File new_dir = new File( rootDir + dirName );
    if( !new_dir.exists() ){
        new_dir.mkdirs();
    }
}

/**
 * Registers the observer again, since onStop removes it, and refreshes the owned items in the
 * background every time the activity becomes visible.
 */
@Override
protected void onStart() {
    super.onStart();
    mWebView.freeMemory();
    mWebView.getSettings().setRenderPriority(WebSettings.RenderPriority.HIGH);
    ResponseHandler.register(miDPurchaseObserver);
    initializeOwnedItems(montaEstante);
}


/**
 * Unregisters the observer so billing callbacks are not delivered while the activity is stopped.
 */
@Override
protected void onStop() {
    super.onStop();
    mWebView.getSettings().setRenderPriority(WebSettings.RenderPriority.LOW);
    ResponseHandler.unregister(miDPurchaseObserver);
}

@Override
protected void onDestroy() {
    super.onDestroy();
    Database.close();
    mBillingService.unbind();
}

@Override
protected void onSaveInstanceState(Bundle outState) {
    super.onSaveInstanceState(outState);
}

@Override
protected void onRestoreInstanceState(Bundle savedInstanceState) {
    super.onRestoreInstanceState(savedInstanceState);
}

/**
 * showDialog calls this once per id and caches the result. The progress dialog is kept in
 * mProgressDialog, whose 0–100 range matches the percentages that DownloadFileAsync publishes.
 */
@Override
protected Dialog onCreateDialog(int id) {
    switch (id) {
        case DIALOG_DOWNLOAD_PROGRESS:
        	mProgressDialog = new ProgressDialog(this);
        	mProgressDialog.setMessage("Baixando livro...");
        	mProgressDialog.setIndeterminate(false);
        	mProgressDialog.setMax(100);
        	mProgressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
        	mProgressDialog.setCancelable(true);
        	mProgressDialog.show();
        return mProgressDialog;
        case DIALOG_CANNOT_CONNECT_ID:
            return createDialog("Sem conexão", "Verifique a sua conexão com a internet!");
        case DIALOG_BILLING_NOT_SUPPORTED_ID:
            return createDialog("Compra não suportada", "No momento a compra de produtos não é suportada. Verifique " +
                    "se há uma conta de usuário associada ao dispositivo!");
        case DIALOG_NO_READER:
            return createDialog("Erro ao abrir o livro", "Para visualizar este livro é necessário um leitor de epub. "
            		+ "Por favor, baixe um aplicativo no Google Play!");
        default:
            return null;
    }
}

/**
 * Not cancelable, so only the OK button dismisses it.
 */
private Dialog createDialog(String title, String message) {
    AlertDialog.Builder builder = new AlertDialog.Builder(this);
    builder.setTitle(title).setIcon(android.R.drawable.stat_sys_warning).setMessage(message)
            .setCancelable(false).setPositiveButton(android.R.string.ok, null);
    return builder.create();
}

/**
 * Asks billing to restore past transactions until DB_INITIALIZED is stored; only the request's
 * return value is logged.
 */
private void restoreDatabase() {
    SharedPreferences prefs = getPreferences(MODE_PRIVATE);
    boolean initialized = prefs.getBoolean(DB_INITIALIZED, false);
    if (!initialized) {
        Log.d(TAG, "restoreTransactions - " + mBillingService.restoreTransactions());
    }
}

/**
 * Runs the disk and cursor work on a new thread; every WebView call in it is posted back through
 * mHandler.
 */
private void initializeOwnedItems(final boolean estante) {
    new Thread(new Runnable() {
        public void run() {
            doInitializeOwnedItems(estante);
        }
    }).start();
}

/**
 * Also called directly on the main thread from DownloadFileAsync.onPostExecute. It sends each
 * promocode row to the page's checkPromocode. Purchased ids are gathered into ownedItems, and
 * download entries whose base name is not owned are removed, except thumbs and previews. When
 * online, cover downloads are queued. After one second the page receives the owned list.
 */
private void doInitializeOwnedItems(final boolean estante) {
    Cursor cursor = null;
    Cursor cursorPromocode = Database.queryPromocodeItems();
    final Set<String> ownedItems = new HashSet<String>();
    File f = new File(rootDir + bookDir);
	File[] files = f.listFiles();
	File g = new File(rootDir + bookDir + "thumbs");
	File[] filesCapas = g.listFiles();
	Set<String> files_thumbs = new HashSet<String>();
	cursor = Database.queryAllPurchasedItems();
	if(cursorPromocode.getCount() > 0){
	    try {
	        while (cursorPromocode.moveToNext()) {
	            int productIdCol = cursor.getColumnIndexOrThrow(
	                    "promocode_id");
	            final String productId = cursorPromocode.getString(productIdCol);
	            int productISBNCol = cursor.getColumnIndexOrThrow(
	                    "_id");
	            final String productISBN = cursorPromocode.getString(productISBNCol);
	            // Each promocode row is posted separately as checkPromocode('<promocode_id>',
	            // '<_id>').
	            mHandler.post(new Runnable() {
					public void run() {
						mWebView.loadUrl("javascript:checkPromocode('" +  productId + "', '" + productISBN + "')");
					}
				});
	          }
	    } finally {
	    	cursorPromocode.close();
	    	cursor = Database.queryAllPurchasedItems();
	    }
	}
	if (cursor.getCount() > 0){
		try{
	      int productIdCol = cursor.getColumnIndexOrThrow(
               "_id");
	      if (g.length() > 0) {
				for (File file : filesCapas) {
					// Thumbnail base names are collected; each purchased id is then toggled in
					// this set, leaving the symmetric difference. Thumbs {A, B} with purchases {B,
					// C} gives {A, C}.
					files_thumbs.add(file.getName().split("\\.")[0]);
				}
			}
	      while (cursor.moveToNext()) {
              String productId = cursor.getString(productIdCol);
              ownedItems.add(productId);
              if (files_thumbs.contains(productId)){
            	  files_thumbs.remove(productId);
              } else{
              files_thumbs.add(productId);
              }
          }
		if (f.length() > 0) {
			for (File file : files) {
				if (file.getName().contains("preview") == true){
				ownedItems.add(file.getName());
				}
			    // An entry is kept when its name before the first dot is owned, so both 978 and
			    // 978.epub survive for id 978.
			    if (ownedItems.contains(file.getName().split("\\.")[0]))
			    {
				}else{
				if ("thumbs".equals(file.getName()))
			    {
					
				}else{
				if (file.getName().contains("preview") == true){
				}else{	
				 DeleteRecursive(file);
				}
			  }
			 }
		   }
		}
          } finally{
        	  // Ids left in files_thumbs are handed to checkDownloadCapa only when a network is
        	  // connected; the set is then emptied.
        	  if (isOnline()){
        		  if(!files_thumbs.isEmpty()){
        		  checkDownloadCapa(new ArrayList<String>(files_thumbs));
        		  }
        	  }
        	  files_thumbs.clear();
        	  cursorPromocode.close();
        	  cursor.close();
          }
	}
	// Preview entries are added by their full name, for example 978_preview; the set ignores
	// duplicates from the earlier loop.
	if (f.length() > 0) {
		for (File file : files) {
			if (file.getName().contains("preview") == true){
			ownedItems.add(file.getName());
			}
			}
	}else{
		 try{
		 if (f.length() > 0) {
			for (File file : files) {
				if (file.getName() == "thumbs"){
				}else{
				file.delete();
				}
			}
		  }
	     }finally{
		   cursor.close();
	     }
	}
	// Runs one second later on the main thread. It replaces mOwnedItems, calls livrosComprados
	// with it, for example livrosComprados('[978, 978_preview]'), builds the shelf when estante is
	// true and triggers goLibrary one more second later.
	mHandler.postDelayed(new Runnable() {
		   public void run() {
          mOwnedItems.clear();
          mOwnedItems.addAll(ownedItems);
       mWebView.loadUrl("javascript:livrosComprados('"+mOwnedItems+"')");
       if (estante){       
      	   montaEstante = false;
      	   mWebView.loadUrl("javascript:montaEstante()");
       }
       if(goLibrary){
    	   goLibrary = false;
    	   mHandler.postDelayed(new Runnable() {
			   public void run() {
    		   mWebView.loadUrl("javascript:goLibrary()");
			   }
    	   }, 1000);
       }
   }
  }, 1000);
}

/**
 * Consumes capas one id at a time. Every 2 s it checks ctask: when the task is PENDING or
 * FINISHED, it asks the page, 1 s later, to run downloadCapa for the first id, removes that id and
 * repeats. When the task is RUNNING, it retries after 1 s. An empty list ends the chain, and going
 * offline stops it and drops the ids left.
 */
public void checkDownloadCapa(final ArrayList<String> capas) {
    if (capas.size()>0){
        	mHandler.postDelayed(new Runnable() {
				public void run() {
					if (isOnline()) {
					if (ctask.getStatus() == AsyncTask.Status.FINISHED
								|| ctask.getStatus() == AsyncTask.Status.PENDING) {
						mHandler.postDelayed(new Runnable() {
					    	   public void run() {
						mWebView.loadUrl("javascript:downloadCapa('"+capas.get(0)+"')");
						capas.remove(0);
						checkDownloadCapa(capas);
					    	   }
						}, 1000);
					} else if (ctask.getStatus() == AsyncTask.Status.RUNNING) {
						mHandler.postDelayed(new Runnable() {
					    	   public void run() {
							    checkDownloadCapa(capas);
					    	   }
						}, 1000);
					}
					}
				}
			}, 2000);
    }
}


 /**
  * A touch-down arriving under 300 ms after the last accepted down, up or move is not passed to
  * the views, and lastTouchTime is reset to -1 so the next tap goes through. Example: up at 1100,
  * down at 1250 is swallowed, and a down at 1400 is dispatched. Every event still reaches the
  * gesture detector.
  */
 @Override
 public boolean dispatchTouchEvent ( MotionEvent e ){
 if (e.getAction ()==MotionEvent.ACTION_DOWN || e.getAction ()==MotionEvent.ACTION_UP || e.getAction ()==MotionEvent.ACTION_MOVE) {
 long thisTime = System.currentTimeMillis();
 if (thisTime - lastTouchTime < 300 && e.getAction ()==MotionEvent.ACTION_DOWN) {
 if ( e.getAction () != MotionEvent.ACTION_UP ){
 lastTouchTime = -1;
 }
 } else {
 lastTouchTime = thisTime;
 super.dispatchTouchEvent(e);
   }
 }
 return detector.onTouchEvent(e);
}
/**
 * Only reached for touches that no view consumed; the event is fed to the detector here as well.
 */
@Override
public boolean onTouchEvent(MotionEvent me) {
       detector.onTouchEvent(me);
       checkView();
       return super.onTouchEvent(me);
}
/**
 * Each gesture callback only asks the page to check its view. Returning false leaves the event
 * unconsumed.
 */
@Override
public boolean onDown(MotionEvent e) {
       checkView();
       return false;
}
@Override
public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX,
               float velocityY) {
       checkView();
       return false;
}
@Override
public void onLongPress(MotionEvent e) {
       checkView();
}
@Override
public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX,
               float distanceY) {
       checkView();
       return false;
}
@Override
public void onShowPress(MotionEvent e) {
       checkView();
}
@Override
public boolean onSingleTapUp(MotionEvent e) {
       checkView();
       return false;
}
@Override
public boolean onDoubleTap(MotionEvent e) {
       checkView();
       return false;
}
@Override
public boolean onDoubleTapEvent(MotionEvent e) {
       checkView();
       return false;
}
@Override
public boolean onSingleTapConfirmed(MotionEvent e) {
       checkView();
       return super.onTouchEvent(e);
}

/**
 * Downloads one cover. aurl[0] is the URL and aurl[1] is the file name inside thumbs. On any
 * failure the partial file is deleted, so checkFile does not treat it as cached. Progress values
 * are published but not shown.
 */
class DownloadCapa extends AsyncTask<String, String, String> {

	@Override
	protected void onPreExecute() {
		super.onPreExecute();
		// Creates thumbs on the main thread before the background write.
		checkAndCreateDirectory(bookDir + "/thumbs/");
	}

	@Override
	protected String doInBackground(String... aurl) {
		int count;
		File capa = new File(rootDir + bookDir + "thumbs/", aurl[1]);
		try {

			URL u = new URL(aurl[0]);
			HttpURLConnection c = (HttpURLConnection) u.openConnection();
			c.setRequestMethod("GET");
			c.setDoOutput(false);
			c.connect();

			int lenghtOfFile = c.getContentLength();
			
            capaStream = new FileOutputStream(capa);
			InputStream in = c.getInputStream();

			byte[] buffer = new byte[1024];
			long total = 0;

			// read returns -1 at end of stream, which ends the loop.
			while ((count = in.read(buffer)) > 0) {
				total += count;
				publishProgress("" + (int) ((total * 100) / lenghtOfFile));
				capaStream.write(buffer, 0, count);
			}
			in.close();
			capaStream.flush();
			capaStream.close();

		} catch (Exception e) {
			capa.delete();
			Log.d(TAG, "erro capa: " + e.getMessage());
		}
		return null;
	}

	protected void onProgressUpdate(String... progress) {

	}

	@Override
	protected void onPostExecute(String unused) {
		
}
}

/**
 * Downloads a book archive with a progress dialog. The execute argument is not read: the URL comes
 * from fileURL and the output name from fileName, and onPostExecute also reads currentISBN.
 */
class DownloadFileAsync extends AsyncTask<String, String, String> {

	@Override
	protected void onPreExecute() {
		super.onPreExecute();
		// showDialog creates mProgressDialog the first time it is called, so setProgress sees a
		// non-null dialog.
		showDialog(DIALOG_DOWNLOAD_PROGRESS);
		mProgressDialog.setProgress(0);
	}

	@Override
	protected String doInBackground(String... aurl) {
		int count;
		try {

			URL u = new URL(fileURL);
			HttpURLConnection c = (HttpURLConnection) u.openConnection();
			c.setRequestMethod("GET");
			c.setDoOutput(false);
			c.connect();

			int lenghtOfFile = c.getContentLength();
			
            bookStream = new FileOutputStream(new File(rootDir + bookDir, fileName));
			InputStream in = c.getInputStream();

			byte[] buffer = new byte[1024];
			long total = 0;

			while ((count = in.read(buffer)) > 0) {
				total += count;
				// Percentage of the advertised length: 3072 bytes read of 10240 gives 307200 /
				// 10240 = 30.
				publishProgress("" + (int) ((total * 100) / lenghtOfFile));
				bookStream.write(buffer, 0, count);
			}
			bookStream.flush();
			bookStream.close();
			in.close();
			
			download = true;

		} catch (Exception e) {
			Log.d(TAG, "erro download: " + e.getMessage());
			download = false;
		}
		return null;
	}

	protected void onProgressUpdate(String... progress) {
		mProgressDialog.setProgress(Integer.parseInt(progress[0]));
	}

	/**
	 * On success, <fileName> is unpacked into <currentISBN>/ and the goLibrary flag is set. For a
	 * full book, the matching _preview folder is removed first. Example: currentISBN 978 unpacks
	 * 978.epub into 978/ and removes 978_preview. A failed unzip shows DIALOG_NO_READER. A failed
	 * download deletes the partial archive. In either case a background refresh is started without
	 * rebuilding the shelf.
	 */
	@Override
	protected void onPostExecute(String unused) {
		dismissDialog(DIALOG_DOWNLOAD_PROGRESS);
			if (download) {
				CharSequence text = "Download concluido!";
				Toast.makeText(iDActivity.this, text, text.length()).show();
				try {
					String zipFile = rootDir + bookDir + fileName;

					checkAndCreateDirectory(bookDir + currentISBN);
					
					if (currentISBN.contains("preview") == false) {
						final File preview = new File(rootDir + bookDir	+ currentISBN + "_preview");
						if (preview.exists()) {
							DeleteRecursive(preview);
						}
					}

					String unzipLocation = rootDir + bookDir + currentISBN	+ "/";

					unzip(zipFile, unzipLocation);
					goLibrary = true;
					doInitializeOwnedItems(false);

				} catch (Exception e) {
					
					showDialog(DIALOG_NO_READER);
				}
			} else {
				CharSequence text = "Falha no download. Por favor, tente novamente";
				Toast.makeText(iDActivity.this, text, text.length()).show();
				try{
				File f = new File(rootDir + bookDir + fileName);
				f.delete();
				}catch(Exception e){
				   Log.d(TAG, e.toString());
				}
			}
			initializeOwnedItems(false);

	   }
    }

  /**
   * Encodes at JPEG quality 100 with Base64.DEFAULT, which inserts line breaks. The source bitmap
   * is recycled, so callers must not reuse it. Any exception, such as a null bitmap, encodes the
   * capa_indisponivel placeholder instead.
   */
  public String encodeTobase64(Bitmap image) throws IOException
  {
      String imageEncoded;
          try{
			ByteArrayOutputStream baos = new ByteArrayOutputStream();		
			image.compress(Bitmap.CompressFormat.JPEG, 100, baos);
			byte[] b = baos.toByteArray();
			imageEncoded = Base64.encodeToString(b,Base64.DEFAULT);
			baos.close();
			image.recycle();
        }catch (Exception e){
        	Bitmap foto = BitmapFactory.decodeResource(getResources(),R.drawable.capa_indisponivel);
        	ByteArrayOutputStream baos = new ByteArrayOutputStream();
			foto.compress(Bitmap.CompressFormat.JPEG, 100, baos);
			byte[] b = baos.toByteArray();
			imageEncoded = Base64.encodeToString(b,Base64.DEFAULT);
			baos.close();
			foto.recycle();
        }  
      return imageEncoded;
  }
  
  /**
   * Returns null when input is not valid Base64, since the exception is caught, or when the bytes
   * do not form an image that BitmapFactory can decode.
   */
  public  Bitmap decodeBase64(String input)
  {
  	Bitmap bitmap = null;
  	try{
  		byte[] decodedByte = Base64.decode(input, Base64.DEFAULT);
  		bitmap =  BitmapFactory.decodeByteArray(decodedByte, 0, decodedByte.length);
  	}catch (Exception e) { }
  	return bitmap; 
  }
  
   /**
    * Compares base names, meaning the text before the first dot, so "978" matches both 978.jpg and
    * 978.png.
    */
   public boolean checkFile(File folder, String arquivo){
  	 boolean foto = false;
  	 Set<String> files_thumbs = new HashSet<String>();
	 File[] files = folder.listFiles();
		if (folder.length() > 0) {
				for (File file : files) {
					files_thumbs.add(file.getName().split("\\.")[0]);
				}
         if (files_thumbs.contains(arquivo)){
        	 foto = true;
         }
		   return foto;
		}else{
		return foto;
		}
	}
  



/**
 * Children are deleted first because File.delete fails on a directory that is not empty.
 */
void DeleteRecursive(File fileOrDirectory) {
    if (fileOrDirectory.isDirectory()) {
        for (File child : fileOrDirectory.listFiles()) {
            DeleteRecursive(child);
        }
    }
    fileOrDirectory.delete();
}

/**
 * True when there is an active network that reports itself connected; this says nothing about
 * whether a given server can be reached.
 */
public boolean isOnline() {
    ConnectivityManager cm = 
        (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
    NetworkInfo netInfo = cm.getActiveNetworkInfo();
    if (netInfo != null && netInfo.isConnected()) {
        return true;
    }
    return false;
}

/**
 * Moves the task to the background instead of finishing, so the activity and the WebView state are
 * kept.
 */
@Override
public void onBackPressed() {
    if (mWebView.isFocused() && mWebView.canGoBack()) {
    	mWebView.goBack();
    } else {
    	   moveTaskToBack(true);
    }
}
/**
 * Extracts every entry into destinationDirectory. Nested .zip entries are then unpacked the same
 * way into a folder named after them: a/b.zip becomes dest/a/b/, and the recursive call deletes
 * a/b.zip. The source archive is deleted once extraction finishes.
 */
public void unzip(String inputZip, String destinationDirectory)
		throws IOException {
	int BUFFER = 2048;
	List<String> zipFiles = new ArrayList<String>();
	File sourceZipFile = new File(inputZip);
	File unzipDestinationDirectory = new File(destinationDirectory);
	// mkdir creates only the last level, so the parent must already exist; onPostExecute creates
	// the book folder before calling this.
	unzipDestinationDirectory.mkdir();
	String destinationPath = unzipDestinationDirectory.getCanonicalPath();
	ZipFile zipFile = new ZipFile(sourceZipFile, ZipFile.OPEN_READ);
	Enumeration<? extends ZipEntry> zipFileEntries = zipFile.entries();

	while (zipFileEntries.hasMoreElements()) {
		ZipEntry entry = zipFileEntries.nextElement();
		String currentEntry = entry.getName();
		File destFile = new File(unzipDestinationDirectory, currentEntry);
		String destFilePath = destFile.getCanonicalPath();
		// Skips entries whose canonical path leaves the destination. For example, ../x resolves
		// outside dest and is never written.
		if (!destFilePath.equals(destinationPath)
				&& !destFilePath.startsWith(destinationPath + File.separator)) {
			continue;
		}
		if (currentEntry.endsWith(".zip")) {
			zipFiles.add(destFile.getAbsolutePath());
		}
		// Parent directories are created here because an archive may list a file before its
		// directory entry, or have no directory entry at all.
		destFile.getParentFile().mkdirs();
				if (!entry.isDirectory()) {
					BufferedInputStream is = new BufferedInputStream(
							zipFile.getInputStream(entry));
					int currentByte;
					byte data[] = new byte[BUFFER];
					FileOutputStream fos = new FileOutputStream(destFile);
					BufferedOutputStream dest = new BufferedOutputStream(fos,
							BUFFER);
					while ((currentByte = is.read(data, 0, BUFFER)) != -1) {
						dest.write(data, 0, currentByte);
					}
					dest.flush();
					dest.close();
					is.close();
					fos.flush();
					fos.close();
				}
	}

	zipFile.close();
	new File(inputZip).delete();
	Iterator<String> iter = zipFiles.iterator();
	while (iter.hasNext()) {
		String zipName = iter.next();
		unzip(zipName, zipName.substring(0, zipName.lastIndexOf(".zip")));
	}

}

/**
 * Searches depth first. Each directory stops at its first matching file, but a parent keeps
 * scanning after a subdirectory returns, so a match found later in the traversal overwrites
 * opfPath. With no match, opfPath keeps its previous value.
 */
public void getPathExt(File parentDir, String ext) {
	final File[] files = parentDir.listFiles();
	for (File file : files) {
		if (file.isDirectory()) {
			getPathExt(file, ext);
		} else {
			if (file.getName().endsWith(ext)) {
				opfPath = file.getPath();
				break;
			}
		}
	}
}

/**
 * Returns the text after the last dot: "book.epub" gives "epub". A name with no dot is returned
 * whole, because lastIndexOf returns -1.
 */
public String GetFileExt(String FileName)
{
	return FileName.substring(FileName.lastIndexOf(".") + 1);
}

/**
 * Reads each option element's first attribute value, whatever the attribute is called. <option
 * name="fixed-layout">true</option> sets fixedLayout to true. Boolean.parseBoolean gives false for
 * any text other than a case-insensitive "true". nextText leaves the parser on the END_TAG, and
 * next() then continues from there.
 */
public void parseXML(String pathEpub) throws XmlPullParserException, IOException {
	XmlPullParserFactory factory = XmlPullParserFactory.newInstance();
	factory.setNamespaceAware(true);
	XmlPullParser xpp = factory.newPullParser();
	File file = new File(pathEpub + "/META-INF/com.apple.ibooks.display-options.xml");
	FileInputStream fis = new FileInputStream(file);
	xpp.setInput(new InputStreamReader(fis));
	
	int eventType = xpp.getEventType();
	while (eventType != XmlPullParser.END_DOCUMENT) {
		if (eventType == XmlPullParser.START_DOCUMENT) {
			System.out.println("Start document");
		} else if (eventType == XmlPullParser.END_DOCUMENT) {
			System.out.println("End document");
		} else if (eventType == XmlPullParser.START_TAG) {
			if (xpp.getName().contentEquals("option")) {
				String nodeAttributeValue = xpp.getAttributeValue(0);
				if (nodeAttributeValue.contentEquals("fixed-layout")){
					fixedLayout = Boolean.parseBoolean(xpp.nextText());				
				}
				
			if (nodeAttributeValue.contentEquals("open-to-spread")){
				openToSpread = Boolean.parseBoolean(xpp.nextText());
			}
		  }
		}
		eventType = xpp.next();
	}
	fis.close();
}

}
