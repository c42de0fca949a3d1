/*
 * Writes the given contact-list text to a fixed JSON file under the app's private files directory,
 * creating the directory first if needed. Once the write succeeds, it builds an AppZip from the
 * same context, toast flag and result receiver and returns what its zipFolder call reports.
 */
package core.pedius.contacts;

import android.content.Context;
import android.os.ResultReceiver;
import android.util.Log;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;

public class ContactListWriter {

	/**
	 * Returns false when opening or writing the file throws, because result is only assigned after
	 * the write; otherwise the result is the zipFolder outcome.
	 */
	public boolean writeToFileAndSend(String contactlist, Context ctx, boolean showToast, ResultReceiver receive)  {
		
		FileOutputStream outputStream = null;
		boolean result=false;
		
				Log.d("SyncTagFile", " 0st checkpoint " );
		
				
		    	Log.d("SyncTagFile", " 1st checkpoint " );
				String fileName="ContactList.json";
				
				// getFilesDir is app-private internal storage, so no storage permission is
				// involved here.
				File packageDir = new File(ctx.getFilesDir() + "/pedius/contacts/");
				if(!packageDir.exists()) {
					try{
						// If mkdirs returns false, the code still continues; the FileOutputStream
						// below then throws FileNotFoundException, which is caught and leaves
						// result false.
						boolean ok = packageDir.mkdirs();
						Log.d("CONTACT_BUG","ok created dir? "+ok);
					}
					catch(UnknownError puke) {
						puke.printStackTrace();
						Log.d("SyncTagFile"," Creating folder Exception "  );
					}

				}
				File file = new File(packageDir, fileName);
				Log.d("SyncTagFile", " Creating folder "  );
				Log.d("SyncTagFile", " 2nd checkpoint " );
				
				Log.d("SyncTagFile", " 3st checkpoint "  );
				Log.d("SyncTagFile", " Permission GRANTED "  );
				
				try { 
					Log.d("SyncTagFile", " 4st checkpoint "  );
					// FileOutputStream without append truncates the file, so each call replaces
					// the previous list.
					outputStream = new FileOutputStream(file);
					outputStream.write(contactlist.getBytes());
					Log.d("SyncTagFile", " 5st checkpoint "  );
					
					//compressa
						AppZip appzip = new AppZip(ctx,showToast,receive);
						result = appzip.zipFolder();
					
					Log.d("SyncTagFile", " 6st checkpoint "  );
				}catch (FileNotFoundException e) {
					e.printStackTrace();
					Log.d("SyncTagFile", " File not found exc "  );
				} catch (IOException e) {
					Log.d("SyncTagFile", " Error bro "  );
					e.printStackTrace();
				} finally {
            // Closing in finally releases the file handle on success and on failure; a failing
            // close is only printed and does not change the result.
            try { if (outputStream != null) outputStream.close(); } catch (IOException e) { e.printStackTrace(); }
        }

		return result;
	}
}
