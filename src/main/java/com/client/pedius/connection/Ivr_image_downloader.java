/*
 * Preloads every image that the stored businesses refer to, on a background thread. doInBackground
 * asks an ImageLoader for each business image URL. It then walks each business's IVR tree
 * depth-first through recursive_search, requesting every non-empty icon and footer. The bitmaps
 * returned by getBitmap are discarded, so the only lasting effect is whatever the loader keeps.
 * The task returns null and defines no onPostExecute.
 */
package com.client.pedius.connection;

import android.os.AsyncTask;
import android.util.Log;

import com.client.pedius.businesses.Business;
import com.client.pedius.businesses.BusinessesDbManager;
import com.client.pedius.businesses.ImageLoader;
import com.client.pedius.ivr.IvrObj;
import com.client.pedius.ivr.IvrTree;

import java.util.ArrayList;

public class Ivr_image_downloader extends AsyncTask<Object, Void, String> {
  BusinessesDbManager businessesDbManager;
  ImageLoader imageLoader;

  public Ivr_image_downloader(BusinessesDbManager businessesDbManager){
    this.businessesDbManager=businessesDbManager;
  }

  @Override
  protected String doInBackground(Object... objects) {
    imageLoader=new ImageLoader(businessesDbManager.getContext(), false);
    ArrayList<Business> local_bun_list_imgs = businessesDbManager.getBusinessesArrayList(true);
    Log.d("BUSINESS_OPEN_TAG", "The entire list bun " +local_bun_list_imgs.toString());
    for(Business bun : local_bun_list_imgs) {
      Log.d("BUSINESS_OPEN_TAG", "actual busi " + bun.toString());
      if(bun.getImg_url()!=null) {
        imageLoader.getBitmap(bun.getImg_url(), businessesDbManager.getContext());

      }
    }
    // This second pass starts only after every business image has been requested, so IVR images
    // are always fetched after the business images.
    for(Business bun : local_bun_list_imgs) {
      IvrTree local_ivr_list=bun.getIvr_list();
      if(local_ivr_list!=null) {
        for(int i=0;i<local_ivr_list.size();i++){
          recursive_search(local_ivr_list.get(i));
        }
      }
    }
    return null;
  }

  /**
   * Handles a node's icon, then its footer, then its children in index order. Null nodes, null
   * strings and empty strings are skipped. Recursion depth equals the depth of the tree.
   */
  private void recursive_search(IvrObj ivr){
    if(ivr!=null){
      if(ivr.getIcon()!=null && !ivr.getIcon().equalsIgnoreCase("")) {
        imageLoader.getBitmap(ivr.getIcon(),businessesDbManager.getContext());
      }
      if(ivr.getFooter()!=null && !ivr.getFooter().equalsIgnoreCase("")) {
        imageLoader.getBitmap(ivr.getFooter(),businessesDbManager.getContext());
      }
      IvrTree local_ivr_list=ivr.getChildren();
      if(local_ivr_list!=null){
        for(int i=0;i<local_ivr_list.size();i++){
          recursive_search(local_ivr_list.get(i));
        }
      }
    }
  }


}
