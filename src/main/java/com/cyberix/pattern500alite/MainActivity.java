/*
 * Runs the app's first screen: it checks storage permission and, once it is granted, copies the
 * bundled usage video out of the assets and asks the APK expansion downloader to fetch the
 * expansion file if it is not present. Without permission, a dialog leads to the system request,
 * and onRequestPermissionsResult repeats the same two steps once all three permissions are
 * granted. A "first" flag in the PatternPreferences file decides whether the activity forwards
 * straight to TabBarActivity or shows a Wi-Fi notice and waits for startApp to clear the flag.
 */
package com.cyberix.pattern500alite;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.PendingIntent;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.AssetManager;
import android.os.Bundle;
import android.os.Environment;
import android.os.Messenger;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.widget.Toast;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.google.android.vending.expansion.downloader.DownloadProgressInfo;
import com.google.android.vending.expansion.downloader.DownloaderClientMarshaller;
import com.google.android.vending.expansion.downloader.DownloaderServiceMarshaller;
import com.google.android.vending.expansion.downloader.Helpers;
import com.google.android.vending.expansion.downloader.IDownloaderClient;
import com.google.android.vending.expansion.downloader.IDownloaderService;
import com.google.android.vending.expansion.downloader.IStub;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.cyberix.pattern500alite.expansion.ExpansionFileDownloaderService;
import com.cyberix.pattern500alite.utils.MACRO;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class MainActivity extends Activity implements IDownloaderClient {

	/**
	 * Chunk size for copyAssetFiles; an asset longer than this is copied over several reads.
	 */
	private static final int BUFFER_SIZE = 1024;
	/**
	 * Assigned in onCreate after the permission branch; startApp relies on it already being set.
	 */
	SharedPreferences preferences;
	SharedPreferences.Editor editor;
	
	FirebaseAnalytics mFirebaseAnalytics;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		// Window features must be requested before setContentView, so this call has to stay above
		// it.
		requestWindowFeature(Window.FEATURE_NO_TITLE) ;    
		setContentView(R.layout.activity_main);
		
		// Obtain the FirebaseAnalytics instance.
		mFirebaseAnalytics = FirebaseAnalytics.getInstance(this);
		
		// Both storage permissions must be granted before files are copied or a download is
		// started; otherwise the work waits for the permission callback.
		if(isStoragePermissionGranted()){
			copyInstructionFile();
			downloadExpansion();
		}else{
			requestPermission();
		}

		// A missing "first" key reads as true, so a fresh install takes the first-run path below.
		preferences = getSharedPreferences("PatternPreferences", Context.MODE_PRIVATE);
		boolean first = preferences.getBoolean("first", true);
		
		// Returning users skip the notice and this screen; finish removes MainActivity so Back
		// does not return here.
		if(!first){
				Intent intent = new Intent(MainActivity.this, TabBarActivity.class);
				startActivity(intent);
				finish();
				return;
		}
		
		// Reached only on first run; the OK button just dismisses the notice, and the flag is
		// cleared later by startApp.
		android.app.AlertDialog.Builder dlg=new android.app.AlertDialog.Builder(this);
		dlg.setTitle("다운로드 주의사항");
		dlg.setMessage("이 어플은 apk를 다운로드 한 후 wifi를 통해서 데이터를 다운받아야 합니다. 초기에 한번만 다운받으면 됩니다. 대용량의 데이터를 다운받아야하기 때문에 반드시 wifi를 연결해서 받아야 합니다.");
		dlg.setPositiveButton("OK",null);
		dlg.show();

	}
	
	/**
	 * Returns true only when both write and read external storage are granted; either one alone
	 * counts as not granted.
	 */
	private boolean isStoragePermissionGranted() {
		 if (
					(ContextCompat.checkSelfPermission(MainActivity.this, Manifest.permission.WRITE_EXTERNAL_STORAGE)==PackageManager.PERMISSION_GRANTED) 
					&& 
					(ContextCompat.checkSelfPermission(MainActivity.this, Manifest.permission.READ_EXTERNAL_STORAGE)==PackageManager.PERMISSION_GRANTED) 
				 ) {
			 return true;
		 } else {
			 return false;
		 }
	 }
	
	 /**
	  * Copies the asset usage.mp4 to two places: Pattern/usage3.mp4 under the app's external
	  * Documents directory, and usage.mp4 in internal storage. Everything is skipped when the
	  * external copy already exists, so the internal copy is only attempted on a run where the
	  * external one was missing. Each copy has its own try block, so a failure in the first does
	  * not stop the second.
	  */
	 private void copyInstructionFile() {		 
			File dest_url = new File(this.getExternalFilesDir(Environment.DIRECTORY_DOCUMENTS).getPath()+ "/Pattern/usage3.mp4");
			 if(!dest_url.exists()){				 
				try{
					//Documents에 복사
				    String newPath = this.getExternalFilesDir(Environment.DIRECTORY_DOCUMENTS).getPath();
			    	File folder = new File(newPath+"/Pattern/");
					if(!folder.isDirectory()){
						folder.mkdir();
					}					
					//Asset 폴더에서 복사					
					AssetManager assetManager = getAssets();
				    InputStream in = assetManager.open("usage.mp4");
				    OutputStream out = new FileOutputStream(dest_url.toString());
				    // A failed copy deletes the partial file, so the exists check above triggers a
				    // fresh copy on the next start.
				    if(!MainActivity.copyAssetFiles(in,out)) dest_url.delete();
				}catch(Exception e){
					e.printStackTrace();
				}
				
				try{
					//파일폴더에 복사
					AssetManager assetManager = getAssets();
				    InputStream in = assetManager.open("usage.mp4");
				    
				    String newPath = this.getFilesDir().getPath();
					File dest_url2 = new File(newPath + "/usage.mp4");
					
					// When the internal file already exists, the opened asset stream is only closed.
					if(!dest_url2.exists()){
						OutputStream out = new FileOutputStream(dest_url2.toString());
					    if(!MainActivity.copyAssetFiles(in,out)) dest_url2.delete();
					}else{
						in.close();
					}
				}catch (Exception e) {					
					e.printStackTrace();
				}
			 }
		}


	/**
	 * Shows a rationale dialog whose Ok button starts the system request for the storage and
	 * phone-state permissions; the answer arrives in onRequestPermissionsResult.
	 */
	private void requestPermission(){
	        AlertDialog.Builder dlg=new AlertDialog.Builder(this);
	        dlg.setMessage("강의를 스마트폰에 저장하고, 앱 사용중 전화가 왔을때 강의를 멈추게 하기 위해서, 스마트폰 미디어 파일의 접근과 전화 사용 권한을 허용해야 합니다.");
	        dlg.setPositiveButton("Ok", new DialogInterface.OnClickListener() {
	            @Override
	            public void onClick(DialogInterface dialog, int which) {		            	
	                // Request code 0 must match the check in onRequestPermissionsResult. Both
	                // storage permissions isStoragePermissionGranted tests are asked for, and
	                // READ_PHONE_STATE.
	                ActivityCompat.requestPermissions(MainActivity.this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.READ_PHONE_STATE}, 0);	  
	            }	            
	        });
	        // Not cancelable, so Back or an outside tap cannot close the dialog without going on
	        // to the request.
	        dlg.setCancelable(false);
	        dlg.show();
	    }
	
	 @Override
	 public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		    if (requestCode == 0) {
		        // Exactly three results are expected, in the order of the requested array. A denial,
		        // or an interrupted request with an empty result array, does nothing.
		        if (grantResults.length == 3 &&  // 요청한 퍼미션의 갯수
		            grantResults[0] == PackageManager.PERMISSION_GRANTED &&
		            grantResults[1] == PackageManager.PERMISSION_GRANTED &&
		            grantResults[2] == PackageManager.PERMISSION_GRANTED) {
		            //퍼미션이 모두 승인 되었을 경우
		        	copyInstructionFile();
		    		downloadExpansion();
		        }
		    }
		}
	
	/**
	 * Starts the expansion-file download only when the library's doesFileExist check of the main
	 * expansion file name for MACRO.OBB_VERSION fails. The service receives a PendingIntent that
	 * reopens this activity from its notification, and a toast warns the user while a download is
	 * under way.
	 */
	private void downloadExpansion() {		
		
		boolean expansionFilesDelivered = Helpers.doesFileExist(this, Helpers.getExpansionAPKFileName(this, true, MACRO.OBB_VERSION), 43122373L, false);
		
		if( !expansionFilesDelivered){
			Intent launchIntent = MainActivity.this.getIntent();
			// The relaunch intent copies this launch's action and categories so that opening it
			// from the notification matches the original start; CLEAR_TOP clears activities above
			// an existing instance of this activity.
			Intent intentToLaunchThisActivityFromNotification = new Intent(MainActivity.this, MainActivity.this.getClass());
			intentToLaunchThisActivityFromNotification.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
	        intentToLaunchThisActivityFromNotification.setAction(launchIntent.getAction());
	        
	        if (launchIntent.getCategories() != null) {
	            for (String category : launchIntent.getCategories()) {
	                intentToLaunchThisActivityFromNotification.addCategory(category);
	            }
	        }

	        // Build PendingIntent used to open this activity from
	        // Notification
	        PendingIntent pendingIntent = PendingIntent.getActivity(MainActivity.this, 0,
	                intentToLaunchThisActivityFromNotification, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
	        	        
	        try {
	            // Request to start the download
	            int startResult = DownloaderClientMarshaller.startDownloadServiceIfRequired(this, pendingIntent, ExpansionFileDownloaderService.class);

	            // The toast appears only when the marshaller reports that a download is needed;
	            // when nothing is required the user sees nothing.
	            if (startResult != DownloaderClientMarshaller.NO_DOWNLOAD_REQUIRED) {
	        		try{
	        			Toast toast_download = Toast.makeText(this, "다운로드가 완료될때까지 강좌를 실행하지 마십시오", Toast.LENGTH_LONG);
		        		toast_download.show();
	        		}catch(Exception e){
	        			e.printStackTrace();
	        		}
	            }
	        } catch (PackageManager.NameNotFoundException e) {
	            // Thrown when the app's own package information cannot be read; the error is only
	            // logged and no download starts.
	            Log.e("apk-expansion-files", "NameNotFoundException occurred. " + e.getMessage(), e);
	        }
		}
	}	

	/**
	 * Stores first=false, then opens TabBarActivity and finishes, so later starts take the early
	 * branch in onCreate. Its View parameter matches the signature the framework requires for a
	 * layout click handler.
	 */
	public void startApp(View view){		
		editor = preferences.edit();
		editor.putBoolean("first", false);
		// commit writes synchronously, so the flag is stored before this activity finishes.
		editor.commit();

		Intent intent = new Intent(MainActivity.this, TabBarActivity.class);
		startActivity(intent);
		finish();
	}

	/**
	 * Unused
	 */
	@Override
	public void onDownloadProgress(DownloadProgressInfo progress) {}

	/**
	 * Unused
	 */
	@Override
	public void onDownloadStateChanged(int newState) {}
        
    private IDownloaderService mRemoteService;    
    private IStub mDownloaderClientStub;
        
    /**
     * Creating a proxy when the download service is bound
     */
	@Override
	public void onServiceConnected(Messenger m) {
        mRemoteService = DownloaderServiceMarshaller.CreateProxy(m);
        mRemoteService.onClientUpdated(mDownloaderClientStub.getMessenger());
	}    
	
    /**
     * Copies until read returns -1, writing only the bytes actually read in each chunk of up to
     * BUFFER_SIZE bytes. Both streams are closed either way; an error is printed and gives false.
     */
    private static boolean copyAssetFiles(InputStream in, OutputStream out) {
    	try{
    		byte[] buffer = new byte [BUFFER_SIZE];
    		int count;
    		while(true){
    			count = in.read(buffer);
    			if(count == -1) break;
    			// Only count bytes are written because the last read is usually short: a 2500-byte
    			// asset reads as 1024, 1024 and 452 bytes before -1 ends the loop.
    			out.write(buffer, 0, count);
    		}
    		in.close();
    		out.flush();
    		out.close();
    		return true;
    	}catch (IOException ioe) {
    		ioe.printStackTrace();
    	}catch (NullPointerException npe) {
    		npe.printStackTrace();
    	}catch(Exception e){
    		e.printStackTrace();
    	}finally{
    		try{
    			in.close();
    			out.close();
    		}catch(Exception e){
    			e.printStackTrace();
    		}
    	}
    	return false;
    }
}
